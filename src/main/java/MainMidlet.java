/*
 * Entry point: shows the shared canvas and ends the app on request. The canvas and its repaint
 * thread are created during class initialisation, before the constructor stores instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet instance;
    public static final GameCanvas canvas = new GameCanvas();

    public MainMidlet() {
        instance = this;
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        instance.notifyDestroyed();
        instance = null;
    }
}
