package game;

/** Settings of the level's animated tiles, and the player's saved position in a level. */
public final class FontUtils {
    /** Frames between the steps of the animated tiles 1 to 3. */
    public static int tileDelayA = 4;
    /** Frames between the steps of the animated tiles 10 to 14; tileStartPhase is the frame they start on. */
    public static int tileDelayB = 6;
    public static int tileStartPhase = 0;

    /**
     * False from the start of a level load, and while the door gadget records the positions it
     * will bring the player back to; true once those positions are restored.
     */
    public static boolean ready;

    /** The position (x, y) the player re-enters a level at; null when none is saved. */
    public static int[] savedPosition() {
        // Always null as written, so every entry takes the no-saved-position path and the player
        // walks in.
        return null;
    }
}
