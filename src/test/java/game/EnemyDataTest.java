package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemyDataTest {

    @Test
    public void applyLevelSetsThePlayerStats() {
        EnemyData.applyLevel(2, 1);
        assertEquals(50, EnemyData.curWidth);
        assertEquals(50, EnemyData.baseWidth);
        assertEquals(35, EnemyData.curHeight);
        assertEquals(32, EnemyData.reach);
        assertEquals(23, EnemyData.damage);
        assertEquals(78, EnemyData.attackRange);

        // The width comes from the level before the clamp to 99; dir -1 halves width and height.
        EnemyData.applyLevel(120, -1);
        assertEquals(2410, EnemyData.curWidth);
        assertEquals(1205, EnemyData.baseWidth);
        assertEquals(1490, EnemyData.curHeightBase);
        assertEquals(745, EnemyData.curHeight);
        assertEquals(711, EnemyData.reach);

        // Any other dir leaves width and height alone.
        EnemyData.applyLevel(20, 0);
        assertEquals(1205, EnemyData.baseWidth);
        assertEquals(83, EnemyData.attackRange);
        assertEquals(19, EnemyData.defense);
        assertEquals(14, EnemyData.dropRate);
    }
}
