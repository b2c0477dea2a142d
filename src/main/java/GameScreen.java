import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play screen: the spider on its thread catches falling snow. A level needs 10 + 2 * level
 * flakes within 60 s; ten levels make a game.
 */
public final class GameScreen {
    public static Image backImage;
    public static Image bottomBarImage;
    public static int bottomBarWidth;
    public static int bottomBarHeight;

    public static Image spiderImage;
    public static int spiderFrameWidth;
    public static int spiderFrameHeight;

    public static Image snowImage;
    public static int snowWidth;
    public static int snowHeight;

    public static int score;
    public static int level;
    public static int skill;
    public static int caught;

    /**
     * The spider's top-left corner; its thread hangs from the top of the screen down to spiderY.
     */
    public static int spiderX;
    public static int spiderY;
    public static int animStep;

    public static int[] snowX = new int[7];
    public static int[] snowY = new int[7];

    public static byte[] loadingText;
    public static byte[] levelDoneText;
    public static byte[] gameOverText;
    public static byte[] pausedText;
    /**
     * levelDoneText or gameOverText while GameCanvas.pauseCounter counts its 40 frames, else null.
     */
    public static byte[] message;

    public static StringBuffer textBuffer = new StringBuffer();
    public static Random random = new Random(System.currentTimeMillis());

    public GameScreen() {
    }

    public static void init() {
        System.gc();
        backImage = ResourceLoader.loadImage("m_back.png");
        bottomBarImage = ResourceLoader.loadImage("m_back2.png");
        bottomBarWidth = bottomBarImage.getWidth();
        bottomBarHeight = bottomBarImage.getHeight();
        spiderImage = ResourceLoader.loadImage("m_spider.png");
        // Eight animation frames side by side, as in the menu.
        spiderFrameWidth = spiderImage.getWidth() / 8;
        spiderFrameHeight = spiderImage.getHeight();
        snowImage = ResourceLoader.loadImage("m_snow.png");
        snowWidth = snowImage.getWidth();
        snowHeight = snowImage.getHeight();

        BitmapFont.setFrame(0);
        loadingText = BitmapFont.findText("loading");
        levelDoneText = BitmapFont.findText("level_done");
        gameOverText = BitmapFont.findText("game_over");
        pausedText = BitmapFont.findText("paused");

        // Without the flag (Continue) the saved game goes on as it was.
        if (GameCanvas.needsReload) {
            score = 0;
            level = GameCanvas.selectedLevel;
            skill = GameCanvas.selectedSkill;
            GameCanvas.paused = false;
            setUpLevel();
            GameCanvas.needsReload = false;
        }
        GameCanvas.gameStarted = true;
    }

    private static void setUpLevel() {
        spiderX = 88 - spiderFrameWidth / 2;
        spiderY = 20;
        caught = 0;
        int i = snowX.length;
        while (--i >= 0) {
            dropFlake(i);
        }
        message = null;
        GameCanvas.pauseCounter = 0;
        GameCanvas.startTime = System.currentTimeMillis();
    }

    /**
     * Puts flake i above the top of the screen at a random x, up to 128 rows higher so that the
     * flakes arrive one by one.
     */
    private static void dropFlake(int i) {
        snowX[i] = (random.nextInt() & 0x7FFFFFFF) % (176 - snowWidth);
        snowY[i] = -snowHeight - (random.nextInt() & 0x7F);
    }

    public static void paintLoading(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(backImage, 0, 0, 0);
        BitmapFont.drawBytesCentered(loadingText, 88, 100, g);
        GameCanvas.state = 6;
    }

