/*
 * Constant tables shared as interface fields, each a flat int or boolean array or an array of
 * fixed-width rows. LevelScreen reads levelRanges and columnCounts with the same level index, so
 * those two must keep equal lengths and matching shapes. The remaining tables are plain data and
 * are described here only by shape.
 */
package app.game2;

public interface Levels {
    /**
     * Fifteen entries holding each of 0..14 exactly once.
     */
    int[] shuffleOrderA = {
        14, 5, 6, 7, 8, 9, 10,
        11, 12, 13, 0, 1, 2, 3, 4
    };
    /**
     * Sixteen entries holding each of 0..15 exactly once; the first fifteen match shuffleOrderA.
     */
    int[] shuffleOrderB = {
        14, 5, 6, 7, 8, 9, 10,
        11, 12, 13, 0, 1, 2, 3, 4,
        15
    };
    /**
     * Fifteen rows of two; in every row both values are equal.
     */
    int[][] gridSizes = {
        {
            3, 3
        }, {
            4, 4
        }, {
            4, 4
        }, {
            5, 5
        }, {
            5, 5
        }, {
            6, 6
        }, {
            6, 6
        }, {
            7, 7
        }, {
            7, 7
        }, {
            8, 8
        }, {
            7, 7
        }, {
            7, 7
        }, {
            8, 8
        }, {
            8, 8
        }, {
            8, 8
        }
    };
    /**
     * Fifteen values, matching the row count of gridSizes.
     */
    int[] scoreThresholds = {
        7, 10, 12, 18, 19, 25, 27, 32, 34, 43,
        34, 40, 40, 43, 47
    };
    /**
     * Ten rows of five; the second and third values are 3 in every row, and the first column runs
     * from 3 up to 5.
     */
    int[][] rowCosts = {
        {
            3, 3, 3, 5, 7
        }, {
            3, 3, 3, 6, 9
        }, {
            3, 3, 3, 7, 10
        }, {
            4, 3, 3, 9, 12
        }, {
            4, 3, 3, 12, 15
        }, {
            4, 3, 3, 15, 20
        }, {
            4, 3, 3, 18, 22
        }, {
            5, 3, 3, 20, 25
        }, {
            5, 3, 3, 25, 30
        }, {
            5, 3, 3, 27, 35
        }
    };
    /**
     * Fifteen rows of three; the first column never decreases, from 1 to 13.
     */
    int[][] levelLayouts = {
        {
            1, 0, 2
        }, {
            2, 0, 3
        }, {
            3, 1, 3
        }, {
            4, 2, 3
        }, {
            5, 2, 3
        }, {
            6, 3, 3
        }, {
            7, 3, 4
        }, {
            8, 3, 4
        }, {
            8, 4, 5
        }, {
            9, 4, 5
        }, {
            10, 4, 5
        }, {
            10, 4, 6
        }, {
            11, 5, 6
        }, {
            12, 4, 7
        }, {
            13, 3, 7
        }
    };
    /**
     * Fifteen rows of three; the first column never decreases, from 1 to 4.
     */
    int[][] levelTimings = {
        {
            1, 2, 2
        }, {
            1, 2, 2
        }, {
            1, 2, 3
        }, {
            1, 2, 3
        }, {
            1, 2, 4
        }, {
            2, 2, 2
        }, {
            2, 2, 2
        }, {
            2, 2, 3
        }, {
            2, 2, 3
        }, {
            2, 2, 4
        }, {
            2, 3, 3
        }, {
            3, 4, 3
        }, {
            3, 4, 3
        }, {
            3, 4, 3
        }, {
            4, 5, 3
        }
    };
    /**
     * Ten entries, all 3.
     */
    int[] ticksPerLevel = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3
    };
    /**
     * Ten entries, all true.
     */
    boolean[] enabledFlags = {
        true, true, true, true, true, true, true, true, true, true
    };
    /**
     * Ten rows of two; the second value rises in every row, from 3 to 14.
     */
    int[][] bonusTable = {
        {
            0, 3
        }, {
            1, 4
        }, {
            2, 5
        }, {
            2, 6
        }, {
            3, 7
        }, {
            4, 8
        }, {
            4, 9
        }, {
            4, 10
        }, {
            5, 12
        }, {
            6, 14
        }
    };
    /**
     * Ten rows of two; the first value is 5 except in rows 5 and 6.
     */
    int[][] penaltyTable = {
        {
            5, 15
        }, {
            5, 20
        }, {
            5, 25
        }, {
            5, 30
        }, {
            5, 30
        }, {
            7, 20
        }, {
            9, 20
        }, {
            5, 35
        }, {
            5, 50
        }, {
            5, 70
        }
    };
    /**
     * Ten rows of four percentages; every row sums to 100, e.g. 30 + 60 + 10 + 0.
     */
    int[][] probabilityTable = {
        {
            100, 0, 0, 0
        }, {
            80, 20, 0, 0
        }, {
            50, 50, 0, 0
        }, {
            30, 60, 10, 0
        }, {
            20, 40, 40, 0
        }, {
            20, 30, 50, 0
        }, {
            20, 20, 40, 20
        }, {
            20, 20, 40, 20
        }, {
            20, 20, 40, 20
        }, {
            20, 20, 40, 20
        }
    };
    /**
     * Five rows of eleven; the first column is 75, 75, 75, 100, 125.
     */
    int[][] stageParams = {
        {
            75, 3, 5, 4, 0, 1, 5, 1, 1, 1, 1
        }, {
            75, 5, 15, 0, 0, 1, 9, 1, 1, 1, 1
        }, {
            75, 7, 18, 3, 0, 1, 9, 1, 7, 1, 1
        }, {
            100, 9, 20, 5, 2, 1, 9, 1, 9, 2, 2
        }, {
            125, 12, 29, 4, 3, 1, 9, 1, 9, 2, 2
        }
    };
    /**
     * One row per level: {first value, last value inclusive, pick count}. LevelScreen fills the
     * board with first..last, so a row like {1, 16, 4} gives 16 cells and 4 picks. The cell count
     * must not exceed 25 and the pick count 6, the board and slot sprites LevelScreen allocates.
     */
    int[][] levelRanges = {
        {
            1, 4, 2
        }, {
            1, 6, 3
        }, {
            1, 9, 3
        }, {
            1, 12, 3
        }, {
            1, 16, 4
        }, {
            1, 20, 4
        }, {
            1, 25, 4
        }, {
            1, 25, 5
        }
    };
    /**
     * Board columns per level, parallel to levelRanges. Each cell count should be a multiple of
     * its column count, since handleInput derives rows by integer division; the current rows give
     * 4/2, 6/3, 9/3, 12/4, 16/4, 20/4, 25/5 and 25/5, all exact.
     */
    int[] columnCounts = {
        2, 3, 3, 4, 4, 4, 5, 5
    };
    /**
     * Seven rows of seven, the same row count as chanceTable.
     */
    int[][] difficultyTable = {
        {
            0, 5, 3, 1, 2, 1, 3
        }, {
            2, 9, 5, 2, 3, 2, 3
        }, {
            5, 12, 5, 2, 3, 3, 5
        }, {
            10, 15, 5, 2, 3, 4, 5
        }, {
            10, 15, 7, 3, 4, 5, 6
        }, {
            15, 25, 7, 3, 4, 6, 5
        }, {
            15, 25, 9, 4, 5, 6, 5
        }
    };
    /**
     * Seven rows of four percentages; every row sums to 100, e.g. 34 + 32 + 17 + 17.
     */
    int[][] chanceTable = {
        {
            100, 0, 0, 0
        }, {
            50, 50, 0, 0
        }, {
            34, 33, 33, 0
        }, {
            34, 33, 33, 0
        }, {
            34, 32, 17, 17
        }, {
            25, 25, 25, 25
        }, {
            15, 15, 35, 35
        }
    };
    /**
     * Five values, the row count shared by pairRanges, tierRanges, priceLow and priceHigh.
     */
    int[] rowLengths = {
        4, 5, 6, 7, 7
    };
    /**
     * Five rows of two with the first value 1 in every row.
     */
    int[][] pairRanges = {
        {
            1, 2
        }, {
            1, 3
        }, {
            1, 2
        }, {
            1, 3
        }, {
            1, 4
        }
    };
    /**
     * Five rows of two in which the second value is always the first plus one.
     */
    int[][] tierRanges = {
        {
            2, 3
        }, {
            3, 4
        }, {
            5, 6
        }, {
            6, 7
        }, {
            7, 8
        }
    };
    /**
     * Five identical rows {1000, 1250}.
     */
    int[][] priceLow = {
        {
            1000, 1250
        }, {
            1000, 1250
        }, {
            1000, 1250
        }, {
            1000, 1250
        }, {
            1000, 1250
        }
    };
    /**
     * Five rows of two whose values fall from row to row.
     */
    int[][] priceHigh = {
        {
            1500, 1750
        }, {
            1250, 1500
        }, {
            1000, 1250
        }, {
            750, 850
        }, {
            600, 700
        }
    };
    /**
     * Twelve rows of two with the first value below the second in every row.
     */
    int[][] moveRanges = {
        {
            1, 2
        }, {
            2, 3
        }, {
            3, 4
        }, {
            4, 5
        }, {
            4, 5
        }, {
            5, 6
        }, {
            5, 6
        }, {
            6, 7
        }, {
            6, 7
        }, {
            6, 7
        }, {
            7, 9
        }, {
            8, 9
        }
    };
    /**
     * Twelve rows of two with the first value below the second in every row.
     */
    int[][] hitRanges = {
        {
            1, 2
        }, {
            1, 2
        }, {
            1, 2
        }, {
            1, 2
        }, {
            1, 2
        }, {
            2, 3
        }, {
            2, 3
        }, {
            2, 3
        }, {
            2, 4
        }, {
            2, 4
        }, {
            3, 5
        }, {
            3, 5
        }
    };
    /**
     * Twelve rows of two with both values equal in every row.
     */
    int[][] damageTable = {
        {
            10, 10
        }, {
            10, 10
        }, {
            10, 10
        }, {
            17, 17
        }, {
            17, 17
        }, {
            20, 20
        }, {
            20, 20
        }, {
            20, 20
        }, {
            20, 20
        }, {
            20, 20
        }, {
            20, 20
        }, {
            20, 20
        }
    };
    /**
     * Twelve rows of two; the second value rises from 150 to 250 as the first rises from 15 to 25.
     */
    int[][] rewardTable = {
        {
            15, 150
        }, {
            15, 150
        }, {
            15, 150
        }, {
            20, 200
        }, {
            20, 200
        }, {
            20, 200
        }, {
            20, 200
        }, {
            20, 200
        }, {
            22, 225
        }, {
            22, 225
        }, {
            25, 250
        }, {
            25, 250
        }
    };
    /**
     * Twelve consecutive values, 14 through 25.
     */
    int[] idRange = {
        14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
        24, 25
    };
    /**
     * Eight values, parallel by length to stepCosts.
     */
    int[] stepSizes = {
        4, 6, 6, 8, 8, 12, 12, 12
    };
    /**
     * Eight values, parallel by length to stepSizes.
     */
    int[] stepCosts = {
        20, 30, 20, 40, 30, 80, 120, 100
    };
    /**
     * Sixteen rows of two; the first value is always 0, 1 or 2 and the second 30, 20 or 10, never
     * rising from row to row.
     */
    int[][] positionTable = {
        {
            0, 30
        }, {
            1, 30
        }, {
            2, 30
        }, {
            0, 30
        }, {
            0, 20
        }, {
            1, 20
        }, {
            2, 20
        }, {
            0, 20
        }, {
            0, 10
        }, {
            1, 10
        }, {
            2, 10
        }, {
            0, 10
        }, {
            0, 10
        }, {
            0, 10
        }, {
            1, 10
        }, {
            2, 10
        }
    };
    /**
     * All 24 ordered triples of distinct values taken from 0..3, grouped by first value.
     */
    int[][] permutations = {
        {
            0, 1, 2
        }, {
            0, 2, 1
        }, {
            0, 1, 3
        }, {
            0, 3, 1
        }, {
            0, 2, 3
        }, {
            0, 3, 2
        }, {
            1, 0, 2
        }, {
            1, 2, 0
        }, {
            1, 0, 3
        }, {
            1, 3, 0
        }, {
            1, 2, 3
        }, {
            1, 3, 2
        }, {
            2, 0, 1
        }, {
            2, 1, 0
        }, {
            2, 0, 3
        }, {
            2, 3, 0
        }, {
            2, 1, 3
        }, {
            2, 3, 1
        }, {
            3, 0, 1
        }, {
            3, 1, 0
        }, {
            3, 0, 2
        }, {
            3, 2, 0
        }, {
            3, 1, 2
        }, {
            3, 2, 1
        }
    };
    /**
     * Fifteen values that never decrease, from 3 to 9.
     */
    int[] levelCounts = {
        3, 4, 5, 6, 6, 7, 7, 8, 8, 9,
        9, 9, 9, 9, 9
    };
    /**
     * Fifteen values falling from 5 to 1 in runs of three.
     */
    int[] weightTable = {
        5, 5, 5, 4, 4, 4, 3, 3, 3, 2,
        2, 2, 1, 1, 1
    };
    /**
     * Fifteen consecutive values, 4 through 18.
     */
    int[] valueRange = {
        4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
        14, 15, 16, 17, 18
    };
    /**
     * Twenty rows of two with the first value below the second in every row.
     */
    int[][] slotTable = {
        {
            2, 3
        }, {
            3, 4
        }, {
            4, 5
        }, {
            4, 6
        }, {
            4, 6
        }, {
            4, 7
        }, {
            4, 7
        }, {
            4, 7
        }, {
            5, 7
        }, {
            5, 7
        }, {
            5, 7
        }, {
            5, 8
        }, {
            5, 8
        }, {
            6, 9
        }, {
            6, 9
        }, {
            6, 9
        }, {
            6, 9
        }, {
            7, 9
        }, {
            7, 9
        }, {
            7, 9
        }
    };
    /**
     * Twenty rows of two; in every row the second value is the first plus 5.
     */
    int[][] rangeTable = {
        {
            5, 10
        }, {
            5, 10
        }, {
            5, 10
        }, {
            5, 10
        }, {
            5, 10
        }, {
            10, 15
        }, {
            10, 15
        }, {
            10, 15
        }, {
            10, 15
        }, {
            10, 15
        }, {
            15, 20
        }, {
            15, 20
        }, {
            15, 20
        }, {
            15, 20
        }, {
            15, 20
        }, {
            20, 25
        }, {
            20, 25
        }, {
            20, 25
        }, {
            25, 30
        }, {
            25, 30
        }
    };
    /**
     * Ten rows of three; the third column never decreases, from 25 to 70.
     */
    int[][] lootTable = {
        {
            3, 1, 25
        }, {
            3, 2, 35
        }, {
            3, 3, 40
        }, {
            4, 3, 40
        }, {
            4, 4, 40
        }, {
            4, 5, 45
        }, {
            4, 5, 50
        }, {
            5, 5, 55
        }, {
            5, 6, 65
        }, {
            5, 6, 70
        }
    };
    /**
     * Twenty-one blocks of four pairs. The first block is {1,1} through {4,4}; every later block
     * holds eight consecutive integers, e.g. the second runs 1..8.
     */
    int[][][] gridLayouts = {
        {
            {
                1, 1
            }, {
                2, 2
            }, {
                3, 3
            }, {
                4, 4
            }
        }, {
            {
                1, 2
            }, {
                3, 4
            }, {
                5, 6
            }, {
                7, 8
            }
        }, {
            {
                2, 3
            }, {
                4, 5
            }, {
                6, 7
            }, {
                8, 9
            }
        }, {
            {
                3, 4
            }, {
                5, 6
            }, {
                7, 8
            }, {
                9, 10
            }
        }, {
            {
                4, 5
            }, {
                6, 7
            }, {
                8, 9
            }, {
                10, 11
            }
        }, {
            {
                4, 5
            }, {
                6, 7
            }, {
                8, 9
            }, {
                10, 11
            }
        }, {
            {
                5, 6
            }, {
                7, 8
            }, {
                9, 10
            }, {
                11, 12
            }
        }, {
            {
                5, 6
            }, {
                7, 8
            }, {
                9, 10
            }, {
                11, 12
            }
        }, {
            {
                6, 7
            }, {
                8, 9
            }, {
                10, 11
            }, {
                12, 13
            }
        }, {
            {
                7, 8
            }, {
                9, 10
            }, {
                11, 12
            }, {
                13, 14
            }
        }, {
            {
                8, 9
            }, {
                10, 11
            }, {
                12, 13
            }, {
                14, 15
            }
        }, {
            {
                9, 10
            }, {
                11, 12
            }, {
                13, 14
            }, {
                15, 16
            }
        }, {
            {
                10, 11
            }, {
                12, 13
            }, {
                14, 15
            }, {
                16, 17
            }
        }, {
            {
                11, 12
            }, {
                13, 14
            }, {
                15, 16
            }, {
                17, 18
            }
        }, {
            {
                12, 13
            }, {
                14, 15
            }, {
                16, 17
            }, {
                18, 19
            }
        }, {
            {
                13, 14
            }, {
                15, 16
            }, {
                17, 18
            }, {
                19, 20
            }
        }, {
            {
                14, 15
            }, {
                16, 17
            }, {
                18, 19
            }, {
                20, 21
            }
        }, {
            {
                15, 16
            }, {
                17, 18
            }, {
                19, 20
            }, {
                21, 22
            }
        }, {
            {
                16, 17
            }, {
                18, 19
            }, {
                20, 21
            }, {
                22, 23
            }
        }, {
            {
                17, 18
            }, {
                19, 20
            }, {
                21, 22
            }, {
                23, 24
            }
        }, {
            {
                18, 19
            }, {
                20, 21
            }, {
                22, 23
            }, {
                24, 25
            }
        }
    };
}
