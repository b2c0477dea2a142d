/*
 * Starts the game in a fresh emulator and walks through the logo, the blinking title, each
 * main-menu row, the font and text data, the key bits and exit. The tests run in name order and
 * depend on one another: each starts on the canvas state and menu row the previous one left.
 * GameCanvas.state is 2 on the logo, 3 on the title, 4 on the menu and 7 on the high-score table.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the main menu's jobs and the rules under them, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    /**
     * Relies on the menu wrapping from row 6 to 0, so any row from 0 to 6 is reached.
     */
    private static void select(int row) {
        while (MenuScreen.selectedItem != row) Harness.press(56);
    }

    @Test
    public void test1StartShowsLogoThenBlinkingTitleAndSeedsTheStores() {
        Harness.frames(3);
        assertEquals(2, GameCanvas.state);
        // The logo stays up for 3 s; moving ResourceLoader.startTime back 3001 ms lets the next
        // frame reach the title.
        ResourceLoader.startTime -= 3001;
        Harness.frames(1);
        assertEquals(3, GameCanvas.state);
        boolean lit = false, dark = false;
        long end = System.currentTimeMillis() + 1000;
        while (!(lit && dark) && System.currentTimeMillis() < end) {
            Harness.frames(1);
            // Samples a pixel of the prompt for up to one second until it has been seen both white
            // and not white.
            if (Harness.pixel(88, 190) == 0xFFFFFF) lit = true; else dark = true;
        }
        assertTrue("press blinks", lit && dark);
        Harness.press(48);
        assertEquals(4, GameCanvas.state);

        assertTrue(GameCanvas.musicOn);
        // On the first run the stores are seeded with music on, a table running from 900 to 100
        // and one unlocked level.
        assertArrayEquals(new String[]{"AAA", "900"}, HighScoreScreen.scoreTable[0]);
        assertArrayEquals(new String[]{"AAA", "100"}, HighScoreScreen.scoreTable[8]);
        assertEquals(1, MenuScreen.levelCount);
    }

    @Test
    public void test2MainMenuWrapsAndContinueNeedsAGame() {
        assertEquals(1, MenuScreen.selectedItem);
        // Key 50 moves up: from row 1 to 0, then wraps to 6.
        Harness.press(50, 2);
        assertEquals(6, MenuScreen.selectedItem);
        Harness.press(56);
        assertEquals(0, MenuScreen.selectedItem);
        // Fire on Continue without a started game stays on the menu.
        Harness.press(53);
        assertEquals(4, GameCanvas.state);
        assertEquals(0, MenuScreen.screen);
    }

    @Test
    public void test3HelpAndAboutOpenAndFireReturns() {
        select(3);
        Harness.press(53);
        assertEquals(2, MenuScreen.screen);
        Harness.press(53);
        assertEquals(0, MenuScreen.screen);
        select(5);
        Harness.press(53);
        assertEquals(4, MenuScreen.screen);
        Harness.press(53);
        assertEquals(0, MenuScreen.screen);
    }

    @Test
    public void test4SoundTogglesIsSavedAndSilencesTheClick() {
        select(4);
        Harness.press(53);
        assertFalse(GameCanvas.musicOn);
        assertFalse(HighScoreScreen.isSoundOn());
        // With no player and track -1, the menu click on the next key press would leave a player
        // if sound still played.
        MusicPlayer.player = null;
        MusicPlayer.currentTrack = -1;
        Harness.press(50);
        assertNull(MusicPlayer.player);
        // Up left the menu on row 3, so down returns to the Sound row before it is toggled back
        // on.
        Harness.press(56);
        Harness.press(53);
        assertTrue(HighScoreScreen.isSoundOn());
    }

    @Test
    public void test5HighScoresShowTheTableAndFireReturns() {
        select(2);
        Harness.press(53);
        assertEquals(7, GameCanvas.state);
        // Opened from the menu, the table is only shown and no name is entered.
        assertFalse(HighScoreScreen.enteringName);
        Harness.press(53);
        assertEquals(4, GameCanvas.state);
        assertEquals(2, MenuScreen.selectedItem);
    }

    @Test
    public void test6FontSheetsAndTextParse() {
        assertEquals(7, BitmapFont.frameCount);
        assertArrayEquals(new int[]{8, 10, 32, 64}, BitmapFont.frameMetrics[0]);
        assertArrayEquals(new int[]{8, 10, 48, 10}, BitmapFont.frameMetrics[6]);
        assertEquals(9, BitmapFont.textCount);
        BitmapFont.setFrame(0);
        assertArrayEquals(glyphs("GAME OVER"), BitmapFont.findText("game_over"));
        assertNull(BitmapFont.findText("missing"));
        // A near miss of the existing help key also gives null.
        assertNull(BitmapFont.findText("kelp"));
        // Lines come bottom first: line 4 (the score) and line 7 (the name) from the top stay empty.
        byte[][] lines = BitmapFont.splitLines("new_highscores");
        assertEquals(8, lines.length);
        assertArrayEquals(glyphs("NEW HIGH SCORE!"), lines[7]);
        assertEquals(0, lines[3].length);
        assertEquals(0, lines[0].length);
    }

    /** Glyph indexes of frame 0 in the reversed order findText gives. */
    private static byte[] glyphs(String text) {
        byte[] b = new byte[text.length()];
        // Frame 0 maps a character to index char - 32, and findText gives the indexes last to
        // first.
        for (int i = 0; i < b.length; i++) b[b.length - 1 - i] = (byte) (text.charAt(i) - 32);
        return b;
    }

    @Test
    public void test7KeyBitsSetOnPressAndClearOnRelease() {
        GameCanvas canvas = MainMidlet.canvas;
        GameCanvas.clearKeys();
        canvas.keyPressed(50);
        canvas.keyPressed(54);
        canvas.keyPressed(48);
        assertEquals(1 | 8 | 32, GameCanvas.keyState);
        canvas.keyReleased(54);
        assertEquals(1 | 32, GameCanvas.keyState);
        // Releasing key 42, which was never pressed, leaves the bits unchanged.
        canvas.keyReleased(42);
        assertEquals(1 | 32, GameCanvas.keyState);
        // The platform's code for the LEFT game action sets bit 4, the same bit the play screen
        // reads for moving left.
        int left = canvas.getKeyCode(Canvas.LEFT);
        canvas.keyPressed(left);
        assertEquals(1 | 4 | 32, GameCanvas.keyState);
        canvas.keyReleased(left);
        canvas.keyReleased(50);
        canvas.keyReleased(48);
        assertEquals(0, GameCanvas.keyState);
    }

    @Test
    public void test8ExitEndsTheLoopAndDestroysTheMidlet() throws InterruptedException {
        select(6);
        Harness.press(53);
        Harness.frames(1);
        assertTrue(GameCanvas.stopped);
        // The midlet is destroyed after the loop ends, so this polls up to 40 × 50 ms = 2 s for
        // the instance to clear.
        for (int i = 0; i < 40 && MainMidlet.instance != null; i++) Thread.sleep(50);
        assertNull(MainMidlet.instance);
    }
}
