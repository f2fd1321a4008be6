/*
 * Boots the emulated device once per JVM so lcdui and RMS classes work in plain tests. start is
 * synchronized and returns at once after a first success; it sets AWT headless, builds an
 * EmulatorContext whose display component shows nothing, and hands Common the "--rms memory"
 * option with the default device description.
 */
package testutil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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

/**
 * Boots MicroEmulator's J2SE device once, headless and with RMS in memory, as
 * org.microemu.app.Headless does but without starting a MIDlet, so that tests can use lcdui Image,
 * Font, Canvas and RMS. Resources come from the test class path.
 */
public final class Emulator {

    /**
     * Set only at the end of start, so a start that throws is tried again on the next call.
     */
    private static boolean started;

    private Emulator() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        // Lets AWT run with no display; set before the device objects below are created.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // An absolute name such as "/commands.s" resolves from the class path root, where
                // ScriptAssembler.install writes scripts.
                return Emulator.class.getResourceAsStream(name);
            }

            // Every platform request is declined.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        new Common(context).initParams(params, device, J2SEDevice.class);
        started = true;
    }
}
