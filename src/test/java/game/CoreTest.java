package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.vm.ScriptVm;
import engine.core.ui.ActivationInfo;
import engine.core.ui.Canvas;
import engine.core.ui.SaveStore;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The core as STA builds it: the script program's host calls, and the activation flow. */
public class CoreTest {
    private static ActivationScreen core;

    @BeforeClass
    public static void boot() {
        Host.start();
        core = new ActivationScreen(new Canvas());
        core.loadResources(0);
    }

    @After
    public void reset() {
        ActivationInfo.paid = false;
        core.stopSound();
        core.subScreen.closePrompt();
    }

    /** One frame with key k, then the start of the next one (STA's loop: apply, then paint). */
    private static void frame(int k) {
        Canvas.keyCode = k;
        core.paint(Canvas.graphics);
        Canvas.keyCode = Canvas.NO_KEY;
        core.applyPendingState();
    }

    @Test
    public void npcEventHandsInItsQuest() {
        Strings.questId = 7;
        Strings.questStep = 1;
        GameScreen.gold = 0;
        ScriptVm.sharedRegs[2] = 12;
        // GameScene's startEvent(5, true): the gadget seller, quest 7 done
        core.playSound(5, true);
        assertEquals(1, core.promptMode);
        assertFalse(core.pager.active);
        // the dialogue ends, then the reward prompt (GameScreen's nextStep each time)
        core.resumeSound();
        core.refreshSound();
        assertEquals(1000, GameScreen.gold);
        core.resumeSound();
        core.refreshSound();
        assertEquals(8, Strings.questId);
        assertEquals(3, Strings.questStep);
        assertEquals(4, core.promptMode);
        assertEquals(0, Strings.menuIndex);
    }

    @Test
    public void refusedActivationShowsTheRefusalAndLeadsBack() {
        ActivationScreen.setState(120);
        core.applyPendingState();
        frame(-6);
        frame(Canvas.NO_KEY);
        assertEquals(122, ActivationScreen.state);
        assertFalse(ActivationInfo.activated);
        assertArrayEquals(ActivationScreen.computeLineBreaks(ActivationInfo.getMessage(), 230, 6), core.lineBreaks);
        frame(-6);
        assertEquals(120, ActivationScreen.state);
    }

    @Test
    public void paidActivationWritesItsSettingAndReturnsToPlay() throws Exception {
        ActivationInfo.paid = true;
        ActivationScreen.setState(120);
        core.applyPendingState();
        frame(-6);
        frame(Canvas.NO_KEY);
        frame(-6);
        assertEquals(6, ActivationScreen.state);
        SaveStore store = new SaveStore(Canvas.SETTING_STORE);
        assertEquals(1, store.read()[1]);
        store.close();
    }
}
