import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Drives the game as the host does: the emulator in-process, one paint a frame, key events. */
final class Harness {
    static Image screen;
    static Graphics g;

    static void start() {
        Headless.main(new String[0]);
        new MainMidlet();
        screen = Image.createImage(176, 220);
        g = screen.getGraphics();
    }

    static void frames(int n) {
        while (n-- > 0) MainMidlet.canvas.paint(g);
    }

    /** A key held for one frame. */
    static void press(int code) {
        MainMidlet.canvas.keyPressed(code);
        frames(1);
        MainMidlet.canvas.keyReleased(code);
    }

    static void press(int code, int times) {
        while (times-- > 0) press(code);
    }

    /** From the first frame past the 3 s logo and the title to the main menu. */
    static void toMenu() {
        frames(1);
        ResourceLoader.startTime -= 3001;
        frames(2);
        press(53);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
