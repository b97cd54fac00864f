import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in the emulator without a window and paints the canvas that it shows. */
public class RendererMIDletTest {
    @Test
    public void startShowsTheFloorInPerspectiveCutAtTheNearPlane() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "RendererMIDlet"});
        // The emulator starts the MIDlet on a thread of its own.
        Object canvas = null;
        for (int tries = 0; canvas == null && tries < 100; tries++) {
            Thread.sleep(100);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        gTest.Screen s = new gTest.Screen();
        ((RendererMIDlet.Screen) canvas).paint(s);
        // From just below the horizon (80.5) down to the near plane one unit below the eye (144.5).
        assertEquals("[0, 81, 127, 143]", java.util.Arrays.toString(s.bounds()));
        int far = 0;
        for (int x = 0; x < 128; x++) {
            assertTrue(s.at(x, 143) == 0xFFE0E0E0 || s.at(x, 143) == 0xFF206020);
            far += s.at(x, 82) != 0 ? 1 : 0;
        }
        assertTrue(far < 64 && s.at(32, 143) != s.at(96, 143));
    }
}
