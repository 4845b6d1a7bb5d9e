package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import engine.core.ui.Canvas;
import game.ai.Enemy;
import game.ai.EnemyAi;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stage play (state 6), the partner and the quick slots, and game over (state 22). */
public class StagePlayTest {
    @BeforeClass
    public static void start() {
        Play.boot();
        // Through the sound question and the cover to the menu once, as a user would, before any
        // stage test.
        ActivationScreen.setState(4);
        Play.until(4, 5);
        Play.frames(3);
        Play.press(-6);
        Play.until(0, 50);
        // A key press on the cover leads on to the menu.
        Play.press(53);
        Play.until(2, 200);
    }

    /** A new game's player, the stage loaded as the map screen loads it, played until it stands. */
    private static GameScene load(int stage) {
        // Level 20 stats are applied each time, so hp or level left by earlier tests do not carry
        // over.
        EnemyData.playerLevel = 20;
        EnemyData.applyLevel(20, 1);
        EnemyAi.recordState = -1;
        return Play.load(stage, 7, 3);
    }

    /** The first enemy of the type, set down dx in front of the player. */
    private static Enemy enemyAt(GameScene s, int type, int dx) {
        Enemy e = s.enemies[Play.slot(s, type)];
        // dx is added whichever way the player faces, unlike Play.fireAt.
        e.setPosition(s.player.getX() + dx, s.player.getY());
        return e;
    }

    private static Enemy drop(GameScene s, int type) throws Exception {
        // Drops live in the private bullets array; returns the first drop of the type, or null if
        // there is none.
        java.lang.reflect.Field f = GameScene.class.getDeclaredField("bullets");
        f.setAccessible(true);
        Enemy[] drops = (Enemy[]) f.get(s);
        for (int i = 0; i < drops.length; i++) {
            if (drops[i] != null && drops[i].type2 == type) {
                return drops[i];
            }
        }
        return null;
    }

    /** A pixel of the screen the last frame drew. */
    private static int pixel(int x, int y) throws Exception {
        // The canvas draws into GameCanvas's private offscreen image, so pixels are read from
        // there.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) f.get(Play.sta.canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so black reads as 0.
        return rgb[0] & 0xFFFFFF;
    }

    /** Lets the walker hit the player, whose hp is 1, until the game is over. */
    private static void die(GameScene s) {
        // With hp at 1 any hit ends the game; the walker is set 10 ahead every 3 frames, at most
        // 100 times.
        EnemyData.playerHp = 1;
        for (int i = 0; i < 100 && ActivationScreen.state == 6; i++) {
            enemyAt(s, 101, 10);
            Play.frames(3);
        }
    }

    @Test
    public void playerWalksJumpsKillsPicksUpGoldAndHudShowsHp() throws Exception {
        GameScene s = load(1);
        int x = s.player.getX();
        int y = s.player.getY();
        // Six frames held to the right must carry the player more than 30 pixels.
        Play.hold(-4, 6);
        assertTrue(s.player.getX() > x + 30);
        Play.press(-1);
        // A negative y velocity means the jump goes up; 25 frames bring the player back to the
        // same y.
        assertTrue(s.player.getVelocityY() < 0);
        Play.frames(25);
        assertEquals(y, s.player.getY());
        int gold = GameScreen.gold;
        int k = Play.slot(s, 101);
        Enemy e = s.enemies[k];
        // each kill of the walker may leave gold: fire kills it again (back in front, whole) until it does
        for (int i = 0; i < 60 && drop(s, 9) == null; i++) {
            Play.fireAt(s, k, e, 30);
            Play.frames(6);
        }
        // the fire key is up: the attack ends
        Play.frames(10);
        assertNotEquals(20, s.player.getType());
        Enemy coin = drop(s, 9);
        int amount = coin.score;
        assertTrue(amount > 0);
        // One frame at a time toward the coin, at most 10 times, until the gold rises.
        for (int i = 0; i < 10 && GameScreen.gold == gold; i++) {
            Play.hold(coin.getX() > s.player.getX() ? -4 : -3, 1);
        }
        assertEquals(gold + amount, GameScreen.gold);
        assertTrue(Play.core.subScreen.inputBlocked);
        // the hp bar of the HUD is blacked out from the hp on
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("getGraphics");
        m.setAccessible(true);
        // The frame draws through the canvas's own graphics here, so pixel() reads what the HUD
        // drew.
        Canvas.graphics = (Graphics) m.invoke(Play.sta.canvas);
        Play.frame();
        assertNotEquals(0, pixel(80, 43));
        // At a quarter of the max hp, x 80 lies past the hp on the bar and is blacked out.
        EnemyData.playerHp = EnemyData.playerMaxHp / 4;
        Play.frame();
        assertEquals(0, pixel(80, 43));
    }

