/*
 * Draws and runs the menu screens from paint calls. Each paintScreen call draws the screen chosen
 * by screen, animates the spider and snow, then reads GameCanvas.keyState for that screen.
 * loadAssets must run before the first paint; it loads images, derives strip sizes from them and
 * builds the help and about lines. Leaving for the game or high scores calls unloadAssets so the
 * images can be reclaimed, and loadAssets reloads them next time. Screens: 0 main, 2 help, 4
 * about, 5 exit, 6 level choice, 7 skill choice.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    public static int screen;
    public static byte[][] helpText;
    public static byte[][] aboutText;
    /**
     * The button image holds the 7-item menu as equal horizontal strips; buttonStep is one strip's
     * height.
     */
    public static int buttonWidth;
    public static int buttonHeight;
    public static int buttonStep;

    public static int buttonX = 70;
    public static int buttonY = 20;

    public static int selectedItem;

    public static int snowHeight;

    /**
     * The spider image holds 8 animation frames side by side.
     */
    public static int spiderFrameWidth;
    public static int spiderFrameHeight;

    public static int spiderOffsetX = 30;
    public static int lineInset = 8;

    public static int animStep;

    public static Image backImage;
    public static Image bottomBarImage;
    public static int bottomBarWidth;
    public static int bottomBarHeight;

    public static Image soundOnImage;
    public static Image soundOffImage;
    public static Image snowImage;

    public static Image spiderImage;

    public static int selectedLevel = 1;

    public static Image caveImage;
    public static int caveWidth;
    public static int caveFrameHeight;

    public static Image skillImage;
    public static int skillWidth;
    public static int skillFrameHeight;
    public static int optionIndex;
    public static int levelRow;
    public static int levelCount;
    public static StringBuffer textBuffer = new StringBuffer();

    public static Random random;

    /**
     * Snow flakes drift by these amounts plus a random 0 or 1 pixel each frame.
     */
    public static int snowDx = 1;
    public static int snowDy = 1;

    /**
     * Start positions of the 8 flakes, updated in place by drawSnow.
     */
    public static int[] snowX = {5, 20, 40, 55, 80, 120, 125, 145};

    public static int[] snowY = {55, 115, 20, 140, 80, 20, 160, 70};

    public MenuScreen() {
    }

    public static void loadAssets() {
        try {
            System.gc();

            random = new Random(System.currentTimeMillis());

            // The back image is read again on every load; the other images are reused unless
            // unloadAssets cleared them.
            backImage = ResourceLoader.loadImage("m_back.png");

            if (bottomBarImage == null) {
                bottomBarImage = ResourceLoader.loadImage("m_back2.png");
            }

            bottomBarWidth = bottomBarImage.getWidth();
            bottomBarHeight = bottomBarImage.getHeight();

            if (soundOnImage == null) {
                soundOnImage = ResourceLoader.loadImage("m_on.png");
            }

            if (soundOffImage == null) {
                soundOffImage = ResourceLoader.loadImage("m_off.png");
            }

            buttonWidth = soundOffImage.getWidth();
            buttonHeight = soundOffImage.getHeight();
            // Integer division, so a 140-pixel image gives 20-pixel rows.
            buttonStep = (buttonHeight / 7);

            if (snowImage == null) {
                snowImage = ResourceLoader.loadImage("m_snow.png");
            }

            snowHeight = snowImage.getHeight();

            if (spiderImage == null) {
                spiderImage = ResourceLoader.loadImage("m_spider.png");
            }

            spiderFrameWidth = (spiderImage.getWidth() / 8);
            spiderFrameHeight = spiderImage.getHeight();

            if (caveImage == null) {
                caveImage = ResourceLoader.loadImage("m_s_cave.png");
            }

            caveWidth = caveImage.getWidth();
            // Cave image: 3 stacked strips (unlocked, locked, selected); skill image: 6 strips.
            caveFrameHeight = (caveImage.getHeight() / 3);

            if (skillImage == null) {
                skillImage = ResourceLoader.loadImage("m_skill.png");
            }

            skillWidth = skillImage.getWidth();
            skillFrameHeight = (skillImage.getHeight() / 6);

            // Glyph indexes are fixed now, under font frame 0 that draws them.
            BitmapFont.setFrame(0);
            helpText = BitmapFont.splitLines("help");
            aboutText = BitmapFont.splitLines("about");

            screen = 0;
            optionIndex = 1;
            // At least one level is always selectable, even when none is stored.
            levelCount = HighScoreScreen.loadLevel();
            if (levelCount == 0) levelCount = 1;

            // Item 0 acts only once a game has started, so a fresh start preselects item 1.
            if (!GameCanvas.gameStarted) {
                selectedItem = 1;
            } else {
                selectedItem = 0;
            }

            // Set by showHighScores, so coming back from high scores lands on item 2.
            if (GameCanvas.fromHighScores) {
                selectedItem = 2;
                GameCanvas.fromHighScores = false;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    private static void unloadAssets() {
        backImage = null;
        bottomBarImage = null;

        soundOnImage = null;
        soundOffImage = null;
        snowImage = null;
        spiderImage = null;

        caveImage = null;

        skillImage = null;
    }

    public static void paintScreen(Graphics g) {
        switch (screen) {
            case 0: {
                g.setClip(0, 0, 176, 208);
                g.drawImage(backImage, 0, 0, 0);

                // Draws the whole menu from soundOffImage, then redraws just the selected row from
                // soundOnImage to highlight it.
                g.drawImage(soundOffImage, buttonX, buttonY, 0);

                g.setClip(buttonX, buttonY + selectedItem * buttonStep, buttonWidth, buttonStep);
                g.drawImage(soundOnImage, buttonX, buttonY, 0);

                // With no game started, row 0 shows strip 7 of soundOnImage, because drawing it 7
                // steps higher puts that strip in row 0's clip.
                if (!GameCanvas.gameStarted) {
                    g.setClip(buttonX, buttonY, buttonWidth, buttonStep);

                    g.drawImage(soundOnImage, buttonX, buttonY - 7 * buttonStep, 0);
                }

                // With music off, row 4 shows strip 9 (row 4 plus 5 steps).
                if (!GameCanvas.musicOn) {
                    g.setClip(buttonX, buttonY + 4 * buttonStep, buttonWidth, buttonStep);

                    g.drawImage(soundOnImage, buttonX, buttonY - 5 * buttonStep, 0);
                }

                g.setClip(buttonX - spiderOffsetX, buttonY + selectedItem * buttonStep, spiderFrameWidth, spiderFrameHeight);

                // animStep counts 0..15; the drawn frame swings 0..7..0
                int frame = (animStep = ++animStep & 0xF) > 7 ? 15 - animStep : animStep;
                // Shifting the strip left by whole frame widths shows one frame through the clip;
                // animStep 10 gives frame 5, drawn 5 widths to the left.
                g.drawImage(spiderImage, buttonX - spiderOffsetX - frame * spiderFrameWidth, buttonY + selectedItem * buttonStep, 0);

                // A 1-pixel white line runs from the top of the screen down to the selected row.
                g.setClip(buttonX - spiderOffsetX + lineInset, 0, 1, buttonY + selectedItem * buttonStep);
                g.setColor(255, 255, 255);
                g.fillRect(buttonX - spiderOffsetX + lineInset, 0, 1, buttonY + selectedItem * buttonStep);

                drawSnow(g);

                // The bottom bar sits below the 208-pixel area and gets its own clip.
                g.setClip(0, 208, bottomBarWidth, bottomBarHeight);
                g.drawImage(bottomBarImage, 0, 208, 0);

                updateMainMenu();
                break;
            }
            case 2:
                // The level screen changes the current sheet, so frame 0 is restored here to match
                // the glyph indexes in helpText.
                BitmapFont.setFrame(0);

                g.setClip(0, 0, 176, 208);
                g.drawImage(backImage, 0, 0, 0);

                BitmapFont.drawLines(helpText, 88, 20, g);

                drawSnow(g);

                g.setClip(0, 208, bottomBarWidth, bottomBarHeight);
                g.drawImage(bottomBarImage, 0, 208, 0);

                handleBackKey();
                break;
            case 4:
                BitmapFont.setFrame(0);

                g.setClip(0, 0, 176, 208);
                g.drawImage(backImage, 0, 0, 0);

                BitmapFont.drawLines(aboutText, 88, 50, g);

                drawSnow(g);

                g.setClip(0, 208, bottomBarWidth, bottomBarHeight);
                g.drawImage(bottomBarImage, 0, 208, 0);

                handleBackKey();
                break;
            case 5:
                // On the canvas loop's next check, stopped ends it and the app exits.
                GameCanvas.stopped = true;
                break;
            case 6: {
                g.setClip(0, 0, 176, 208);
                g.drawImage(backImage, 0, 0, 0);

                // Unlocked levels 1..levelCount use cave strip 0 and font frame 6, locked levels
                // up to 10 use strip 1 and frame 4, and the selected level is redrawn with strip 2
                // and frame 5. Rows sit at 5 + level*(caveFrameHeight+3), for example 5 + 3*15 =
                // 50 for level 3 with 12-pixel strips.
                levelRow = 1;
                BitmapFont.setFrame(6);
                while (levelRow <= levelCount) {
                    g.setClip(100, 5 + levelRow * (caveFrameHeight + 3), caveWidth, caveFrameHeight);

                    g.drawImage(caveImage, 100, 5 + levelRow * (caveFrameHeight + 3) - caveFrameHeight * 0, 0);

                    // The shared buffer is emptied before each number is appended.
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(levelRow);
                    BitmapFont.drawBufferAt(textBuffer, 100 + caveWidth + 5, 5 + levelRow * (caveFrameHeight + 3), g);

                    levelRow += 1;
                }

                levelRow = levelCount + 1;
                BitmapFont.setFrame(4);
                while (levelRow <= 10) {
                    g.setClip(100, 5 + levelRow * (caveFrameHeight + 3), caveWidth, caveFrameHeight);

                    g.drawImage(caveImage, 100, 5 + levelRow * (caveFrameHeight + 3) - caveFrameHeight * 1, 0);

                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(levelRow);
                    BitmapFont.drawBufferAt(textBuffer, 100 + caveWidth + 5, 5 + levelRow * (caveFrameHeight + 3), g);

                    levelRow += 1;
                }

                g.setClip(100, 5 + selectedLevel * (caveFrameHeight + 3), caveWidth, caveFrameHeight);

                g.drawImage(caveImage, 100, 5 + selectedLevel * (caveFrameHeight + 3) - caveFrameHeight * 2, 0);

                BitmapFont.setFrame(5);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(selectedLevel);
                BitmapFont.drawBufferAt(textBuffer, 100 + caveWidth + 5, 5 + selectedLevel * (caveFrameHeight + 3), g);

                // The spider hangs left of the list at x 60 on the selected row, animated as on
                // the main screen.
                g.setClip(60, 5 + selectedLevel * (caveFrameHeight + 3), spiderFrameWidth, spiderFrameHeight);

                int frame = (animStep = ++animStep & 0xF) > 7 ? 15 - animStep : animStep;

                g.drawImage(spiderImage, 60 - frame * spiderFrameWidth, 5 + selectedLevel * (caveFrameHeight + 3), 0);

                g.setClip(60 + lineInset, 0, 1, 5 + selectedLevel * (caveFrameHeight + 3));
                g.setColor(255, 255, 255);
                g.fillRect(60 + lineInset, 0, 1, 5 + selectedLevel * (caveFrameHeight + 3));

                drawSnow(g);

                g.setClip(0, 208, bottomBarWidth, bottomBarHeight);
                g.drawImage(bottomBarImage, 0, 208, 0);

                updateLevelMenu();
                break;
            }
            case 7:
                g.setClip(0, 0, 176, 208);
                g.drawImage(backImage, 0, 0, 0);

                // The clip covers three skill rows centred on (88, 104), and strips 0..2 form the
                // list.
                g.setClip(88 - skillWidth / 2, 104 - skillFrameHeight * 3 / 2, skillWidth, skillFrameHeight * 3);

                g.drawImage(skillImage, 88 - skillWidth / 2, 104 - skillFrameHeight * 3 / 2, 0);

                g.setClip(88 - skillWidth / 2, 104 - skillFrameHeight * 3 / 2 + skillFrameHeight * optionIndex, skillWidth, skillFrameHeight);

                // Drawing 3 strips higher puts strip optionIndex+3 in the selected row; option 1
                // shows strip 4.
                g.drawImage(skillImage, 88 - skillWidth / 2, 104 - skillFrameHeight * 3 / 2 - skillFrameHeight * 3, 0);

                g.setClip(0, 208, bottomBarWidth, bottomBarHeight);
                g.drawImage(bottomBarImage, 0, 208, 0);

                updateOptionsMenu();
                break;
        }
    }

    /**
     * Moves each flake and draws it clipped to 7 pixels wide. A flake past the bottom or right
     * edge restarts just above the top at x = nextInt() % 176, which lies between -175 and 175
     * because the remainder keeps the sign.
     */
    private static void drawSnow(Graphics g) {
        int i = snowX.length;
        while (--i >= 0) {
            snowX[i] += snowDx + (random.nextInt() & 0x1);
            snowY[i] += snowDy + (random.nextInt() & 0x1);

            if ((snowY[i] > 208) || (snowX[i] > 176)) {
                snowX[i] = random.nextInt() % 176;
                snowY[i] = -snowHeight;
            }

            g.setClip(snowX[i], snowY[i], 7, snowHeight);

            g.drawImage(snowImage, snowX[i], snowY[i], 0);
        }
    }

    /**
     * Fire returns from help or about to the main screen.
     */
    private static void handleBackKey() {
        if ((GameCanvas.keyState & 0x10) != 0) {
            screen = 0;
            GameCanvas.clearKeys();
        }
    }

    /**
     * Up and down wrap the selection over items 0..6 and clear keys, so one press moves one step.
     * playTrack returns true on every path, so the move follows playing track 8.
     */
    private static void updateMainMenu() {
        if ((GameCanvas.keyState & 0x1) != 0) {
            if (MusicPlayer.playTrack(8)) {
                selectedItem -= 1;
                if (selectedItem < 0) {
                    selectedItem = 6;
                }

                GameCanvas.clearKeys();
            }
        }

        if ((GameCanvas.keyState & 0x2) != 0) {
            if (MusicPlayer.playTrack(8)) {
                selectedItem += 1;
                if (selectedItem > 6) {
                    selectedItem = 0;
                }

                GameCanvas.clearKeys();
            }
        }

        // Fire acts on the item: 0 starts the game only once gameStarted is set, 1 skill choice, 2
        // high scores, 3 help, 4 toggles and saves music, 5 about, 6 exit.
        if ((GameCanvas.keyState & 0x10) != 0) {
            GameCanvas.clearKeys();

            switch (selectedItem) {
                case 0:
                    if (GameCanvas.gameStarted) {
                        // Images are released before leaving the menu, and loadAssets reloads them
                        // on return.
                        unloadAssets();
                        GameCanvas.startGame();
                    }
                    break;

                case 1:
                    screen = 7;
                    GameCanvas.clearKeys();
                    break;

                case 2:
                    unloadAssets();
                    GameCanvas.showHighScores(0);
                    break;

                case 3:
                    screen = 2;
                    break;

                case 4:
                    GameCanvas.musicOn = (!GameCanvas.musicOn);
                    HighScoreScreen.saveSoundSetting(GameCanvas.musicOn);
                    break;

                case 5:
                    screen = 4;
                    break;

                case 6:
                    screen = 5;
            }
        }
    }

    /**
     * Up and down wrap optionIndex over 0..2, and fire opens the level list.
     */
    private static void updateOptionsMenu() {
        if ((GameCanvas.keyState & 0x1) != 0) {
            if (MusicPlayer.playTrack(8)) {
                optionIndex -= 1;
                if (optionIndex < 0) {
                    optionIndex = 2;
                }

                GameCanvas.clearKeys();
            }
        }

        if ((GameCanvas.keyState & 0x2) != 0) {
            if (MusicPlayer.playTrack(8)) {
                optionIndex += 1;
                if (optionIndex > 2) {
                    optionIndex = 0;
                }

                GameCanvas.clearKeys();
            }
        }

        if ((GameCanvas.keyState & 0x10) != 0) {
            // The chosen option is kept in GameCanvas.selectedSkill before the level list opens.
            GameCanvas.selectedSkill = optionIndex;

            screen = 6;
            GameCanvas.clearKeys();
        }
    }

    /**
     * Up and down wrap within the unlocked levels 1..levelCount.
     */
    private static void updateLevelMenu() {
        if ((GameCanvas.keyState & 1) != 0) {
            if (MusicPlayer.playTrack(8)) {
                selectedLevel -= 1;
                if (selectedLevel < 1) selectedLevel = levelCount;

                GameCanvas.clearKeys();
            }
        }

        if ((GameCanvas.keyState & 0x2) != 0) {
            if (MusicPlayer.playTrack(8)) {
                selectedLevel += 1;
                if (selectedLevel > levelCount) selectedLevel = 1;

                GameCanvas.clearKeys();
            }
        }

        if ((GameCanvas.keyState & 0x10) != 0) {
            GameCanvas.clearKeys();

            // The chosen level goes to GameCanvas, and both reload flags are set before startGame
            // switches to the loading state.
            GameCanvas.selectedLevel = selectedLevel;

            unloadAssets();
            GameCanvas.needsReload = true;

            GameCanvas.needsMenuReload = true;

            GameCanvas.startGame();
        }
    }
}
