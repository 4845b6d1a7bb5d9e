package game;

/** Flags of the level shared by the scene, the screens and the partner's AI. */
public final class GameFlags {
    /** The level takes keys while set. */
    public static boolean running = true;
    /** Key presses and the partner's AI wait while set. */
    public static boolean paused;
    /** False once the level's objects are freed. */
    public static boolean sceneReady;
    /** The HUD hides the row of quick-slot timers while a menu is open. */
    public static boolean inMenu;

    /** The stages of the 20 map points, in map order (the map screen's list). */
    private static final int[] MAP_STAGES = {3, 4, 7, 11, 12, 15, 19, 24, 29, 33, 38, 42, 48, 52, 56, 61, 66,
            70, 74, 79};

    /**
     * The map point a stage belongs to: the last point whose stage is not above it; -1 for the
     * opening stages 0 to 2.
     */
    static int mapPoint(int stage) {
        // Stays -1 when no point's stage is at or below the given stage, e.g. stages 0 to 2, all
        // below the first point's 3.
        int point = -1;
        for (int i = 0; i < MAP_STAGES.length; i++) {
            // Keeping the last match only works because MAP_STAGES ascends: stage 10 passes 3, 4
            // and 7 but not 11, so it gives point 2.
            if (MAP_STAGES[i] <= stage) {
                point = i;
            }
        }
        return point;
    }

    /**
     * Row of the HUD's area title strip: rows 0 to 2 name the opening stages, row 3 + i names map
     * point i, the same rows the map screen shows for its cursor.
     */
    public static int areaTitleRow() {
        int point = mapPoint(GameConfig.stage);
        // Stage 1 gives row 1; stage 10 gives point 2, so row 5.
        return point < 0 ? GameConfig.stage : point + 3;
    }
}
