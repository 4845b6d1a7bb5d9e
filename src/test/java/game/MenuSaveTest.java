/*
 * Tests the in-game menu and the save slots by driving the whole game through Play with key codes.
 * start boots the game once, draws on the game canvas's own buffer, answers the sound question and
 * reaches the main menu. Each test loads a stage with play or sets a state directly. It then
 * presses keys and checks the game's static fields, the saved records and screen pixels. All tests
 * share static state, so each one sets the values it checks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.core.ui.Canvas;
import engine.core.ui.RecordReader;
import game.ai.EnemyAi;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu (state 7) and the save slots (state 10), played through the keys. */
public class MenuSaveTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.boot();
        // draw on the game's canvas again (other tests point Canvas.graphics elsewhere)
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("getGraphics");
        m.setAccessible(true);
        Canvas.graphics = (Graphics) m.invoke(Play.sta.canvas);
        Canvas.graphics.setFont(Canvas.font);
        // State 4 is the sound question the game opens with.
        ActivationScreen.setState(4);
        Play.until(4, 5);
        Play.frames(3);
        Play.press(-4); // sound: no
        Play.press(-6);
        Play.until(0, 50);
        Play.frames(5);
        // Key 53 on state 0 leads on to the main menu, state 2, within 200 frames.
        Play.press(53);
        Play.until(2, 200);
    }

    /** Loads the stage as the map screen does and plays until it stands. */
    private static GameScreen play(int stage) {
        GameScreen gs = Play.core.subScreen;
        for (int n = 0; n < 5; n++) {
            // Tables 0 to 4 are loaded before the stage, as the map screen does.
            gs.loadTable(n);
        }
        GameConfig.stage = stage;
        // The same steps as the map: stage set, loading restarted, state 5 pending behind state 6.
        // Stopping the script keeps the stage's script from taking the keys.
        Play.core.gameScene.loadStep = -1;
        Play.core.gameScene.setPendingState(5);
        ActivationScreen.setState(6);
        Play.core.stopScript();
        Play.frames(60);
        return gs;
    }

    private static void keys(int[] codes) {
        // The extra frame lets the last press take effect before the caller checks anything.
        for (int i = 0; i < codes.length; i++) {
            Play.press(codes[i]);
        }
        Play.frame();
    }

    private static int pixel(int x, int y) throws Exception {
        // The pixel is read from GameCanvas's private offscreen buffer. The mask drops alpha, so 0
        // means black.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] px = new int[1];
        ((Image) f.get(Play.sta.canvas)).getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    private static RecordReader shownText() throws Exception {
        // pageText is the private RecordReader the sub screen shows its text through.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("pageText");
        f.setAccessible(true);
        return (RecordReader) f.get(Play.core.subScreen);
    }

    @Test
    public void menuKeyOpensTabsThatShowAndUseTheHerosThings() throws Exception {
        GameScreen gs = play(3);
        // Quest 12 maps to hint 12 - 5 = 7, which is checked on the hints tab.
        Strings.questId = 12;
        Strings.questStep = 1;
        gs.potionCounts[0] = 2;
        gs.boughtFlagsB[1] = true;
        EnemyData.playerHp = EnemyData.playerMaxHp;
        keys(new int[] {-6});
        assertEquals(7, ActivationScreen.state);
        // status: the hp bar blacks out the hp lost
        assertTrue(pixel(170, 128) != 0);
        EnemyData.playerHp = EnemyData.playerMaxHp / 10;
        Play.frame();
        assertEquals(0, pixel(170, 128));
        // gadgets: gadget 1 goes to quick slot 2
        keys(new int[] {-4, -4, -2, 53, -4, -4, 53});
        assertEquals(1, GameScreen.quickSlotKinds[2]);
        assertEquals(1, GameScreen.quickSlotRows[2]);
        // items: a small potion gives back a fifth of max hp, one is left
        int hp = EnemyData.playerHp;
        keys(new int[] {-4, 53, 53, -1, 53, -7});
        // The two potions drop to one, and hp rises by max hp / 5.
        assertEquals(hp + EnemyData.playerMaxHp / 5, EnemyData.playerHp);
        assertEquals(1, gs.potionCounts[0]);
        // hints: the hint of quest 12
        keys(new int[] {-4});
        assertEquals(Strings.stageHints[7], shownText().line(0));
        // the text page (raw 168), then back to the menu and to play
        keys(new int[] {-4, -2, -2, -2, 53});
        // State 3 is the text page.
        assertEquals(3, ActivationScreen.state);
        byte[] raw = new byte[40];
        // Even at 3 bytes a character, 40 bytes hold the 6 characters compared.
        int n = Play.class.getResourceAsStream("/raw/168.txt").read(raw);
        assertTrue(new String(raw, 0, n, "UTF-8").startsWith(shownText().line(0).substring(0, 6)));
        // Each -7 backs out one level: from text 3 to menu 7, then to play 6.
        keys(new int[] {-7});
        assertEquals(7, ActivationScreen.state);
        keys(new int[] {-7});
        assertEquals(6, ActivationScreen.state);
    }

    /**
     * Gives every saved value a number derived from k, so fills with different k differ, and a
     * load that skips a value shows up. For example, k = 1, a = 0, i = 2 gives 3 % 5 = 3 and the
     * flag (3 % 3 == 0) true.
     */
    private static void fill(GameScreen g, int k) {
        GameScreen.gold = 100 * k + 1;
        EnemyAi.attackTier = k;
        Strings.questId = 10 + k;
        Strings.questStep = k;
        Strings.taskFlag = 5 + k;
        EnemyData.playerLevel = 20 + k;
        EnemyData.playerHp = 50 + k;
        EnemyData.playerMp = 40 + k;
        EnemyData.bonusLevel = 7 + k;
        EnemyData.playerAttack = 60 + k;
        EnemyData.playerDefense = 30 + k;
        EnemyData.attackRange = 90 + k;
        EnemyData.defense = 20 + k;
        EnemyData.dropRate = 11 + k;
        int[][] ints = {g.groupLevels, g.itemLevels, g.potionCounts, g.cardCounts, g.questItemCounts, GameScreen.quickSlotRows,
                GameScreen.quickSlotKinds, EnemyAi.savedPlayer, EnemyAi.savedPartner};
        for (int a = 0; a < ints.length; a++) {
            for (int i = 0; i < ints[a].length; i++) {
                ints[a][i] = (a + i + k) % 5;
            }
        }
        boolean[][] flags = {g.boughtFlagsB, g.enabled, g.boughtFlagsA, g.cleared};
        for (int a = 0; a < flags.length; a++) {
            for (int i = 0; i < flags[a].length; i++) {
                flags[a][i] = (a + i + k) % 3 == 0;
            }
        }
    }

    private static String saved(GameScreen g) {
        // deepToString compares every array by content, so one string holds the whole state the
        // save should restore.
        return Arrays.deepToString(new Object[] {new int[] {GameScreen.gold, EnemyAi.attackTier, GameConfig.stage,
                Strings.questId, Strings.questStep, Strings.taskFlag, EnemyData.playerLevel, EnemyData.playerHp,
                EnemyData.playerMp, EnemyData.bonusLevel, EnemyData.playerAttack, EnemyData.playerDefense, EnemyData.attackRange,
                EnemyData.defense, EnemyData.dropRate}, g.groupLevels, g.itemLevels, g.potionCounts, g.cardCounts,
                g.questItemCounts, GameScreen.quickSlotRows, GameScreen.quickSlotKinds, EnemyAi.savedPlayer, EnemyAi.savedPartner,
                g.boughtFlagsB, g.enabled, g.boughtFlagsA, g.cleared});
    }

    /** Opens the menu's last tab (save, load, sound, text, quit) and picks entry e. */
    private static void menuEntry(int e) {
        // -6 opens the menu and -3 reaches its last tab.
        keys(new int[] {-6});
        keys(new int[] {-3});
        for (int i = 0; i < e; i++) {
            Play.press(-2);
        }
        keys(new int[] {53});
    }

    /** Main menu, continue, down to slot s. */
    private static void continueSlot(int s) {
        // A prompt left over from an earlier test would otherwise take the keys.
        Play.core.subScreen.closePrompt();
        ActivationScreen.setState(2);
        Play.frames(15);
        // -2 moves to continue, and 53 opens the slot list.
        keys(new int[] {-2, 53});
        for (int i = 0; i < s; i++) {
            Play.press(-2);
        }
    }

    @Test
    public void savedSlotLoadsFromContinueWithEverythingTheSaveWrote() {
        GameScreen gs = play(3);
        Play.core.gameScene.player.setX(150);
        fill(gs, 1);
        String before = saved(gs);
        menuEntry(0);
        assertEquals(10, ActivationScreen.state);
        keys(new int[] {-1, 53}); // slot 2
        // The 1 at 321 marks slot 2 as used, and 3682 holds the year of the save.
        assertEquals(1, Canvas.readSaveInt(321, 2));
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), Canvas.readSaveInt(3682, 2));
        Play.frames(15);
        // Reloading from the store checks what was written, not the values still in memory.
        Canvas.loadRecords(); // what the record store holds
        // fill 2 and stage 5 change everything, so the load has to bring back fill 1 and stage 3.
        fill(gs, 2);
        GameConfig.stage = 5;
        continueSlot(2);
        keys(new int[] {53});
        Play.press(53); // load
        assertEquals(before, saved(gs));
        Play.frames(60);
        assertEquals(6, ActivationScreen.state);
        assertEquals(3, GameConfig.stage);
        // The player's x of 150 is saved too, and the stage reloads with it.
        assertEquals(150, Play.core.gameScene.player.getX());
    }

    @Test
    public void saveOutsideTownAndLoadOfAnEmptySlotOnlyTellTheUser() {
        // Slot 1 is marked empty but keeps a 7 at 420, so a load that ignores the mark would show
        // up.
        Canvas.writeRecord(0, 321, 1);
        Canvas.writeRecord(7, 420, 1);
        play(5);
        GameScreen.gold = 99;
        menuEntry(0);
        keys(new int[] {-2, 53});
        // Stage 5 does not allow saving, so only a notice opens and the records stay as they were.
        assertTrue(Play.core.subScreen.inputBlocked);
        assertEquals(0, Canvas.readSaveInt(321, 1));
        assertEquals(7, Canvas.readSaveInt(420, 1));
        Play.frames(15);
        keys(new int[] {-7, -2, 53, -2, 53}); // the load entry, slot 1
        assertEquals(10, ActivationScreen.state);
        assertTrue(Play.core.subScreen.inputBlocked);
        assertEquals(5, GameConfig.stage);
        // Loading the empty slot leaves the stage and the gold as they were.
        assertEquals(99, GameScreen.gold);
    }

    @Test
    public void wipeAsksFirstAndEmptiesTheSlotOnYesOnly() {
        Canvas.writeRecord(1, 321, 0);
        Canvas.writeRecord(555, 420, 0);
        continueSlot(0);
        keys(new int[] {53, -2, 53}); // slot menu, wipe
        keys(new int[] {-4, 53}); // no
        // Answering no leaves the slot's mark in place.
        assertEquals(1, Canvas.readSaveInt(321, 0));
        keys(new int[] {53, 53}); // the slot menu keeps its row
        keys(new int[] {53}); // yes
        // Answering yes zeroes both the slot's mark and its data.
        assertEquals(0, Canvas.readSaveInt(321, 0));
        assertEquals(0, Canvas.readSaveInt(420, 0));
        keys(new int[] {53}); // the slot is empty now: a notice, no slot menu
        assertTrue(Play.core.subScreen.inputBlocked);
        assertEquals(10, ActivationScreen.state);
    }
}
