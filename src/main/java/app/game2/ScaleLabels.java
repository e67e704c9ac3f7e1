package app.game2;

// Scale labels left of the meters and the history graph, top to bottom.
public final class ScaleLabels
{
    public static String[] totals = { "4000", "3000", "2000", "1000", "0" };
    public static String[] singleRound = { "1000", "750", "500", "250", "0" };
}
