/*
 * Runs a frame-driven screen flow: paint is called once per frame, drives the game scene in states
 * 6 and 22, then ticks a StateHandler helper and paints the GameScreen sub-screen. State changes
 * go through setState, which only records a pending value; applyPendingState later swaps it in,
 * keeps the old one in previousState, zeroes stateTicks and runs the leave and enter hooks of the
 * helper and the sub-screen. The activation offer, progress, result, exit and more-games screens
 * each paint themselves and read Canvas.keyCode in the same call. Music choice per state, key slot
 * mapping and script control follow, where pausing the script goes with a promptMode value.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import engine.core.audio.SoundPlayer;
import engine.core.gfx.Palette;
import engine.core.ui.ActivationInfo;
import engine.core.ui.Canvas;
import engine.lib.script.ScriptRunner;
import st.settings.SoundSettings;

public final class ActivationScreen {
    /**
     * The text is joined from three pieces by a StringBuffer; paintActivationInfo draws it with
     * the line table held in lineBreaks.
     */
    public String activationText = new StringBuffer()
            .append("\u54c6\u5566A\u68a62010\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528")
            .append(12)
            .append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01")
            .toString();
    public Image logoImage;
    public Image splashImage;
    /**
     * Read after a successful activation: 2 sends the flow to state 2, and any other value,
     * including the initial -1, goes to state 6 with sub-screen mode 1.
     */
    private static byte actionMode = -1;
    /**
     * Set to 1 when activation succeeds without a prior payment and to 0 when it fails.
     */
    private static byte flashMode = 0;
    /**
     * Layout from computeLineBreaks for the text being drawn: element 0 is the line count and
     * element i is the length of line i-1. drawWrapped and paintActivationInfo both read it.
     */
    public byte[] lineBreaks;
    public int animFrame = 0;
    /**
     * Vertical shift of the offer text in pixels; the scroll keys keep it between 270 - lineCount
     * * 18 and 0, moving in steps of one 18-pixel row.
     */
    public int scrollOffset = 0;
    public boolean exitRequested;
    /**
     * False while openMoreGames waits on platformRequest, true once that call returns or throws.
     */
    public boolean platformDone;
    private StateHandler pollHelper;
    public Canvas display;
    public GameScreen subScreen;
    public static int state;
    /**
     * -1 means no change is pending; any other value is applied by the next applyPendingState.
     */
    private static int pendingState;
    public static int previousState;
    public static int stateTicks;
    /**
     * setState always sets this to true. When applyPendingState finds it false, it switches state
     * without resetting stateTicks or calling the leave and enter hooks, and sets it back to true.
     */
    private static boolean firstTransition;
    public static int mode;
    public static Palette[] palettes;
    public GameScene gameScene;
    public ScriptRunner scriptRunner;
    /**
     * 0 when no prompt is active; showTip sets 1, startFade 2, startWait 3, showChoiceMenu 4 and
     * showStory 5, and each of these also pauses the script.
     */
    public int promptMode = 0;
    public boolean scriptRunning = false;
    /**
     * Frame count that startWait asks for; waitedFrames counts up from the 0 it is reset to there.
     */
    public int waitFrames;
    public int waitedFrames;

    static {
        Canvas.font.stringWidth("\u6b63");
        pendingState = -1;
        previousState = -1;
        firstTransition = true;
        mode = 0;
        // Eight palettes: five built from two-entry int arrays, two from matching eleven-entry
        // arrays, and one from a single int.
        palettes = new Palette[]{new Palette(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
                new Palette(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
                new Palette(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
                new Palette(new int[]{10812, 4892}, new int[]{10812, 4892}),
                new Palette(new int[]{2808514, 819612}, new int[]{1872257, 870228}),
                new Palette(new int[]{15597567, 13029567, 7843995, 9617582, 2252168, 3437979, 4950427, 2252123, 79221,
                16777215, 1131144},
                new int[]{14810876, 8709813, 9689010, 12382949, 2783105, 4757667, 6007971, 219704, 78391, 16777215,
                1593962}),
                new Palette(new int[]{15597567, 13029567, 7843995, 9617582, 2252168, 3437979, 4950427, 2252123, 79221,
                16777215, 1131144},
                new int[]{9619155, 6004652, 7311788, 8694455, 2505096, 3494562, 4548000, 2113390, 2304106, 12839926,
                2243721}), new Palette(16777215)};
    }

    // Draws the text line by line using the lengths stored in lineBreaks.
    private void drawWrapped(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(Canvas.font);
        graphics.setColor(16777215);
        int start = 0;
        for (int line = 0; line < lineBreaks[0]; line++) {
            if (line == 0) {
                start = 0;
            } else {
                start += lineBreaks[line];
            }
            int end;
            // The last line always runs to the end of the text. The clamp below keeps substring in
            // range if the stored lengths add up to more than the text.
            if (line + 1 >= lineBreaks[0]) {
                end = text.length();
            } else {
                end = start + lineBreaks[line + 1];
            }
            if (end >= text.length()) {
                end = text.length();
            }
            if (start < end) {
                // Each row is centred at x 120 with anchor 17 (HCENTER | TOP), and rows are 18
                // pixels apart.
                graphics.drawString(text.substring(start, end), 120, y + 18 * line, 17);
            }
        }
    }

    // Element 0 holds the line count, the following elements hold each line's length.
    public static byte[] computeLineBreaks(String text, int x, int y) {
        int length = text.length();
        // Each line starts at 6 characters and grows one character at a time until one more would
        // be wider than 230 pixels. So every line except the last has at least 6 characters, which
        // is why length / 6 + 2 slots are enough.
        int lineLength = 6;
        int start = 0;
        int lineCount = 0;
        byte[] breaks = new byte[length / 6 + 2];
        while (true) {
            // The remaining text fits, so it becomes the last line. Empty text gives {1, 0}. For a
            // 20-character text whose first 13 characters are wider than 230 pixels but whose last
            // 8 fit, the result is {2, 12, 8}.
            if (length <= start + lineLength) {
                lineCount++;
                breaks[lineCount] = (byte) (length - start);
                breaks[0] = (byte) lineCount;
                return breaks;
            }
            // Reaching this point means start + lineLength < length, so the lineLength + 1
            // characters measured here are all inside the text.
            if (Canvas.font.substringWidth(text, start, lineLength + 1) > 230) {
                lineCount++;
                breaks[lineCount] = (byte) lineLength;
                start += lineLength;
                lineLength = 6;
                continue;
            }
            lineLength++;
        }
    }

    public final void paintActivationResult(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawWrapped(graphics, ((ActivationInfo) null).getMessage(), 120, 140, 17);
        // Only a failed activation offers a way out through the right soft key; a success shows a
        // single continue label.
        if (ActivationInfo.activated) {
            drawLeftSoftKey("\u7ee7\u7eed", 16777215);
        } else {
            drawLeftSoftKey("\u8fd4\u56de", 16777215);
            drawRightSoftKey("\u9000\u51fa", 16777215);
        }
        switch (Canvas.keyCode) {
            case -7:
                if (!ActivationInfo.activated) {
                    Canvas.handleBack();
                }
                break;
            case -6:
            case -5:
            case 53:
                if (ActivationInfo.activated) {
                    // The setting written depends on whether the server reported an earlier
                    // payment. Either way it is saved at once, and key input that was switched off
                    // when activation started is switched back on.
                    if (((ActivationInfo) null).alreadyPaid) {
                        Canvas.writeSetting((byte) 1, 17);
                        Canvas.saveSettings();
                    } else {
                        flashMode = 1;
                        Canvas.writeSetting((byte) 1, 1);
                        Canvas.saveSettings();
                    }
                    Canvas.setKeyEnabled(true);
                    if (actionMode == 2) {
                        setState(2);
                        break;
                    }
                    setState(6);
                    subScreen.setMode(1);
                    return;
                }
                // On failure the left, fire or 5 key leads back to the offer, state 120.
                flashMode = 0;
                setState(120);
                return;
            default:
                break;
        }
    }

    public final void openActivation() {
        setState(120);
    }

    public final void paintActivating(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("\u6fc0\u6d3b\u4e2d", 120, 142, 17);
        // animFrame cycles from 0 to 29, and animFrame / 5 dots are drawn 8 pixels apart from x
        // 103. For example, frame 17 draws three dots at x 103, 111 and 119.
        animFrame++;
        animFrame %= 30;
        for (int i = 0; i < animFrame / 5; i++) {
            graphics.fillRect(103 + (i << 3), 165, 2, 2);
        }
    }

    public final void paintActivationInfo(Graphics graphics) {
        byte lineCount = lineBreaks[0];
        // Scrolling starts at 17 lines, since 18 rows of 18 pixels (324) exceed the 320-pixel
        // screen while 17 rows (306) do not.
        boolean scrolling = (lineCount + 1) * 18 > 320;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        if (!scrolling) {
            // Short text is centred near y 160. For 5 lines, 5 / 2 * 18 = 36, so the text starts
            // at y 124.
            drawWrapped(graphics, activationText, 120, 160 - lineCount / 2 * 18, 17);
        } else {
            // The text is clipped to the band from y 18 to y 288, which leaves room for the arrows
            // and soft key labels. The full clip is restored before the arrows are drawn.
            graphics.setClip(0, 18, 240, 270);
            drawWrapped(graphics, activationText, 120, 18 + scrollOffset, 17);
            graphics.setClip(0, 0, 240, 320);
            if (scrollOffset < 0) {
                graphics.fillTriangle(120, 2, 114, 6, 126, 6);
            }
            // The down arrow shows while rows remain below the band. For 20 lines the lowest
            // offset is 270 - 360 = -90.
            if (scrollOffset > 270 - lineCount * 18) {
                graphics.fillTriangle(120, 318, 114, 314, 126, 314);
            }
        }
        drawLeftSoftKey("\u6fc0\u6d3b", 16777215);
        drawRightSoftKey("\u9000\u51fa", 16777215);
        switch (Canvas.keyCode) {
            case -7:
                Canvas.handleBack();
                break;
            case -6:
                // Key input is switched off before the activating state. paintActivationResult
                // switches it back on after a success.
                Canvas.setKeyEnabled(false);
                setState(121);
                return;
            case -2:
            case 56:
                // The down keys move the text up one row, and the clamp stops it at the last row.
                scrollOffset -= 18;
                if (scrollOffset < 270 - lineCount * 18) {
                    scrollOffset = 270 - lineCount * 18;
                    return;
                }
                break;
            case -1:
            case 50:
                scrollOffset += 18;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void openMoreGames() {
        platformDone = false;
        try {
            // A failure to open the request is ignored. The application is ended in every case
            // once the call returns.
            STA.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (Exception e) {}
        platformDone = true;
        STA.instance.notifyDestroyed();
    }

    public final void paintExitConfirm(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 151, 17);
        drawLeftSoftKey("\u662f", 16777215);
        drawRightSoftKey("\u5426", 16777215);
        switch (Canvas.keyCode) {
            // The right soft key cancels and returns to state 2; the left, fire or 5 key confirm
            // and move to state 123.
            case -7:
                setState(2);
                break;
            case -6:
            case -5:
            case 53:
                setState(123);
                return;
            default:
                break;
        }
    }

    public final void paintMoreGames(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (splashImage != null) {
            // Anchor 20 is TOP | LEFT, so the splash image fills the screen from its top-left
            // corner when it is loaded.
            graphics.drawImage(splashImage, 0, 0, 20);
        }
        graphics.setColor(16777215);
        String title = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
        String subtitle = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
        graphics.drawString("wap.portal.example", 120, 161, 17);
        graphics.drawString(subtitle, 120, 133, 17);
        graphics.drawString(title, 120, 115, 17);
        drawLeftSoftKey("\u786e\u8ba4", 16777215);
        drawRightSoftKey("\u9000\u51fa", 16777215);
        switch (Canvas.keyCode) {
            case -7:
                Canvas.handleBack();
                break;
            case -6:
            case -5:
            case 53:
                exitRequested = true;
                setState(125);
                return;
            default:
                break;
        }
    }

    public ActivationScreen(Canvas display) {
        this.display = display;
        // state is static, so building a screen resets the shared state for every instance; the
        // helper is given this instance to call back into.
        state = -1;
        pollHelper = new StateHandler(this);
    }

    public final void loadResources(int step) {
        // Steps are grouped in tens. Steps 0-9 create the scene and sub-screen, 30-39 unload the
        // engine's resources, and the other groups do nothing.
        switch (step / 10) {
            case 0:
                // paint and applyPendingState check subScreen for null, but paintActivationResult,
                // showTip, showStory and the scene-step methods use it directly, so they need this
                // step to have run first.
                gameScene = new GameScene(this);
                subScreen = new GameScreen(this);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                Canvas.unloadAll();
                break;
            default:
                break;
        }
    }

    /**
     * Only playback depends on the sound setting.
     */
    public final void playStateMusic() {
        if (!SoundSettings.enabled) {
            return;
        }
        // Menu-type states share track 0, state 14 uses track 1, and states 17, 18 and 20 use
        // track 2. Every other state picks by GameConfig.stage: stage 3 plays track 3; stages 2,
        // 10, 23, 28, 47 and 83 play track 6; stage 11 plays track 4; any other stage plays one of
        // the first three stageTracks entries, chosen by Canvas.random() % 3.
        switch (state) {
            case 0:
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
                GameScreen.playSound(0);
                return;
            case 14:
                GameScreen.playSound(1);
                return;
            case 17:
            case 18:
            case 20:
                GameScreen.playSound(2);
                return;
            default:
                if (GameConfig.stage == 3) {
                    GameScreen.playSound(3);
                    return;
                }
                if (GameConfig.stage != 10 && GameConfig.stage != 2 && GameConfig.stage != 23
                        && GameConfig.stage != 28 && GameConfig.stage != 47 && GameConfig.stage != 83) {
                    if (GameConfig.stage == 11) {
                        GameScreen.playSound(4);
                        return;
                    }
                    int index = Canvas.random() % 3;
                    GameScreen.playSound(GameScreen.stageTracks[index]);
                    return;
                }
                GameScreen.playSound(6);
                return;
        }
    }

    public static void stopMusic() {
        if (SoundSettings.enabled) {
            Canvas.stopSound();
        }
    }

    public static void releaseKey(int keyCode) {
        // Clears the GameConfig.keyHeld slot for a released key: right soft key 7, left soft key
        // 0, right/6 slot 6, left/4 slot 4, up/2 slot 2, 1 slot 1, 3 slot 3, fire/5 slot 5. Other
        // codes, including the down keys, change nothing.
        switch (keyCode) {
            case -7:
                GameConfig.keyHeld[7] = false;
                break;
            case -6:
                GameConfig.keyHeld[0] = false;
                return;
            case -4:
            case 54:
                GameConfig.keyHeld[6] = false;
                return;
            case -3:
            case 52:
                GameConfig.keyHeld[4] = false;
                return;
            case -1:
            case 50:
                GameConfig.keyHeld[2] = false;
                return;
            case 49:
                GameConfig.keyHeld[1] = false;
                return;
            case 51:
                GameConfig.keyHeld[3] = false;
                return;
            case -5:
            case 53:
                GameConfig.keyHeld[5] = false;
                return;
            default:
                break;
        }
    }

    // Maps a key code to a key slot, -1 when the key has none.
    public static int keyIndex(int keyCode) {
        // Digits map to 0 to 9, so keyIndex(55) is 7. '*' maps to 10, '#' to 11, and the negative
        // codes map to 12 to 18.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        switch (keyCode) {
            case -7:
                return 13;
            case -6:
                return 12;
            case -5:
                return 14;
            case -4:
                return 16;
            case -3:
                return 15;
            case -2:
                return 18;
            case -1:
                return 17;
            case 35:
                return 11;
            case 42:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Called outside setState, so a state set during a frame takes effect only on the next call.
     * The helper and the sub-screen are left before either is entered.
     */
    public final void applyPendingState() {
        if (pendingState < 0) {
            return;
        }
        previousState = state;
        state = pendingState;
        pendingState = -1;
        if (!firstTransition) {
            firstTransition = true;
            return;
        }
        stateTicks = 0;
        pollHelper.onLeave();
        if (subScreen != null) {
            subScreen.leaveState();
        }
        pollHelper.onEnter();
        if (subScreen != null) {
            subScreen.enterState();
        }
    }

    public static void setState(int newState) {
        firstTransition = true;
        // Only the last value set before applyPendingState runs is kept; earlier ones are
        // overwritten.
        pendingState = newState;
    }

    /**
     * Labels are drawn on Canvas.graphics at y 301: the left one with anchor 20 (TOP | LEFT) at x
     * 6, the right one with anchor 24 (TOP | RIGHT) at x 234.
     */
    public static void drawLeftSoftKey(String label, int color) {
        Canvas.graphics.setColor(color);
        Canvas.graphics.drawString(label, 6, 301, 20);
    }

    private static void drawRightSoftKey(String label, int color) {
        Canvas.graphics.setColor(color);
        Canvas.graphics.drawString(label, 234, 301, 24);
    }

    public final void paint(Graphics graphics) {
        // While InputGuard.blockTicks counts down, a 5 key in keyCode or lastKeyCode is replaced
        // with 268435455, a code that no case in this class matches.
        if (InputGuard.blockTicks > 0) {
            InputGuard.blockTicks--;
            if (Canvas.keyCode == 53 || Canvas.lastKeyCode == 53) {
                Canvas.keyCode = 268435455;
                Canvas.lastKeyCode = 268435455;
            }
        }
        switch (state) {
            // The scene is only driven in states 6 and 22. The helper tick and the sub-screen
            // paint run in every state. Held keys reach the scene through GameConfig.keyHeld,
            // which releaseKey clears.
            case 6:
            case 22:
                gameScene.handleKeyPressed(Canvas.keyCode);
                gameScene.update();
                gameScene.paint(graphics);
                break;
            default:
                break;
        }
        // The helper ticks after the scene update and before the sub-screen paints, so the
        // sub-screen is drawn on top of the scene.
        pollHelper.tick();
        if (subScreen != null) {
            subScreen.paint(graphics);
        }
    }

    public final void setPromptMode(int promptMode) {
        this.promptMode = promptMode;
    }

    public final void stopScript() {
        scriptRunning = false;
        // Unlike pauseScript and resumeScript, this checks scriptRunner for null; those two need a
        // runner to be set.
        if (this.scriptRunner != null) {
            this.scriptRunner.active = false;
        }
    }

    public final void pauseScript() {
        this.scriptRunner.active = false;
    }

    public final void resumeScript() {
        // Resuming clears promptMode, but only when the runner was paused.
        if (!this.scriptRunner.active) {
            promptMode = 0;
            this.scriptRunner.active = true;
        }
    }

    public final void startScript(int script, boolean loop) {
        // Asking for the script that is already running does nothing, so the script does not
        // restart.
        if (script == this.scriptRunner.getScript() && scriptRunning) {
            return;
        }
        this.scriptRunner.setScript(script);
        this.scriptRunner.active = true;
        scriptRunning = true;
        // The first step runs at once; later steps come from stepScript.
        this.scriptRunner.runStep();
    }

    public final void stepScript() {
        if (scriptRunning) {
            scriptRunner.runStep();
        }
    }

    public static Player loadSound(String name) {
        // Memory is freed before the sound opens. On failure the method returns null, so callers
        // must check for it.
        Canvas.freeMemory();
        try {
            return SoundPlayer.load(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void showTip(int tip) {
        pauseScript();
        subScreen.delay = 120;
        // Tip scripts start at index 9 in the sub-screen's list, so tip 0 loads script 9, and the
        // sub-screen delay is set to 120.
        subScreen.loadScript(tip + 9, 1);
        promptMode = 1;
    }

    public final void startFade() {
        pauseScript();
        promptMode = 2;
    }

    public final void changeState(int newState) {
        setState(newState);
    }

    /**
     * Unlike changeState, this applies the new state at once, after the sub-screen mode is set and
     * prepareStory has run, so enterState sees the prepared story.
     */
    public final void startStage(int newState, int sceneStep) {
        setState(newState);
        this.subScreen.setMode(sceneStep);
        this.subScreen.prepareStory();
        applyPendingState();
    }

    public final void runSceneStep(int sceneStep) {
        promptMode = 0;
        // Step 0 leaves the script running; any other step pauses it first.
        if (sceneStep != 0) {
            pauseScript();
        }
        subScreen.setMode(sceneStep);
    }

    /**
     * For example, startWait(40) sets waitFrames to 40 and waitedFrames to 0, pauses the script
     * and sets promptMode to 3.
     */
    public final void startWait(int frames) {
        this.waitFrames = frames;
        waitedFrames = 0;
        pauseScript();
        promptMode = 3;
    }

    public final void showChoiceMenu() {
        pauseScript();
        promptMode = 4;
    }

    public final void showStory(int story) {
        pauseScript();
        promptMode = 5;
        // Story scripts start at index 160 in the sub-screen's list, and are loaded with 0 where
        // tips pass 1.
        subScreen.loadScript(story + 160, 0);
    }
}
