/*
 * Plays the game screen end to end through Harness, with the tests run in name order so that each
 * one starts from what the one before left behind: the running level, the score, the high-score
 * table and the saved unlocked level. Instead of waiting out real play, the tests write GameScreen
 * and GameCanvas statics directly, such as flake positions, caught and startTime, to force a
 * catch, a finished level or time running out within a few frames.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play screen reached through the menu, from the level list to the high-score table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void start() {
        Harness.start();
        Harness.toMenu();
    }

    /** Menu row 1, the skill, then the level from the list. */
    private static void newGame(int skill, int level) {
        // Key 56 moves down a row; seven tries cover the seven menu rows, 0 to 6.
        for (int i = 0; i < 7 && MenuScreen.selectedItem != 1; i++) Harness.press(56);
        Harness.press(53);
        for (int i = 0; i < 3 && MenuScreen.optionIndex != skill; i++) Harness.press(56);
        Harness.press(53);
        // Only unlocked levels are listed, so level 2 is offered only after test2 has saved the
        // unlock.
        for (int i = 0; i < 10 && MenuScreen.selectedLevel != level; i++) Harness.press(56);
        assertEquals("the list offers level " + level, level, MenuScreen.selectedLevel);
        Harness.press(53);
    }

    /** Every flake far above the screen but flake 0, which lands on the spider in the next frame. */
    private static void flakeOnSpider() {
        // At -1000 the other flakes fall at most 3 px a frame, so they cannot reach the spider or
        // the bottom edge during the test's frames.
        java.util.Arrays.fill(GameScreen.snowY, -1000);
        GameScreen.snowX[0] = GameScreen.spiderX;
        // Placed exactly one flake height above the spider at the same x, the flake overlaps it
        // after falling at least 1 px, so the next frame catches it.
        GameScreen.snowY[0] = GameScreen.spiderY - GameScreen.snowHeight;
    }

    @Test
    public void test1NewGameLoadsThenPlaysTheChosenLevelAndSkill() {
        newGame(2, 1);
        // State 5 is the loading screen; its one paint switches to play, state 6.
        assertEquals(5, GameCanvas.state);
        Harness.frames(1);
        assertEquals(6, GameCanvas.state);
        assertTrue(GameCanvas.gameStarted);
        assertEquals(1, GameScreen.level);
        assertEquals(2, GameScreen.skill);
        int y = GameScreen.snowY[0];
        Harness.frames(1);
        // Skill 2 makes every flake fall 1 + 2 = 3 px a frame.
        assertEquals(y + 3, GameScreen.snowY[0]);
    }

    @Test
    public void test2CatchingScoresAndTheGoalUnlocksAndStartsTheNextLevel() {
        java.util.Arrays.fill(GameScreen.snowY, -1000);
        int x = GameScreen.spiderX, y = GameScreen.spiderY;
        // Key 54 is right and 56 is down, each 4 px per held frame: 3 × 4 = 12 and 2 × 4 = 8.
        Harness.press(54, 3);
        Harness.press(56, 2);
        assertEquals(x + 12, GameScreen.spiderX);
        assertEquals(y + 8, GameScreen.spiderY);
        flakeOnSpider();
        Harness.frames(1);
        assertEquals(1, GameScreen.caught);
        // One catch at skill 2 scores 10 × (2 + 1) = 30.
        assertEquals(30, GameScreen.score);

        GameScreen.caught = 11;
        // Needed on level 1 is 10 + 2 = 12, so one more catch reaches it; 20.5 s elapsed leaves 60
        // - 20 = 40 seconds, adding 10 × 40 to the 30 + 30 from the catches.
        GameCanvas.startTime = System.currentTimeMillis() - 20500;
        flakeOnSpider();
        Harness.frames(1);
        assertSame(GameScreen.levelDoneText, GameScreen.message);
        assertEquals(60 + 10 * 40, GameScreen.score);
        assertEquals(2, HighScoreScreen.loadLevel());
        // The level-done message counts down 40 frames, then setUpLevel starts level 2.
        Harness.frames(40);
        assertEquals(2, GameScreen.level);
        assertEquals(0, GameScreen.caught);
        assertNull(GameScreen.message);
    }

    @Test
    public void test3TimeUpEndsTheGameAndAHighScoreEntersItsName() {
        // 61 s elapsed clamps the seconds left to 0 while 14 flakes are still needed, so the game
        // is over.
        GameCanvas.startTime -= 61000;
        Harness.frames(1);
        assertSame(GameScreen.gameOverText, GameScreen.message);
        Harness.frames(40);
        assertEquals(7, GameCanvas.state);
        assertFalse(GameCanvas.gameStarted);
        assertTrue(HighScoreScreen.enteringName);
        Harness.frames(1);
        // The name starts as AAA: up and down change the current letter and wrap, as A to Z shows,
        // while right and left move between letters.
        Harness.press(56);      // A to B
        Harness.press(54);      // next letter
        Harness.press(50);      // A to Z
        Harness.press(52);      // back, the letter kept
        Harness.press(53, 3);   // confirm each letter
        assertFalse(HighScoreScreen.enteringName);
        assertArrayEquals(new String[]{"AAA", "500"}, HighScoreScreen.scoreTable[4]);
        // 460 from test2 goes in below 500, pushing 400, 300 and 200 down one row each.
        assertArrayEquals(new String[]{"BZA", "460"}, HighScoreScreen.scoreTable[5]);
        assertArrayEquals(new String[]{"AAA", "400"}, HighScoreScreen.scoreTable[6]);
        assertArrayEquals(new String[]{"AAA", "200"}, HighScoreScreen.scoreTable[8]);
        Harness.press(53);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void test4ALowScoreGoesStraightToTheTable() {
        newGame(0, 2);
        Harness.frames(1);
        assertEquals(2, GameScreen.level);
        GameCanvas.startTime -= 61000;
        // One frame to reach time up and 40 to count the message down; the score of 0 is too low
        // for the table.
        Harness.frames(41);
        assertEquals(7, GameCanvas.state);
        assertFalse(HighScoreScreen.enteringName);
        Harness.press(53);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void test5PauseHideAndContinueKeepTheGameAndNotTheTimeAway() {
        newGame(1, 1);
        Harness.frames(1);
        GameScreen.score = 70;
        // Key 48 pauses and records hideTime; while paused, flakes and the spider stay still.
        Harness.press(48);
        assertTrue(GameCanvas.paused);
        int y = GameScreen.snowY[0], x = GameScreen.spiderX;
        Harness.press(52, 2);
        assertEquals(y, GameScreen.snowY[0]);
        assertEquals(x, GameScreen.spiderX);
        long start = GameCanvas.startTime;
        // Moving hideTime back 5 s makes resuming with key 53 add at least 5 s to startTime.
        GameCanvas.hideTime -= 5000;
        Harness.press(53);
        assertFalse(GameCanvas.paused);
        assertTrue(GameCanvas.startTime >= start + 5000);

        // Hiding the canvas pauses the game and returns to the menu on row 0, Continue.
        MainMidlet.canvas.hideNotify();
        assertEquals(4, GameCanvas.state);
        assertEquals(0, MenuScreen.selectedItem);
        Harness.press(56);
        Harness.press(53, 2);
        Harness.frames(1);
        MainMidlet.canvas.hideNotify();
        assertArrayEquals(BitmapFont.splitLines("help"), MenuScreen.helpText);
        start = GameCanvas.startTime;
        GameCanvas.hideTime -= 7000;
        // Continue keeps the saved level and score and comes back paused, with images loaded
        // again.
        Harness.press(53);
        Harness.frames(1);
        assertEquals(6, GameCanvas.state);
        assertTrue(GameCanvas.paused);
        assertEquals(1, GameScreen.level);
        assertEquals(70, GameScreen.score);
        Harness.press(53);
        assertTrue(GameCanvas.startTime >= start + 7000);
    }

    @Test
    public void test6FlakesPastTheBottomOrBesideTheSpiderAreNotCaught() {
        int caught = GameScreen.caught;
        java.util.Arrays.fill(GameScreen.snowY, -1000);
        // At skill 1 flake 0 falls 2 px to 209, past 208, and is dropped above the screen again.
        GameScreen.snowY[0] = 207;
        // Touching the spider's right edge is not an overlap, since the test uses a strict
        // less-than.
        GameScreen.snowX[1] = GameScreen.spiderX + GameScreen.spiderFrameWidth;
        GameScreen.snowY[1] = GameScreen.spiderY;
        Harness.frames(1);
        assertTrue(GameScreen.snowY[0] < 0);
        assertEquals(GameScreen.spiderY + 2, GameScreen.snowY[1]);
        assertEquals(caught, GameScreen.caught);
    }

    @Test
    public void test7UnlockNeverLowersAndTheLastLevelEndsTheGame() {
        HighScoreScreen.saveLevel(5);
        // Saving 5 first shows that finishing level 1 only saves level + 1 = 2 when that is higher
        // than what is stored.
        GameScreen.caught = 10 + 2 * GameScreen.level - 1;
        flakeOnSpider();
        Harness.frames(41);
        assertEquals(5, HighScoreScreen.loadLevel());
        assertEquals(2, GameScreen.level);

        GameScreen.level = 10;
        // Finishing level 10 saves no unlock and turns the level-done message into game over for
        // another 40 frames.
        GameScreen.caught = 29;
        flakeOnSpider();
        Harness.frames(41);
        assertEquals(5, HighScoreScreen.loadLevel());
        assertSame(GameScreen.gameOverText, GameScreen.message);
        Harness.frames(40);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void test8AHighScoreTieLandsBelowTheOldOne() {
        GameCanvas.showHighScores(400);
        Harness.frames(1);
        Harness.press(56);
        Harness.press(53, 3);
        assertArrayEquals(new String[]{"AAA", "400"}, HighScoreScreen.scoreTable[6]);
        // An equal score is placed below the existing one, pushing 300 down to the last row.
        assertArrayEquals(new String[]{"BAA", "400"}, HighScoreScreen.scoreTable[7]);
        assertArrayEquals(new String[]{"AAA", "300"}, HighScoreScreen.scoreTable[8]);
    }
}
