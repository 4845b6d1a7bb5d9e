package game;

import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator without a window (the 240x320 device, RMS in memory), once per test run. */
public final class Host implements EmulatorContext {
    /**
     * The check and set run under the class lock, so the emulator is set up only once.
     */
    private static boolean up;
    /** The last page the game asked the host to open, and how often it ended itself. */
    public static String request;
    /**
     * Tests compare this count before and after a key.
     */
    public static int destroyed;
    private final DisplayComponent component = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();

    public static synchronized void start() {
        if (up) {
            return;
        }
        up = true;
        ArrayList params = new ArrayList();
        // "--rms memory" keeps record stores in memory, so nothing outlasts the run.
        params.add("--rms");
        params.add("memory");
        // The emulator would tear the MIDlet down and start its launcher on notifyDestroyed, after
        // which no frame of the game returns; here the end is only counted.
        new Common(new Host()) {
            public void notifyDestroyed(MIDletContext context) {
                destroyed++;
            }

            // Left empty, so the MIDlet's context stays alive after an end.
            public void destroyMIDletContext(MIDletContext context) {
            }
        }.initParams(params, new DeviceEntry("Large device", null,
                "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
    }

    public DisplayComponent getDisplayComponent() { return component; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return display; }
    public FontManager getDeviceFontManager() { return fonts; }
    /**
     * Resources come from the test class path.
     */
    public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
    /**
     * In MIDP, false means the MIDlet need not exit for the request to go through.
     */
    public boolean platformRequest(String url) { request = url; return false; }
}
