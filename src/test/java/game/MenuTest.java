/*
 * Drives the booted game one frame at a time through Play and checks the static
 * ActivationScreen.state after each key, along with the canvas volume and player, EnemyAi.autoMove
 * and the counters Host records. Every test begins with menu, which forces state 4 and walks to
 * state 2, so a test does not depend on where the previous one left the shared game. Private
 * fields are read by reflection.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.core.io.BinReader;
import engine.core.ui.Canvas;
import engine.core.ui.RecordReader;
import game.ai.EnemyAi;
import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's pages: sound (also in a stage), help and about, exit and more games. */
public class MenuTest {
    private static final String PAGE = "http://portal.example/gamecms/go/jpgd";

    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    /** Sound question (yes), cover, main menu; then the row (if >= 0) is picked. */
    static void menu(int row) {
        Canvas.setKeyEnabled(true);
        ActivationScreen.setState(4);
        assertTrue(Play.until(4, 5));
        Play.press(-6);
        assertTrue(Play.until(0, 5));
        Play.press(-5);
        assertTrue(Play.until(2, 80));
        Play.frames(12);
        // With row 3 the down key goes three times and fire then opens the page the sound test
        // expects as state 8; a negative row skips both the loop and the pick, leaving the menu
        // open.
        for (int i = 0; i < row; i++) {
            Play.press(-2);
        }
        if (row >= 0) {
            // keys, not press, so the extra frame applies the picked state before the caller
            // asserts on it.
            keys(-5);
        }
    }

    /** Presses the keys, then one more frame applies the state they set. */
    private static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Play.press(codes[i]);
        }
        Play.frame();
    }

    private static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void soundScreenTurnsTheMusicOffAndOn() throws Exception {
        menu(3);
        assertEquals(8, ActivationScreen.state);
        Play.press(-3);
        assertEquals(0, Canvas.volume);
        assertNull(field(Canvas.class, null, "player"));
        keys(-6);
        assertEquals(2, ActivationScreen.state);
        assertFalse(EnemyAi.autoMove);
        assertNull(field(Canvas.class, null, "player"));
        Play.frames(12);
        // Three downs and fire reopen the sound page; after the last two keys the menu is back
        // with volume 50 and a player again.
        keys(-2, -2, -2, -5, -4, -7);
        assertEquals(2, ActivationScreen.state);
        assertEquals(50, Canvas.volume);
        assertNotNull(field(Canvas.class, null, "player"));
    }

    @Test
    public void soundScreenInAStageLeadsBackToTheGameMenu() {
        menu(-1);
        GameConfig.stage = 3;
        Play.core.gameScene.loadStep = -1;
        Play.core.gameScene.setPendingState(5);
        ActivationScreen.setState(6);
        Play.core.stopScript();
        // Keys -5 and -6 alternate in runs of ten until state 7, at most 300 presses; reaching 7
        // is not asserted here, the checks below catch it.
        for (int i = 0; i < 300 && ActivationScreen.state != 7; i++) {
            Play.press(i % 20 < 10 ? -5 : -6);
        }
        keys(-3, -2, -2, -5);
        assertEquals(8, ActivationScreen.state);
        // Back climbs out one level per press: from 8 to 7, then from 7 to stage play in 6.
        keys(-7);
        assertEquals(7, ActivationScreen.state);
        keys(-7);
        assertEquals(6, ActivationScreen.state);
    }

    @Test
    public void helpAndAboutShowTheirTextAndBackLeadsToTheMenu() throws Exception {
        // Each row holds the menu row, the state it opens and the raw record the page's first line
        // must equal; row 5 opens state 9 showing record 2.
        int[][] pages = {{5, 9, 2}, {4, 3, 168}};
        for (int p = 0; p < 2; p++) {
            menu(pages[p][0]);
            assertEquals(pages[p][1], ActivationScreen.state);
            RecordReader text = (RecordReader) field(GameScreen.class, Play.core.subScreen, "pageText");
            assertEquals(new BinReader("raw", 0, 0).readRecord(pages[p][2]), text.line(0));
            assertTrue(text.lineCount > 5);
            keys(-7);
            assertEquals(2, ActivationScreen.state);
        }
    }

    @Test
    public void exitConfirmShowsMoreGamesWhichOpensThePageAndQuits() {
        menu(6);
        assertEquals(124, ActivationScreen.state);
        keys(-6);
        assertEquals(123, ActivationScreen.state);
        // Host's fields are static and shared by all tests, so the request is cleared and the
        // destroy count taken as a baseline here.
        Host.request = null;
        int ends = Host.destroyed;
        keys(-6);
        assertEquals(PAGE, Host.request);
        assertEquals(ends + 1, Host.destroyed);
    }

    /** "No" stays in the game, back on the more-games page quits without the page, row 2 opens it. */
    @Test
    public void exitBranches() {
        menu(6);
        keys(-7);
        assertEquals(2, ActivationScreen.state);
        menu(6);
        keys(-6);
        Host.request = null;
        int ends = Host.destroyed;
        Play.press(-7);
        assertNull(Host.request);
        assertEquals(ends + 1, Host.destroyed);
        // Both quits in this test add to the baseline, hence ends + 2.
        menu(2);
        assertEquals(PAGE, Host.request);
        assertEquals(ends + 2, Host.destroyed);
    }
}
