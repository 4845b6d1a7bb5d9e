package engine.core.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import game.STA;

/**
 * The game canvas and the engine's global services: the back buffer, the font, key state,
 * random numbers, list-index helpers, blit helpers, save records and settings, sound and exit.
 * Nearly everything is static; one Canvas exists.
 *
 * <p>Frame loop: the MIDlet sets {@link #frame} to the core's per-frame step (apply the pending
 * state, then paint on {@link #graphics}), shows the canvas and calls {@code setActive(true)}.
 * The loop thread then runs {@link #step()} about every 70 ms: the key pressed since the last
 * frame becomes {@link #keyCode}, {@code frame.run()} runs, the back buffer is flushed to the
 * screen, and {@link #keyCode} goes back to {@link #NO_KEY}. {@code setActive(false)} ends the
 * loop after the frame that is running.
 *
 * <p>Keys: keyCode is the key pressed this frame (NO_KEY otherwise). lastKeyCode is the key held
 * down (NO_KEY once released). While it is held, keyHoldTicks counts frames and repeatKey repeats
 * it every frame. heldKeys has bit {@code 1 << slot} set for every key held down, with the slots
 * of ActivationScreen.keyIndex (digits 0-9, '*' 10, '#' 11, -6 12, -7 13, -5 14, -3 15, -4 16,
 * -1 17, -2 18). Callers write NO_KEY into keyCode, lastKeyCode or repeatKey to swallow a key.
 */
