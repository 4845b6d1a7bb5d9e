package st.settings;

/**
 * The global sound switch: while it is off the core prepares music but plays none. The player's
 * own choice (volume, sound on/off) is kept by the game, not here.
 */
public final class SoundSettings {
    /**
     * Starts on: the core plays music until this is switched off.
     */
    public static boolean enabled = true;
}
