/*
 * Drives the whole program: a thread repaints about every 50 ms, and paint dispatches on state to
 * loading, splash, title, menu, game loading, game and high-score drawing. Key events fold into
 * the keyState bit set (1 up, 2 down, 4 left, 8 right, 16 fire, 32 other), which the screens read
 * and reset with clearKeys. startGame, showMenu and showHighScores garbage-collect, prepare the
 * next screen and switch state. Setting stopped ends the loop and exits the app.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * 1 load, 2 splash, 3 title, 4 menu, 5 game loading, 6 game, 7 high scores.
     */
    public static int state = 1;
    public static int pendingState = 1;
    public static int selectedLevel = 1;
    public static long startTime = 0L;
    public static long hideTime = 0L;
    public static int pauseCounter;
    public static int lastGameAction;
    public static int selectedSkill;
    public static boolean stopped = false;
    public static Image splashImage;
    public static Image splashBottomImage;
    public static byte[] pressText;
    public static boolean musicOn;
    public static int keyState;
    public static boolean gameStarted;
    public static boolean fromHighScores;
    public static boolean needsReload;
    public static boolean needsMenuReload;
    public static boolean paused;

    public GameCanvas() {
        setFullScreenMode(true);
        (new Thread(this)).start();
    }

    static {
        // Creating an instance forces each class's static initialisation before its first use.
        new ResourceLoader();
        new MusicPlayer();
        new BitmapFont();
        new HighScoreScreen();
        gameStarted = false;
        fromHighScores = false;
        needsReload = false;
        needsMenuReload = true;
        paused = false;
    }

    public final void run() {
        try {
            while (!stopped) {
                // Times the paint and waits out the rest of a 50 ms frame; a slower paint only
                // yields, capping the rate at about 20 frames per second.
                long time = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                time = System.currentTimeMillis() - time;
                if (time < 50L) {
                    synchronized (this) {
                        this.wait(50L - time);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception ignored) {
        }

        // Reached when stopped is set or an exception escapes the loop.
        MainMidlet.exitApp();
    }

    public final void keyPressed(int keyCode) {
        // Numeric key codes are ASCII digits: 2 up, 8 down, 4 left, 6 right, 5 fire, 0 the extra
        // bit 32.
        switch (keyCode) {
            case 50: {
                keyState |= 1;
                return;
            }
            case 56: {
                keyState |= 2;
                return;
            }
            case 53: {
                keyState |= 16;
                return;
            }
            case 52: {
                keyState |= 4;
                return;
            }
            case 54: {
                keyState |= 8;
                return;
            }
            case 48: {
                keyState |= 32;
                return;
            }

            // Other keys map through their game action; a key with no game action (0) sets bit 32.
            default: {
                try {
                    switch (getGameAction(keyCode)) {
                        case Canvas.UP: {
                            keyState |= 1;
                            return;
                        }
                        case Canvas.LEFT: {
                            keyState |= 4;
                            return;
                        }
                        case Canvas.RIGHT: {
                            keyState |= 8;
                            return;
                        }
                        case Canvas.DOWN: {
                            keyState |= 2;
                            return;
                        }
                        case Canvas.FIRE: {
                            keyState |= 16;
                            return;
                        }
                        case 0: {
                            keyState |= 32;
                            return;
                        }
                    }
                    return;
                } catch (Exception ignored) {
                }
            }
        }

    }

    public final void keyReleased(int keyCode) {
        // Keeps only the low seven bits before clearing the released key's bit.
        keyState &= 127;
        int releasedBit = 0;
        try {
            switch (getGameAction(keyCode)) {
                case Canvas.UP: {
                    releasedBit = 1;
                    break;
                }
                case Canvas.LEFT: {
                    releasedBit = 4;
                    break;
                }
                case Canvas.RIGHT: {
                    releasedBit = 8;
                    break;
                }
                case Canvas.DOWN: {
                    releasedBit = 2;
                    break;
                }
                case Canvas.FIRE: {
                    releasedBit = 16;
                    break;
                }
                case 0: {
                    releasedBit = 32;
                    break;
                }
            }

        } catch (Exception ignored) {
        }

        // A digit key's fixed bit overrides its game action; * (42) and # (35) clear nothing.
        switch (keyCode) {
            case 50:
                releasedBit = 1;
                break;
            case 56:
                releasedBit = 2;
                break;
            case 52:
                releasedBit = 4;
                break;
            case 54:
                releasedBit = 8;
                break;
            case 53:
                releasedBit = 16;
                break;
            case 48:
                releasedBit = 32;
                break;
            case 42:
            case 35:
                releasedBit = 0;
                break;
        }

        keyState &= (~releasedBit);
    }

    public final void keyRepeated(int keyCode) {
        // Auto-repeat sets the bit again, so a held key keeps triggering after screens clear
        // keyState.
        keyPressed(keyCode);
    }

    public static void clearKeys() {
        keyState = 0;
    }

    public final void paint(Graphics g) {
        // 176 by 208 is the main drawing area; the bars below it are clipped separately.
        g.setClip(0, 0, 176, 208);
        switch (state) {
            case 1:
                setFullScreenMode(true);
                ResourceLoader.markStartTime();
                // Fonts and text load before anything draws text; this state runs once, since it
                // moves straight to 2.
                BitmapFont.loadFrames();
                HighScoreScreen.enterHighScore(0);
                musicOn = HighScoreScreen.isSoundOn();
                state = 2;
                return;
            case 2:
                ResourceLoader.drawSplash(g);
                // Stays on the splash until ResourceLoader reports splashState 0, and drops keys
                // pressed in the meantime.
                if (ResourceLoader.splashState == 0) {
                    clearKeys();
                    state = 3;
                }
                return;
            case 3:
                // Title images load on the first paint of this state and are released when leaving
                // it.
                if (splashImage == null) {
                    splashImage = ResourceLoader.loadImage("splash.png");
                    splashBottomImage = ResourceLoader.loadImage("splash2.png");
                    pressText = BitmapFont.findText("press");
                }

                g.drawImage(splashImage, 0, 0, 0);
                g.setClip(0, 208, 176, 12);
                g.drawImage(splashBottomImage, 0, 208, 0);
                // Masking with 767 keeps bits 0-7 and bit 9; the value exceeds 384 only when bit 9
                // is set, so the prompt shows for 512 ms and hides for 512 ms.
                long blink = System.currentTimeMillis() & 767L;
                if (blink > 384L) {
                    BitmapFont.drawBytesCentered(pressText, 88, 188, g);
                }

                // Any key leaves the title, freeing its images before the menu loads.
                if (keyState != 0) {
                    clearKeys();
                    splashImage = null;
                    splashBottomImage = null;
                    System.gc();
                    showMenu();
                }

                return;
            case 4:
                MenuScreen.paintScreen(g);
                return;
            case 5:
                GameScreen.paintLoading(g);
                return;
            case 6:
                GameScreen.paintScreen(g);
                return;
            case 7:
                HighScoreScreen.paintScreen(g);
                return;
        }

    }

    /**
     * The new GameScreen instance forces class initialisation, and init runs before the loading
     * state is shown.
     */
    public static void startGame() {
        collectGarbage();
        new GameScreen();
        GameScreen.init();
        state = 5;
    }

    public static void showMenu() {
        collectGarbage();
        new MenuScreen();
        MenuScreen.loadAssets();
        state = 4;
    }

    /**
     * fromHighScores makes MenuScreen.loadAssets preselect item 2 when the menu next loads.
     */
    public static void showHighScores(int score) {
        collectGarbage();
        new HighScoreScreen();
        HighScoreScreen.enterHighScore(score);
        state = 7;
        fromHighScores = true;
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * While a game is running, hiding the canvas stores the hide time, saves the game state and
     * switches to the menu.
     */
    public final void hideNotify() {
        collectGarbage();
        if (gameStarted) {
            hideTime = System.currentTimeMillis();
            GameScreen.saveState();
            System.gc();
            showMenu();
        }
    }
}
