/*
 * Holds constant int tables read by simple name in the implementing classes: {id, value} pair
 * lists, 4-by-5 grids and flat code lists, with the descriptive names at the end bound to the same
 * array objects as the raw tables above them. The fields are final but the arrays stay mutable, so
 * writing an element through any alias changes the one shared table for every reader. Each alias
 * must be declared after the table it names, because an interface field initializer may not read a
 * field declared below it by simple name.
 */
package app.game2;

// Constant tables: {id, value} pairs, id grids and code lists.
public interface IdTables
{
    /**
     * Seven pairs, ids 8 through 14 in order; the next three tables are this list with id 10, id
     * 11 or both removed, each held in its own array.
     */
    public static final int ENTRIES_8_TO_14[][] = {
        {
            8, 19
        }, {
            9, 2000
        }, {
            10, 10
        }, {
            11, 20
        }, {
            12, 12
        }, {
            13, 13
        }, {
            14, 21
        }
    };
    /**
     * Drops ids 10 and 11, leaving five pairs.
     */
    public static final int ENTRIES_8_TO_14_NO_10_11[][] = {
        {
            8, 19
        }, {
            9, 2000
        }, {
            12, 12
        }, {
            13, 13
        }, {
            14, 21
        }
    };
    /**
     * Keeps id 11 and drops id 10; the table after it does the reverse.
     */
    public static final int ENTRIES_8_TO_14_NO_10[][] = {
        {
            8, 19
        }, {
            9, 2000
        }, {
            11, 20
        }, {
            12, 12
        }, {
            13, 13
        }, {
            14, 21
        }
    };
    public static final int ENTRIES_8_TO_14_NO_11[][] = {
        {
            8, 19
        }, {
            9, 2000
        }, {
            10, 10
        }, {
            12, 12
        }, {
            13, 13
        }, {
            14, 21
        }
    };
    /**
     * Seven pairs for ids 15 through 21; the table below leaves out only id 17.
     */
    public static final int ENTRIES_15_TO_21[][] = {
        {
           15, 5009
        }, {
           16, 6000
        }, {
           17, 7000
        }, {
           18, 8000
        }, {
           19, 11
        }, {
           20, 1001
        }, {
           21, 18
        }
    };
    public static final int ENTRIES_15_TO_21_NO_17[][] = {
        {
           15, 5009
        }, {
           16, 6000
        }, {
           18, 8000
        }, {
           19, 11
        }, {
           20, 1001
        }, {
           21, 18
        }
    };
    /**
     * Id 65 appears again, with the value 4000, at the head of ENTRIES_65_60_TO_63.
     */
    public static final int ENTRIES_65_66[][] = {
        {
           65, 3000
        }, {
           66, 3001
        }
    };
    /**
     * Same ids 26, 27 and 21 as the next table; the two differ only in the value paired with id
     * 26, 6007 here and 6008 there.
     */
    public static final int ENTRIES_26_27_21_6007[][] = {
        {
           26, 6007
        }, {
           27, 6001
        }, {
           21, 6003
        }
    };
    public static final int ENTRIES_26_27_21_6008[][] = {
        {
           26, 6008
        }, {
           27, 6001
        }, {
           21, 6003
        }
    };
    /**
     * These two tables differ only in the value for id 29, 7001 against 7007.
     */
    public static final int ENTRIES_29_TO_31_7001[][] = {
        {
           29, 7001
        }, {
           30, 7002
        }, {
           31, 7003
        }
    };
    public static final int ENTRIES_29_TO_31_7007[][] = {
        {
           29, 7007
        }, {
           30, 7002
        }, {
           31, 7003
        }
    };
    public static final int ENTRIES_2_TO_4[][] = {
        {
           2, 7
        }, {
           3, 2011
        }, {
           4, 2005
        }
    };
    /**
     * Id 21 recurs across lists with a different value each time, 18, 6003 and 5015, so a value
     * has to be taken from the pair in the list at hand, not looked up by id alone.
     */
    public static final int ENTRIES_22_TO_25_21[][] = {
        {
           22, 5005
        }, {
           23, 5006
        }, {
           24, 5007
        }, {
           25, 5008
        }, {
           21, 5015
        }
    };
    public static final int ENTRIES_58_59[][] = {
        {
           58, 4003
        }, {
           59, 4001
        }
    };
    /**
     * The list above without the pair for id 59.
     */
    public static final int ENTRIES_58[][] = {
        {
           58, 4003
        }
    };
    /**
     * Ids 60 to 62 share the value 4000; the next table puts id 65 with that same value in front
     * of them.
     */
    public static final int ENTRIES_60_TO_63[][] = {
        {
           60, 4000
        }, {
           61, 4000
        }, {
           62, 4000
        }, {
           63, 4004
        }
    };
    public static final int ENTRIES_65_60_TO_63[][] = {
        {
           65, 4000
        }, {
           60, 4000
        }, {
           61, 4000
        }, {
           62, 4000
        }, {
           63, 4004
        }
    };
    public static final int ENTRIES_32_34[][] = {
        {
           32, 8001
        }, {
           34, 8003
        }
    };
    /**
     * Same contents as ENTRIES_32_34 but a distinct array, so the two aliases bound to them do not
     * share elements.
     */
    public static final int ENTRIES_32_34_COPY[][] = {
        {
           32, 8001
        }, {
           34, 8003
        }
    };
    /**
     * Each ROW_..._5001 table pairs the ids of one GRID_IDS row, in column order, with 5001; the
     * ROW_..._8008 tables further down do the same with 8008.
     */
    public static final int ROW_37_TO_41_5001[][] = {
        {
           37, 5001
        }, {
           38, 5001
        }, {
           39, 5001
        }, {
           40, 5001
        }, {
           41, 5001
        }
    };
    public static final int ROW_42_TO_46_5001[][] = {
        {
           42, 5001
        }, {
           43, 5001
        }, {
           44, 5001
        }, {
           45, 5001
        }, {
           46, 5001
        }
    };
    public static final int ROW_47_TO_51_5001[][] = {
        {
           47, 5001
        }, {
           48, 5001
        }, {
           49, 5001
        }, {
           50, 5001
        }, {
           51, 5001
        }
    };
    public static final int ROW_52_TO_56_5001[][] = {
        {
           52, 5001
        }, {
           53, 5001
        }, {
           54, 5001
        }, {
           55, 5001
        }, {
           56, 5001
        }
    };
    /**
     * Ids 37 to 56 as 4 rows of 5, row r holding 37 + 5r to 41 + 5r; the same 4-by-5 shape as
     * SaveData.grid, which is indexed row * 5 + column.
     */
    public static final int GRID_IDS[][] = {
        {
           37, 38, 39, 40, 41
        }, {
           42, 43, 44, 45, 46
        }, {
           47, 48, 49, 50, 51
        }, {
           52, 53, 54, 55, 56
        }
    };
    /**
     * Consecutive by row: row r, column c holds 393210 + 5r + c, ending at 393229.
     */
    public static final int GRID_CODES_FROM_393210[][] = {
        {
           393210, 393211, 393212, 393213, 393214
        }, {
           393215, 393216, 393217, 393218, 393219
        }, {
           393220, 393221, 393222, 393223, 393224
        }, {
           393225, 393226, 393227, 393228, 393229
        }
    };
    /**
     * Written in hex, these continue from the grid above: 0x6000e is 393230, and row r, column c
     * holds 393230 + 5r + c, up to 0x60021, which is 393249.
     */
    public static final int GRID_CODES_FROM_393230[][] = {
        {
           0x6000e, 0x6000f, 0x60010, 0x60011, 0x60012
        }, {
           0x60013, 0x60014, 0x60015, 0x60016, 0x60017
        }, {
           0x60018, 0x60019, 0x6001a, 0x6001b, 0x6001c
        }, {
           0x6001d, 0x6001e, 0x6001f, 0x60020, 0x60021
        }
    };
    /**
     * Same ids 22 to 25 as the first four pairs of ENTRIES_22_TO_25_21, here with the consecutive
     * values 8004 to 8007 and no id 21.
     */
    public static final int ENTRIES_22_TO_25_8004[][] = {
        {
           22, 8004
        }, {
           23, 8005
        }, {
           24, 8006
        }, {
           25, 8007
        }
    };
    /**
     * Unlike the other lists, the first element of each pair here is a large code, paired with
     * 8012 or 8013.
     */
    public static final int ENTRIES_720889_720890[][] = {
        {
           720889, 8012
        }, {
           720890, 8013
        }
    };
    public static final int ROW_37_TO_41_8008[][] = {
        {
           37, 8008
        }, {
           38, 8008
        }, {
           39, 8008
        }, {
           40, 8008
        }, {
           41, 8008
        }
    };
    public static final int ROW_42_TO_46_8008[][] = {
        {
           42, 8008
        }, {
           43, 8008
        }, {
           44, 8008
        }, {
           45, 8008
        }, {
           46, 8008
        }
    };
    public static final int ROW_47_TO_51_8008[][] = {
        {
           47, 8008
        }, {
           48, 8008
        }, {
           49, 8008
        }, {
           50, 8008
        }, {
           51, 8008
        }
    };
    public static final int ROW_52_TO_56_8008[][] = {
        {
           52, 8008
        }, {
           53, 8008
        }, {
           54, 8008
        }, {
           55, 8008
        }, {
           56, 8008
        }
    };
    /**
     * The order differs from the name: 131071 comes before 131070, and 131072 is absent; the three
     * tables below are this list with 131074, 131073 or both left out.
     */
    public static final int CODES_131070_TO_131074[] = {
        131071, 131070, 131073, 131074
    };
    public static final int CODES_131070_TO_131073[] = {
        131071, 131070, 131073
    };
    public static final int CODES_131070_131071_131074[] = {
        131071, 131070, 131074
    };
    public static final int CODES_131070_131071[] = {
        131071, 131070
    };
    /**
     * Holds 65543 to 65547 in the order 65546, 65547, 65543, 65545, 65544, so an index into it
     * follows that order, not ascending.
     */
    public static final int CODES_65543_TO_65547[] = {
       65546, 65547, 65543, 65545, 65544
    };
    /**
     * 65549 to 65553, ascending except that 65553 comes before 65552.
     */
    public static final int CODES_65549_TO_65553[] = {
       65549, 65550, 65551, 65553, 65552
    };
    public static final int CODES_65540_65541[] = {
       65541, 65540
    };

