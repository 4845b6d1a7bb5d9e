package engine.core.ui;

/**
 * STAND-IN for the answer side of the paid SMS/WAP billing service (see ChargeRequest). It
 * holds the answer of the last request; the game reads activated, alreadyPaid and getMessage().
 * Unpaid unless a test sets paid itself: no start, setting or key of the game sets it.
 */
public final class ActivationInfo {
    public static boolean activated;
    public static boolean alreadyPaid;
    /** Set only by a test's own call, to see the success path. */
    public static boolean paid;
    private static String message;

    private ActivationInfo() {
    }

    /** The answer's text; null until a request has been answered. */
    public static String getMessage() {
        return message;
    }

    /** Stores the answer of a request (ChargeRequest). */
    public static void answer(boolean ok, String text) {
        activated = ok;
        message = text;
    }
}
