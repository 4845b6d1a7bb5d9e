package game;

import game.sprite.Sprite;

public final class EnemyData extends Sprite {
    public int hp = 10;
    public static int playerLevel = 20;
    public static int playerHp = 30;
    public static int playerMaxHp = 30;
    public static int playerMp = 20;
    public static int playerMaxMp = 20;
    public static int bonusLevel = 0;
    private static int levelBonusBase = 20;
    public static int playerAttack = 25;
    public static int playerDefense = 12;
    public static int attackRange = 78;
    public static int defense = 15;
    public static int dropRate = 10;
    public static boolean boss;

    static {
        (new int[1][])[0] = new int[]{10, 20, 10, 20, 15, 10, 15};
        boss = false;
    }

    public EnemyData() {
        playerLevel = 20;
        applyLevel(20, 1);
    }

    EnemyData(int id, boolean flag) {
        super(id, true);
        bindFrames("enemydata", 20);
        boundsDisabled = false;
        hp = 10;
        // Passes 1 when playerHp is still 30, -1 when it is 0, and otherwise 0, which keeps hp
        // and mp as they are.
        applyLevel(playerLevel, playerHp == 30 ? 1 : (playerHp == 0 ? -1 : 0));
    }

    public static void applyLevel(int level, int refill) {
        // playerMaxHp is taken from the level before the clamp to 99. Every later value uses the
        // clamped level.
        playerMaxHp = 10 + 20 * level;
        if (level > 99) {
            level = 99;
        }
        playerMaxMp = 5 + 15 * level;
        // refill 1 sets hp and mp to full, -1 sets them to half, and any other value leaves
        // them unchanged.
        if (refill == 1) {
            playerHp = playerMaxHp;
            playerMp = playerMaxMp;
        } else if (refill == -1) {
            playerHp = playerMaxHp >> 1;
            playerMp = playerMaxMp >> 1;
        }
        levelBonusBase = 20 + (level - 1) * (level - 1) * 20;
        bonusLevel = 0;
        playerAttack = 18 + level * 7;
        // Integer maths. For example, level 2 gives (7 + 10) * 14 / 10 = 23.
        playerDefense = (7 + level * 5) * 14 / 10;
        attackRange = EnemyStats.attackRangeFor(level);
        defense = EnemyStats.defenseFor(level);
        dropRate = EnemyStats.dropRateFor(level);
    }

}