    @Test
    public void partnerFollowsAndAQuickSlotGadgetShootsTheEnemy() {
        GameScene s = load(1);
        int px = s.partner.getX();
        Play.hold(-4, 20);
        assertTrue(s.partner.getX() > px + 60);
        Play.frames(10);
        GameScreen screen = Play.core.subScreen;
        // Gadget row 4 is bought at level 1 and put in quick slot 0 as kind 1.
        screen.boughtFlagsB[4] = true;
        screen.groupLevels[4] = 1;
        GameScreen.quickSlotKinds[0] = 1;
        GameScreen.quickSlotRows[0] = 4;
        Enemy e = enemyAt(s, 101, 80);
        // the walker is the only enemy left to aim at
        for (int i = 0; i < s.enemies.length; i++) {
            if (s.enemies[i] != e) {
                s.enemies[i] = null;
            }
        }
        int hp = e.hp;
        int mp = EnemyData.playerMp;
        // 55 uses quick slot 0; 57 below uses slot 1.
        Play.press(55);
        // the walker is held where it stands while the partner aims and shoots
        int ex = e.getX();
        for (int i = 0; i < 40 && e.hp == hp; i++) {
            e.setPosition(ex, s.player.getY());
            Play.frame();
        }
        // the gadget costs 10 (regeneration may have given 2 back)
        assertTrue(mp - EnemyData.playerMp >= 8);
        assertTrue(e.hp < hp);
    }

    @Test
    public void quickSlotsDrinkAPotionAndRefuseAGadgetWithoutMp() {
        load(1);
        GameScreen screen = Play.core.subScreen;
        GameScreen.quickSlotKinds[0] = 3;
        GameScreen.quickSlotRows[0] = 0;
        screen.potionCounts[0] = 1;
        EnemyData.playerHp = 100;
        Play.press(55);
        // A potion heals a fifth of max hp; e.g. max 500 takes 100 to 200.
        assertEquals(100 + EnemyData.playerMaxHp / 5, EnemyData.playerHp);
        assertEquals(0, screen.potionCounts[0]);
        // The slot empties to -1 once its last potion is used.
        assertEquals(-1, GameScreen.quickSlotKinds[0]);
        GameScreen.quickSlotKinds[1] = 1;
        GameScreen.quickSlotRows[1] = 4;
        // 5 mp is below the gadget's cost of 10, so it is refused: input stays blocked and no
        // pattern starts.
        EnemyData.playerMp = 5;
        Play.press(57);
        assertTrue(screen.inputBlocked);
        assertEquals(0, EnemyAi.pattern);
    }

    @Test
    public void hpAtZeroEndsTheGameAndTheSoftKeyGoesBackToTheMenu() {
        GameScene s = load(1);
        die(s);
        assertEquals(22, ActivationScreen.state);
        assertTrue(Play.core.subScreen.inputBlocked);
        // only the left soft key answers the game-over prompt
        Play.press(-5);
        assertEquals(22, ActivationScreen.state);
        Play.press(-6);
        // The left soft key returns to the menu within 3 frames.
        assertTrue(Play.until(2, 3));
    }

    @Test
    public void gameOverPastTheFirstStagesWakesInTownWithHalfHp() {
        // Stage 4 lies past the first stages, so waking after game over puts the player in stage
        // 3.
        GameScene s = load(4);
        die(s);
        assertEquals(22, ActivationScreen.state);
        Play.press(-6);
        Play.frames(30);
        assertEquals(6, ActivationScreen.state);
        assertEquals(3, GameConfig.stage);
        // half the hp, and what regeneration added since (2 every 50 frames)
        assertTrue(Math.abs(EnemyData.playerHp - EnemyData.playerMaxHp / 2) <= 2);
    }
}