    // The names the screens read the tables by.
    public static final int mainMenu[][] = ENTRIES_8_TO_14;
    public static final int mainMenuNoLinks[][] = ENTRIES_8_TO_14_NO_10_11;
    public static final int mainMenuNoPortal[][] = ENTRIES_8_TO_14_NO_11;
    public static final int mainMenuNoCommunity[][] = ENTRIES_8_TO_14_NO_10;
    public static final int playMenu[][] = ENTRIES_15_TO_21;
    public static final int playMenuNoWeekly[][] = ENTRIES_15_TO_21_NO_17;
    public static final int extrasMenu[][] = ENTRIES_58_59;
    public static final int extrasMenuNoLink[][] = ENTRIES_58;
    public static final int pauseMenu[][] = ENTRIES_65_66;
    public static final int dailyMenu[][] = ENTRIES_26_27_21_6007;
    public static final int dailyMenuDone[][] = ENTRIES_26_27_21_6008;
    public static final int weeklyMenu[][] = ENTRIES_29_TO_31_7001;
    public static final int weeklyMenuPlayed[][] = ENTRIES_29_TO_31_7007;
    public static final int profileMenu[][] = ENTRIES_2_TO_4;
    public static final int trainingCategories[][] = ENTRIES_22_TO_25_21;
    public static final int sudokuMenu[][] = ENTRIES_60_TO_63;
    public static final int sudokuMenuWithContinue[][] = ENTRIES_65_60_TO_63;
    public static final int multiplayerMenu[][] = ENTRIES_32_34;
    /**
     * Reads the separate copy, not the array behind multiplayerMenu.
     */
    public static final int multiplayerMenuAlt[][] = ENTRIES_32_34_COPY;
    public static final int groupA[][] = ROW_37_TO_41_5001;
    public static final int groupB[][] = ROW_42_TO_46_5001;
    public static final int groupC[][] = ROW_47_TO_51_5001;
    public static final int groupD[][] = ROW_52_TO_56_5001;
    public static final int eventGroupA[][] = ROW_37_TO_41_8008;
    public static final int eventGroupB[][] = ROW_42_TO_46_8008;
    public static final int eventGroupC[][] = ROW_47_TO_51_8008;
    public static final int eventGroupD[][] = ROW_52_TO_56_8008;
    public static final int multiplayerCategories[][] = ENTRIES_22_TO_25_8004;
    public static final int secondMultiplayerMenu[][] = ENTRIES_720889_720890;
    /**
     * gameTitles, gameDescriptions and gameHints share the 4-by-5 shape, so one row and column
     * picks matching entries from all three, and row 0 to 3 matches groupA to groupD and
     * eventGroupA to eventGroupD.
     */
    public static final int gameTitles[][] = GRID_IDS;
    public static final int gameDescriptions[][] = GRID_CODES_FROM_393210;
    public static final int gameHints[][] = GRID_CODES_FROM_393230;
    public static final int optionsWithSms[] = CODES_131070_TO_131074;
    public static final int optionsWithSmsOneLanguage[] = CODES_131070_TO_131073;
    public static final int optionsBasic[] = CODES_131070_131071_131074;
    public static final int optionsBasicOneLanguage[] = CODES_131070_131071;
    public static final int iconNames[] = CODES_65543_TO_65547;
    public static final int colorNames[] = CODES_65549_TO_65553;
    public static final int genderNames[] = CODES_65540_65541;
}
