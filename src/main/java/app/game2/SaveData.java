/*
 * Holds one player profile and writes it to or reads it from a data stream, together with the
 * static saved sudoku state kept in SudokuGame. write and read must list the fields in the same
 * order. read fills the arrays the constructor allocated, 30 history entries and 20 grid cells, so
 * it expects a stream made by write with those same lengths.
 */
package app.game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData
{
    public String  playerName         = "";
    public String  birthDate          = "";
    public int     gender             = 0;
    public int     icon               = 0;
    public int     color              = 0;
    public long    startTime          = 0L;
    /**
     * Values pushed by pushHistory, oldest first; historyCount says how many slots are in use, at
     * most 30.
     */
    public short[] history;
    public int     historyCount;
    public long    lastPushTime;
    public long    timestamp;
    /**
     * Best values for a 4-by-5 table, cell row * 5 + column, kept by recordMax.
     */
    public short[] grid;

    public SaveData()
    {
        startTime   = System.currentTimeMillis();
        history     = new short[30];
        grid        = new short[20];
        // The shared static board is made once; a later profile keeps a saved sudoku's board.
        if(null == SudokuGame.board)
            SudokuGame.board  = new int[81];
    }

    public final void write(DataOutputStream dos)
        throws IOException
    {
        dos.writeUTF(playerName);
        dos.writeUTF(birthDate);
        dos.writeInt(gender);
        dos.writeInt(icon);
        dos.writeInt(color);
        dos.writeLong(startTime);
        dos.writeLong(lastPushTime);
        dos.writeLong(timestamp);
        dos.writeInt(historyCount);
        for(int i = 0; i < history.length; i++)
            dos.writeShort(history[i]);

        for(int j = 0; j < grid.length; j++)
            dos.writeShort(grid[j]);

        dos.writeBoolean(SudokuGame.paused);
        dos.writeInt(SudokuGame.gameMode);
        dos.writeInt(SudokuGame.difficulty);
        dos.writeBoolean(SudokuGame.inputMode);
        dos.writeLong(SudokuGame.elapsedMillis);
        // As many ints as SudokuGame.board holds are written; read expects that same length.
        for(int k = 0; k < SudokuGame.board.length; k++)
            dos.writeInt(SudokuGame.board[k]);

    }

    public final void read(DataInputStream dis)
        throws IOException
    {
        playerName      = dis.readUTF();
        birthDate       = dis.readUTF();
        gender          = dis.readInt();
        icon            = dis.readInt();
        color           = dis.readInt();
        startTime       = dis.readLong();
        lastPushTime    = dis.readLong();
        timestamp       = dis.readLong();
        historyCount    = dis.readInt();
        for(int i = 0; i < history.length; i++)
            history[i] = dis.readShort();

        for(int j = 0; j < grid.length; j++)
            grid[j] = dis.readShort();

        SudokuGame.paused       = dis.readBoolean();
        SudokuGame.gameMode     = dis.readInt();
        SudokuGame.difficulty   = dis.readInt();
        SudokuGame.inputMode    = dis.readBoolean();
        SudokuGame.elapsedMillis= dis.readLong();
        for(int k = 0; k < SudokuGame.board.length; k++)
            SudokuGame.board[k] = dis.readInt();

    }

    public static final boolean isValidDate(String s)
    {
        try
        {
            // Reads day, month and year from the first eight characters; a shorter string or a
            // field that does not parse throws and gives false.
            int day = Integer.parseInt(s.substring(0, 2));
            int month = Integer.parseInt(s.substring(2, 4));
            int year = Integer.parseInt(s.substring(4, 8));
            // Day and month are only range-checked, 0 to 31 and 0 to 12, with no check of the day
            // against the month.
            if(day < 0 || 31 < day)
                return false;
            if(month < 0 || 12 < month)
                return false;
            if(year < 1800 || 2100 < year)
                return false;
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public final void pushHistory(int value)
    {
        // When full, every entry moves down one slot, dropping the oldest, and the new value goes
        // into slot 29; below 30 entries the value is simply appended.
        if(30 <= historyCount)
        {
            for(int i = 1; i < history.length; i++)
                history[i - 1] = history[i];
            historyCount = 29;
        }
        history[historyCount] = (short)value;
        historyCount++;
        lastPushTime = System.currentTimeMillis();
    }

    public final int peekHistory()
    {
        // With nothing pushed this reads slot 0.
        return history[Math.max(0, historyCount - 1)];
    }

    public final void recordMax(int max, int row, int column)
    {
        grid[row * 5 + column] = (short)Math.max(max, grid[row * 5 + column]);
    }

    public final void updateTimestamp()
    {
        timestamp = WeekTable.currentWeekNumber();
    }

    public final boolean isSameDay()
    {
        // Dividing epoch milliseconds by 86400000, the length of a day, gives whole UTC day
        // numbers, so the day changes at UTC midnight.
        int tickA = (int)(lastPushTime / 86400000L);
        int tickB;
        if((tickB = (int)(System.currentTimeMillis() / 86400000L)) == tickA)
            return true;
        return false;
    }

    public final boolean isTimestampCurrent()
    {
        if(WeekTable.currentWeekNumber() == timestamp)
            return true;
        return false;
    }
}
