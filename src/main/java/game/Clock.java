package game;

/** State of the player's entry into a level, and the level's background choice. */
public final class Clock {
    /** The player walks in from the left edge (a level entered without a saved position). */
    public static boolean introWalking;
    /** The player drops in at a saved position; enemies wait until it lands. */
    public static boolean airborne;
    /** Set when the level view must be drawn again. */
    public static boolean dirty;

    /**
     * Index of the stage's background in pack "bg" (10 images): the opening stages use 0, then
     * every two map points share one background.
     */
    public static int backgroundFor(int stage) {
        int point = GameFlags.mapPoint(stage);
        // A negative map point means an opening stage. Example: points 4 and 5 both give
        // background 2.
        return point < 0 ? 0 : point >> 1;
    }
}
