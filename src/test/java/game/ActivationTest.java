package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.ui.ActivationInfo;
import engine.core.ui.Canvas;
import engine.core.ui.SaveStore;
import game.ai.Enemy;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The end of the free part: the activation offer, the request, its answer (the billing stand-in). */
public class ActivationTest {
    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    /**
     * JUnit builds a new instance for each test, so this holds the quest as it was before that
     * test.
     */
    private final int[] quest = {Strings.questId, Strings.questStep};

    /** Unpaid again, and the quest as it was (the boss's script moves it on). */
    @After
    public void unpaid() {
        ActivationInfo.paid = false;
        // State 121 turns keys off, so a test that stops there would leave them off for the next
        // one.
        Canvas.setKeyEnabled(true);
        Strings.questId = quest[0];
        Strings.questStep = quest[1];
    }

    /** From the start to the menu, then loads the first boss's stage as the map does; its landing plays out. */
    private static void stage2() {
        MenuTest.menu(-1);
        GameConfig.stage = 2;
        Play.core.gameScene.loadStep = -1;
        Play.core.gameScene.setPendingState(5);
        ActivationScreen.setState(6);
        Play.core.stopScript();
        // At most 100 frames for the landing script to start; Play.playScript then runs it out.
        for (int i = 0; i < 100 && !Play.core.scriptRunning; i++) {
            Play.frame();
        }
        Play.playScript();
        assertEquals(6, ActivationScreen.state);
    }

    @Test
    public void firstBossEndsTheFreePartAndTheStandInRefuses() {
        stage2();
        Enemy[] enemies = Play.core.gameScene.enemies;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].type2 == 110) {
                enemies[i].hp = 0;
            }
        }
        // Up to 600 presses, enough to play out the boss's end until the offer appears.
        for (int i = 0; i < 600 && ActivationScreen.state != 120; i++) {
            Play.press(-5);
        }
        assertEquals(120, ActivationScreen.state);
        // -6 sends the request. State 121 waits for the answer, then moves to 122.
        Play.press(-6);
        assertTrue(Play.until(122, 5));
        assertFalse(ActivationInfo.activated);
        // The answer is wrapped as computeLineBreaks does it for width 230.
        assertArrayEquals(ActivationScreen.computeLineBreaks(ActivationInfo.getMessage(), 230, 6),
                Play.core.lineBreaks);
        Play.press(-5);
        Play.frame();
        // On a refusal, the select key goes back to the offer.
        assertEquals(120, ActivationScreen.state);
    }

    /** No key but the request leaves the offer, and no key on the refusal leads into the game. */
    @Test
    public void noKeyLetsTheGamePastTheOffer() {
        // -1 to -7 are the device's own keys; 35, 42 and 48 to 57 are '#', '*' and '0' to '9'.
        int[] keys = {-1, -2, -3, -4, -5, -6, -7, 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
        for (int k = 0; k < keys.length; k++) {
            // Takes 120 and 122 only; 121 is skipped, since it turns keys off.
            for (int s = 120; s <= 122; s += 2) {
                Canvas.setKeyEnabled(true);
                ActivationScreen.setState(120);
                Play.until(120, 2);
                if (s == 122) {
                    Play.press(-6);
                    assertTrue(Play.until(122, 5));
                }
                int ends = Host.destroyed;
                Play.press(keys[k]);
                Play.frames(3);
                int state = ActivationScreen.state;
                assertTrue(state >= 120 && state <= 122);
                // Only -7 ends the MIDlet. Host counts that in destroyed instead of tearing it
                // down.
                assertEquals(keys[k] == -7 ? ends + 1 : ends, Host.destroyed);
            }
        }
    }

    @Test
    public void paidActivationWritesItsSettingAndReturnsToPlay() throws Exception {
        stage2();
        ActivationInfo.paid = true;
        ActivationScreen.setState(120);
        Play.until(120, 2);
        Play.press(-6);
        assertTrue(Play.until(122, 5));
        Play.press(-6);
        assertTrue(Play.until(6, 2));
        SaveStore store = new SaveStore(Canvas.SETTING_STORE);
        // The paid path wrote 1 at index 1 of the setting store.
        assertEquals(1, store.read()[1]);
        store.close();
    }
}