public class Canvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    /** The "no key" value of keyCode, lastKeyCode and repeatKey. */
    public static final int NO_KEY = 0xFFFFFFF;
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
    /** Milliseconds a frame takes at least. */
    public static final int FRAME_MS = 70;
    /** RMS store names of the save records and the settings. */
    public static final String RECORD_STORE = "save";
    public static final String SETTING_STORE = "settings";
    /** Cells of the save record array: field + index stays below this. */
    public static final int RECORD_CELLS = 13600;
    public static final int SETTING_BYTES = 32;

    public static Graphics graphics;
    public static Font font;

    public static int keyCode = NO_KEY;
    public static int lastKeyCode = NO_KEY;
    public static int keyHoldTicks;
    public static int repeatKey = NO_KEY;
    public static int heldKeys;

    /** Music/sound volume 0..100; 0 is silent. */
    public static int volume;

    /** The per-frame step the loop runs; the MIDlet sets it. */
    public Runnable frame;

    private static Canvas instance;
    private static Thread loop;
    /**
     * Volatile because setActive writes it from other threads while the loop thread reads it.
     */
    private static volatile boolean active;
    private static boolean keysEnabled = true;
    private static int pressedKey = NO_KEY;
    private static int frames;
    private static final Random rnd = new Random();
    private static int[] records;
    private static byte[] settings;
    private static Player player;
    /** Slots of the key codes -1 to -7. */
    private static final int[] SOFT_SLOTS = {17, 18, 15, 16, 14, 12, 13};

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public Canvas() {
        // false keeps key events coming to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        // This draws into the GameCanvas back buffer; nothing shows until flushGraphics.
        graphics = getGraphics();
        graphics.setFont(font);
        instance = this;
    }

    /** Runs the frame loop until setActive(false). */
    public void run() {
        while (active) {
            long start = System.currentTimeMillis();
            step();
            // It sleeps at least 1 ms even when a frame overran. Example: a 50 ms frame sleeps 20
            // ms.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop thread even while active is still true.
                return;
            }
        }
    }

    /** One frame: take the key pressed since the last frame, run the frame, flush, end the key. */
    public void step() {
        synchronized (Canvas.class) {
            // keyPressed runs on the event thread, so the key is swapped under the same lock.
            keyCode = pressedKey;
            pressedKey = NO_KEY;
        }
        if (frame != null) {
            frame.run();
        }
        flushGraphics();
        synchronized (Canvas.class) {
            // keyCode lasts exactly one frame.
            keyCode = NO_KEY;
            if (lastKeyCode != NO_KEY) {
                keyHoldTicks++;
                // Set after the frame, so repeatKey shows a held key from the frame after its
                // press, not during it.
                repeatKey = lastKeyCode;
            } else {
                keyHoldTicks = 0;
                repeatKey = NO_KEY;
            }
            frames++;
        }
    }

    protected void keyPressed(int code) {
        // Presses are dropped while keys are disabled, but releases still clear the held state.
        if (!keysEnabled) {
            return;
        }
        synchronized (Canvas.class) {
            pressedKey = code;
            lastKeyCode = code;
            // A new press restarts the hold count, even while another key is still held.
            keyHoldTicks = 0;
            heldKeys |= keyBit(code);
        }
    }

    protected void keyRepeated(int code) {
        // The loop repeats a held key itself, once per frame.
    }

    protected void keyReleased(int code) {
        synchronized (Canvas.class) {
            heldKeys &= ~keyBit(code);
            // Releasing a key other than the last one pressed keeps lastKeyCode.
            if (code == lastKeyCode) {
                lastKeyCode = NO_KEY;
                keyHoldTicks = 0;
                repeatKey = NO_KEY;
            }
        }
    }

    private static int keyBit(int code) {
        int slot;
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            slot = code - KEY_NUM0;
        } else if (code == KEY_STAR) {
            slot = 10;
        } else if (code == KEY_POUND) {
            slot = 11;
        } else if (code >= -7 && code <= -1) {
            // Example: code -3 is index 2, which is slot 15.
            slot = SOFT_SLOTS[-code - 1];
        } else {
            return 0;
        }
        return 1 << slot;
    }

    public static void setKeyEnabled(boolean enabled) {
        keysEnabled = enabled;
    }

    public static synchronized void resetKeys() {
        keyCode = NO_KEY;
        lastKeyCode = NO_KEY;
        repeatKey = NO_KEY;
        pressedKey = NO_KEY;
        keyHoldTicks = 0;
        heldKeys = 0;
    }

    /** Starts the frame loop (true) or ends it after the running frame (false). */
    public static void setActive(boolean on) {
        active = on;
        // A thread starts only when none is running. A false then true before the old loop ends
        // keeps that same thread going.
        if (on && (loop == null || !loop.isAlive())) {
            // The Canvas must be built first, because instance is the Runnable.
            loop = new Thread(instance);
            loop.start();
        }
    }

    public static void exitApp() {
        setActive(false);
        stopSound();
        STA.instance.notifyDestroyed();
    }

    /** The right soft key "exit" of the activation and more-games screens: quits the game. */
    public static void handleBack() {
        exitApp();
    }

    public static void freeMemory() {
        System.gc();
    }

    public static void unloadAll() {
        stopSound();
        System.gc();
    }

    /** Layer 0 is the screen: the origin and the clip go back to the whole 240x320 screen. */
    public static void setLayer(int layer) {
        // Undoing the current translation puts the origin back at (0, 0).
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    public static int frameCount() {
        return frames;
    }

    /** A random int that is never negative. */
    public static int random() {
        // The unsigned shift clears the sign bit, giving 0 .. 2^31 - 1.
        return rnd.nextInt() >>> 1;
    }

    /** A random int from min up to, not including, max (min when max is not above min). */
    public static int randomValue(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + rnd.nextInt(max - min);
    }

    /**
     * Rectangle overlap; a box of negative size (the -1 boxes of a disabled sprite) meets nothing,
     * a box of size zero is a point (the partner's shots have no second box of their own).
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 < 0 || h1 < 0 || w2 < 0 || h2 < 0) {
            return false;
        }
        // The comparisons are strict, so boxes that only touch do not meet. A zero-size point
        // meets a box only strictly inside it: the box 0..10 meets a point at 5, not at 0 or 10.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** index + 1; past the last entry it wraps to 0, or stays on the last entry without wrap. */
    public static int nextIndex(int index, int count, boolean wrap) {
        index++;
        if (index >= count) {
            // With count 0 and no wrap, the result is -1.
            index = wrap ? 0 : count - 1;
        }
        return index;
    }

    /** index - 1; below 0 it wraps to the last entry, or stays on 0 without wrap. */
    public static int prevIndex(int index, int count, boolean wrap) {
        index--;
        if (index < 0) {
            // With count 0 and wrap, the result is -1.
            index = wrap ? count - 1 : 0;
        }
        return index;
    }

    /** Fills the whole screen with one colour. */
    public static void clear(int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
    }

    /** Draws the w x h region at (srcX, srcY) of img with its top left corner at (x, y). */
    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws img mirrored left to right. */
    public static void drawMirrored(Image img, int x, int y, int anchor) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    /** Draws img flipped top to bottom. */
    public static void drawFlipped(Image img, int x, int y, int anchor) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y,
                anchor);
    }

    /** Draws img with a Sprite transform, its top left corner at (x, y). */
    public static void drawAt(Image img, int x, int y, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Save records: one int per cell field + index; kept until saveRecords writes them. */
    public static void writeRecord(int value, int field, int index) {
        if (records == null) {
            loadRecords();
        }
        // field + index must be within 0 .. RECORD_CELLS - 1, or the array access throws.
        records[field + index] = value;
    }

    public static int readSaveInt(int field, int index) {
        if (records == null) {
            loadRecords();
        }
        return records[field + index];
    }

    /** Reads the records back from the record store; a missing store gives all zeros. */
    public static void loadRecords() {
        int[] cells = new int[RECORD_CELLS];
        byte[] data = readStore(RECORD_STORE);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // The stored count is capped at RECORD_CELLS. A store shorter than its count
                // throws at readInt, and the cells read before that are kept.
                int n = Math.min(in.readInt(), RECORD_CELLS);
                for (int i = 0; i < n; i++) {
                    cells[i] = in.readInt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set even after a failed read, so cells not read stay 0.
        records = cells;
    }

    public static void saveRecords() {
        if (records == null) {
            loadRecords();
        }
        try {
            // Layout: an int count, then the cells, each a big-endian int; 13600 * 4 + 4 = 54404
            // bytes.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(RECORD_CELLS * 4 + 4);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(records.length);
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i]);
            }
            writeStore(RECORD_STORE, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Settings: single bytes (1 and 17 are the activation flags); kept until saveSettings. */
    public static void writeSetting(byte value, int index) {
        if (settings == null) {
            byte[] data = readStore(SETTING_STORE);
            settings = new byte[SETTING_BYTES];
            if (data != null) {
                // A longer store is cut to 32 bytes, and index must be 0..31.
                System.arraycopy(data, 0, settings, 0, Math.min(data.length, SETTING_BYTES));
            }
        }
        settings[index] = value;
    }

    public static void saveSettings() {
        // Nothing is written unless a setting was written since start.
        if (settings != null) {
            writeStore(SETTING_STORE, settings);
        }
    }

    private static byte[] readStore(String name) {
        SaveStore store = null;
        try {
            store = new SaveStore(name);
            return store.read();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (store != null) {
                store.close();
            }
        }
    }

    private static void writeStore(String name, byte[] data) {
        SaveStore store = null;
        try {
            store = new SaveStore(name);
            store.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                store.close();
            }
        }
    }

    /** Plays p over and over until another sound starts or stopSound. */
    public static void playLoop(Player p) {
        playClip(p, true);
    }

    /**
     * Plays p, looping when loop is true, once otherwise. One sound plays at a time: the one
     * playing is stopped first. A null player only stops the current one.
     */
    public static void playClip(Player p, boolean loop) {
        // Stopping comes before the null check, so playClip(null, ...) only stops the current
        // sound.
        stopSound();
        if (p == null) {
            return;
        }
        // Kept before starting, so a player that fails to start is still closed by the next
        // stopSound.
        player = p;
        try {
            p.realize();
            // -1 loops without end.
            p.setLoopCount(loop ? -1 : 1);
            p.prefetch();
            // Set after realize, so the VolumeControl can be obtained.
            applyVolume();
            p.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sets the playing sound to the current volume without restarting it. */
    public static void applyVolume() {
        if (player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    public static void stopSound() {
        Player p = player;
        // Cleared first, so the player is closed only once, and close runs even when stop throws.
        player = null;
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            p.close();
        }
    }
}
