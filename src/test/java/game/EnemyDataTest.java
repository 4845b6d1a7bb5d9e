package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemyDataTest {

    @Test
    public void applyLevelSetsThePlayerStats() {
        // Refill 1 fills hp to max, so both are 50.
        EnemyData.applyLevel(2, 1);
        assertEquals(50, EnemyData.playerMaxHp);
        assertEquals(50, EnemyData.playerHp);
        assertEquals(35, EnemyData.playerMp);
        assertEquals(32, EnemyData.playerAttack);
        assertEquals(23, EnemyData.playerDefense);
        assertEquals(78, EnemyData.attackRange);

        // Max hp comes from the level before the clamp to 99; refill -1 halves hp and mp.
        EnemyData.applyLevel(120, -1);
        assertEquals(2410, EnemyData.playerMaxHp);
        // Half of 2410 is 1205, and half of 1490 is 745.
        assertEquals(1205, EnemyData.playerHp);
        assertEquals(1490, EnemyData.playerMaxMp);
        assertEquals(745, EnemyData.playerMp);
        assertEquals(711, EnemyData.playerAttack);

        // Any other refill leaves hp and mp alone.
        EnemyData.applyLevel(20, 0);
        // Refill 0 keeps 1205 even though the max changed.
        assertEquals(1205, EnemyData.playerHp);
        assertEquals(83, EnemyData.attackRange);
        assertEquals(19, EnemyData.defense);
        assertEquals(14, EnemyData.dropRate);
    }
}
