package game;

/** The player's level-dependent stats that EnemyData.applyLevel sets. */
public final class EnemyStats {

    private EnemyStats() {
    }

    /** 78 at level 1, 83 at level 20. */
    public static int attackRangeFor(int level) {
        // Multiplying before the integer division spreads the steps across the levels. Example:
        // level 5 gives 78 + 20 / 19 = 79.
        return 78 + (level - 1) * 5 / 19;
    }

    /** 15 at level 1, 19 at level 20. */
    public static int defenseFor(int level) {
        return 15 + (level - 1) * 4 / 19;
    }

    /** 10 at level 1, 14 at level 20. */
    public static int dropRateFor(int level) {
        return 10 + (level - 1) * 4 / 19;
    }
}
