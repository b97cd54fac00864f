import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** Starts the program: shows a canvas that draws a textured floor through g. */
public class RendererMIDlet extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Screen());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static final class Screen extends Canvas {
        final g renderer = new g();
        final o model = new o();
        final af matrix = new af();

        Screen() {
            renderer.viewport = new f();
            // The eye stands one unit above the floor at y = 0 (y points down).
            renderer.viewport.Code_2[1] = -1.0F;
            model.Code_3 = new e();
            // A checker of 32 x 32 texel squares.
            for (int i = 0; i < 16384; i++) {
                model.Code_3.Code[i] = ((i >> 5 ^ i >> 12) & 1) == 0 ? 0xFFE0E0E0 : 0xFF206020;
            }
            // A 3 x 9 grid of vertices, 8 units apart, from z = -8 behind the eye to z = 56,
            // with 256 texels to each 8 units.
            model.Code = new float[27 * 3];
            model.Exceptions_2 = new short[27 * 2];
            for (int n = 0; n < 27; n++) {
                model.Code[n * 3] = (n % 3 - 1) * 8;
                model.Code[n * 3 + 2] = (n / 3 - 1) * 8;
                model.Exceptions_2[n * 2] = (short) (n % 3 * 256);
                model.Exceptions_2[n * 2 + 1] = (short) (n / 3 * 256);
            }
            // Two triangles to each of the 2 x 8 cells.
            model.Code_2 = new byte[96];
            model.Exceptions = new byte[96];
            int k = 0;
            for (int cell = 0; cell < 16; cell++) {
                int n = cell / 2 * 3 + cell % 2;
                int[] corners = {n, n + 1, n + 3, n + 1, n + 4, n + 3};
                for (int j = 0; j < 6; j++, k++) {
                    model.Code_2[k] = (byte) (corners[j] * 3);
                    model.Exceptions[k] = (byte) (corners[j] * 2);
                }
            }
        }

        protected void paint(Graphics graphics) {
            renderer.clear();
            renderer.render(model, matrix);
            renderer.paint(graphics);
        }
    }
}
