/*
 * Holds shared game settings and tables as public statics that other classes read and write
 * directly: feature and debug switches, frame timing, map and sprite resource names with per-entry
 * counts, scroll limits, physics values, score limits, the held-key array and a table of frame
 * ranges per type. groundShadowSizeFor turns a type code into an index into the two ground shadow
 * size arrays, and clearKeyHeld resets every held-key slot.
 */
package game;

public final class GameConfig {
    public static boolean featureA = false;
    public static boolean featureB = false;
    public static boolean featureC = false;
    public static boolean featureD = false;
    public static boolean featureE = false;
    public static boolean featureF = false;
    public static boolean featureG = false;

    public static int maxFps = 20;
    public static int frameDelay = 7;
    /**
     * Seven map names; mapImageCounts and mapCacheSizes line up with them by index and hold the
     * same values.
     */
    public static String[] mapNames = new String[]{"map00dt", "map01cs", "map02p", "map03qt", "map04x", "map05lyd", "map06ry"};
    public static int[] mapImageCounts = new int[]{12, 14, 49, 10, 13, 21, 52};
    public static int[] mapCacheSizes = new int[]{12, 14, 49, 10, 13, 21, 52};
    public static int leftLimit = 0;

    public static int rightLimit = 5000;
    public static int score = 0;
    public static int xOffset = 168;
    public static int yOffset = 252;
    public static int pauseTicks = 84;
    public static int stage = 0;
    public static int returnStage = 3;
    public static int spriteWidth = 24;
    public static int spriteHeight = 24;
    public static int gravity = 3;
    public static int jumpPower = 2;
    public static int defaultPause = 10;
    // Milliseconds a wandering enemy keeps one random heading (GameScene.wander).
    public static int turnInterval = 1000;

    public static boolean muted = false;
    public static boolean showGroundShadows = true;
    public static boolean showDrawOrigin = false;
    public static boolean debugMode = false;
    public static boolean cheatMode = false;
    public static boolean showHitBox = false;
    public static boolean tutorialMode = false;

    /**
     * groundShadowWidths and groundShadowHeights line up by index, nine entries each.
     */
    public static final int[] groundShadowWidths = {20, 30, 40, 70, 70, 50, 120, 50, 200};
    public static final int[] groundShadowHeights = {6, 10, 12, 10, 16, 14, 20, 13, 20};
    /**
     * Seven sprite names; spriteFrames and spriteCacheSizes line up with them by index and hold
     * the same values.
     */
    public static final String[] spriteNames = {"sp00", "sp01dx", "sp02cat", "sp03dr", "sp04sh", "sp05npc", "sp06boss"};
    public static final int[] spriteFrames = {35, 119, 95, 78, 28, 50, 123};
    public static final int[] spriteCacheSizes = {35, 119, 95, 78, 28, 50, 123};
    /**
     * Nine slots, one per game key; ActivationScreen.releaseKey clears slots 0 to 7 as keys are
     * released.
     */
    public static boolean[] keyHeld = new boolean[9];

    public static int maxScore = 10000;
    public static int bonus = 0;
    public static int penalty = 0;

    /**
     * Each row is a pair of ints; some pairs occur more than once, such as {262, 6}.
     */
    public static int[][] typeFrameRanges = {
            {172, 5}, {645, 1}, {177, 5}, {268, 8},
            {182, 8}, {190, 9}, {203, 7}, {651, 1},
            {214, 4}, {652, 1}, {218, 6}, {225, 5},
            {231, 4}, {235, 11}, {246, 4}, {250, 4},
            {254, 6}, {276, 2}, {278, 4}, {490, 2},
            {508, 13}, {534, 6}, {620, 8}, {492, 2},
            {521, 13}, {540, 6}, {636, 8}, {613, 4},
            {617, 3}, {494, 14}, {546, 17}, {563, 10},
            {578, 8}, {586, 4}, {599, 14}, {573, 5},
            {593, 1}, {594, 1}, {321, 2}, {323, 2},
            {325, 2}, {327, 2}, {333, 3}, {329, 4},
            {291, 5}, {296, 6}, {302, 4}, {336, 4},
            {340, 13}, {373, 5}, {353, 20}, {389, 7},
            {378, 11}, {396, 6}, {405, 3}, {408, 3},
            {411, 4}, {418, 6}, {424, 6}, {430, 6},
            {448, 2}, {455, 5}, {460, 12}, {450, 5},
            {472, 9}, {481, 7}, {488, 2}, {306, 7},
            {313, 4}, {317, 4}, {137, 4}, {0, 5},
            {5, 3}, {8, 8}, {35, 4}, {16, 6},
            {22, 11}, {33, 2}, {39, 7}, {50, 3},
            {46, 4}, {53, 4}, {61, 3}, {71, 4},
            {77, 4}, {64, 7}, {75, 2}, {81, 3},
            {91, 5}, {98, 4}, {84, 7}, {96, 2},
            {102, 3}, {112, 6}, {133, 4}, {105, 5},
            {131, 2}, {110, 2}, {120, 11}, {653, 7},
            {660, 2}, {662, 5}, {667, 1}, {673, 9},
            {682, 2}, {684, 2}, {702, 9}, {711, 2},
            {713, 2}, {690, 6}, {696, 2}, {686, 2},
            {688, 2}, {698, 4}, {715, 6}, {669, 4},
            {146, 4}, {150, 6}, {141, 4}, {156, 7},
            {163, 4}, {171, 1}, {668, 1},
            {628, 8}, {590, 1}, {591, 1}, {592, 1},
            {262, 6}, {141, 1},
            {644, 1}, {648, 1}, {649, 1}, {650, 1},
            {282, 9}, {436, 11}, {647, 1},
            {57, 4}, {260, 1}, {261, 1}, {262, 6},
            {167, 4}, {595, 4},
            {646, 1}, {402, 3}, {415, 3}, {118, 2},
            {210, 4}, {199, 4}, {224, 1},
    };

    public static int groundShadowSizeFor(int typeCode) {
        // Codes up to 67 default to index 1 and higher codes to index 0. The switch then overrides
        // listed codes; the result always lies from 0 to 8. For example, 110 gives 8 (200 by 20),
        // 70 gives 0 (20 by 6), 30 gives 1 (30 by 10) and 11 gives 0.
        int bt = 0;
        if (typeCode <= 67) bt = 1;
        switch (typeCode) {
            case 11: case 62: bt = 0; break;
            case 12: case 100: case 108: case 109: case 113: bt = 1; break;
            case 54: case 55: case 56: bt = 4; break;
            case 101: bt = 2; break;
            case 102: case 103: case 114: bt = 7; break;
            case 104: case 106: case 107: bt = 5; break;
            case 105: bt = 3; break;
            case 110: bt = 8; break;
            case 111: case 112: bt = 6; break;
        }
        return bt;
    }

    public static void clearKeyHeld() {
        // Resets every held-key slot, the whole array and not only the slots releaseKey clears.
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
        }
    }
}