    public static void paintScreen(Graphics g) {
        long now = System.currentTimeMillis();
        // While paused the clock stands at the moment of the pause.
        int secondsLeft = 60 - (int) (((GameCanvas.paused ? GameCanvas.hideTime : now) - GameCanvas.startTime) / 1000);
        if (secondsLeft < 0) secondsLeft = 0;
        boolean playing = !GameCanvas.paused && message == null;

        g.setClip(0, 0, 176, 208);
        g.drawImage(backImage, 0, 0, 0);

        // One-pixel white thread from the top down to the spider.
        g.setClip(spiderX + spiderFrameWidth / 2, 0, 1, spiderY);
        g.setColor(255, 255, 255);
        g.fillRect(spiderX + spiderFrameWidth / 2, 0, 1, spiderY);

        g.setClip(spiderX, spiderY, spiderFrameWidth, spiderFrameHeight);
        if (!GameCanvas.paused) animStep = (animStep + 1) & 0xF;
        // animStep counts 0..15; the drawn frame swings 0..7..0
        int frame = animStep > 7 ? 15 - animStep : animStep;
        g.drawImage(spiderImage, spiderX - frame * spiderFrameWidth, spiderY, 0);

        int i = snowX.length;
        while (--i >= 0) {
            if (playing) {
                snowY[i] += 1 + skill;
                if (snowY[i] > 208) {
                    dropFlake(i);
                } else if (snowX[i] < spiderX + spiderFrameWidth && spiderX < snowX[i] + snowWidth
                        && snowY[i] < spiderY + spiderFrameHeight && spiderY < snowY[i] + snowHeight) {
                    caught++;
                    score += 10 * (skill + 1);
                    dropFlake(i);
                }
            }
            g.setClip(snowX[i], snowY[i], snowWidth, snowHeight);
            g.drawImage(snowImage, snowX[i], snowY[i], 0);
        }

        // Top line: score on the left, flakes still needed in the middle, seconds left on the right.
        int needed = 10 + 2 * level - caught;
        textBuffer.delete(0, textBuffer.length());
        BitmapFont.drawBufferAt(textBuffer.append(score), 2, 2, g);
        textBuffer.delete(0, textBuffer.length());
        BitmapFont.drawBufferCentered(textBuffer.append(needed > 0 ? needed : 0), 88, 2, g);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(secondsLeft);
        BitmapFont.drawBufferAt(textBuffer, 174 - textBuffer.length() * BitmapFont.frameWidth, 2, g);

        if (GameCanvas.paused) {
            BitmapFont.drawBytesCentered(pausedText, 88, 100, g);
        } else if (message != null) {
            BitmapFont.drawBytesCentered(message, 88, 100, g);
        }

        g.setClip(0, 208, bottomBarWidth, bottomBarHeight);
        g.drawImage(bottomBarImage, 0, 208, 0);

        // Input is read after drawing, so a change shows on the next frame.
        if (GameCanvas.paused) {
            if ((GameCanvas.keyState & 16) != 0) {
                GameCanvas.clearKeys();
                // The time spent paused or away is not counted.
                GameCanvas.startTime += now - GameCanvas.hideTime;
                GameCanvas.paused = false;
            }
            return;
        }
        if ((GameCanvas.keyState & 32) != 0) {
            GameCanvas.clearKeys();
            GameCanvas.hideTime = now;
            GameCanvas.paused = true;
            return;
        }

        if (message != null) {
            if (--GameCanvas.pauseCounter <= 0) {
                if (message == gameOverText) {
                    GameCanvas.gameStarted = false;
                    releaseImages();
                    GameCanvas.showHighScores(score);
                } else if (level < 10) {
                    level++;
                    setUpLevel();
                } else {
                    // After the last level the game ends as when time is up.
                    message = gameOverText;
                    GameCanvas.pauseCounter = 40;
                }
            }
            return;
        }

        // Held keys keep moving; the spider stays inside the 176x208 play area.
        if ((GameCanvas.keyState & 4) != 0) spiderX = Math.max(0, spiderX - 4);
        if ((GameCanvas.keyState & 8) != 0) spiderX = Math.min(176 - spiderFrameWidth, spiderX + 4);
        if ((GameCanvas.keyState & 1) != 0) spiderY = Math.max(0, spiderY - 4);
        if ((GameCanvas.keyState & 2) != 0) spiderY = Math.min(208 - spiderFrameHeight, spiderY + 4);

        if (needed <= 0) {
            score += 10 * secondsLeft;
            if (level < 10 && level + 1 > HighScoreScreen.loadLevel()) {
                HighScoreScreen.saveLevel(level + 1);
            }
            message = levelDoneText;
            GameCanvas.pauseCounter = 40;
        } else if (secondsLeft <= 0) {
            message = gameOverText;
            GameCanvas.pauseCounter = 40;
        }
    }

    /**
     * Called when the game is hidden: Continue comes back paused, and init loads the images again.
     */
    public static void saveState() {
        GameCanvas.paused = true;
        releaseImages();
    }

    private static void releaseImages() {
        backImage = null;
        bottomBarImage = null;
        spiderImage = null;
        snowImage = null;
        System.gc();
    }
}
