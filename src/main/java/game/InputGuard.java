package game;

/** Frames during which the core swallows the '5' key, so one press cannot act twice. */
public final class InputGuard {
    /**
     * Static, so one count is shared by every screen and the core.
     */
    public static int blockTicks;
}
