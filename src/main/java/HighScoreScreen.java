/*
 * Runs the high-score screen and keeps the game's saved settings in three RMS record stores:
 * "sound" holds one flag byte, "level" holds one level byte, and "score" holds nine name/score
 * pairs as strings at record IDs 2i+1 and 2i+2, with row 0 at the top. enterHighScore must run
 * first: it loads the backgrounds and text, seeds the stores on first launch, reads the table and
 * decides whether the score qualifies. paintScreen is then called each frame. It either drives
 * name entry, whose final confirm inserts and saves the entry, or shows the table until key bit 16
 * returns to the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class HighScoreScreen {

    /**
     * Drawn over the 176x208 area; enterHighScore reloads it on every call and releaseImages
     * clears it.
     */
    public static Image backImage;
    /**
     * Drawn below the first background at y 208. It is loaded only when null, so it is kept across
     * visits until releaseImages clears it.
     */
    public static Image backImage2;
    public static int backWidth, backHeight;
    public static byte[][] highscoresText;
    public static byte[][] newHighscoresText;
    public static StringBuffer nameBuffer;
    /**
     * Holds the letter under the cursor while it blinks. A space means no letter has been captured
     * yet, which makes updateNameEntry take the letter from nameBuffer and blank that slot.
     */
    public static char currentChar;
    public static int cursorPos;
    /**
     * Its low four bits time the blink: the slot is blank for values 0..8 and shows the letter for
     * 9..15.
     */
    public static int blinkCounter;
    public static int score;
    public static boolean enteringName;
    /**
     * Nine rows of {name, score} strings with row 0 the highest; null when the store could not be
     * read.
     */
    public static String[][] scoreTable;

    /**
     * Sets up the screen for score s. Any exception ends setup silently and leaves the fields set
     * so far; paintScreen retries a null scoreTable.
     */
    public static void enterHighScore(int s) {
        try {
            System.gc();
            score = s;
            backImage = ResourceLoader.loadImage("m_back.png");
            if (backImage2 == null) backImage2 = ResourceLoader.loadImage("m_back2.png");
            backWidth = backImage2.getWidth();
            backHeight = backImage2.getHeight();
            BitmapFont.setFrame(0);
            highscoresText = BitmapFont.splitLines("highscores");
            newHighscoresText = BitmapFont.splitLines("new_highscores");
            initRecordStores();
            scoreTable = loadHighscores();
            // Chooses between the name-entry view and the plain table for the whole visit.
            enteringName = isHighscore(score);
            nameBuffer = new StringBuffer("AAA");
            cursorPos = 0;
            // The space forces the first updateNameEntry call to capture the 'A' at position 0.
            currentChar = ' ';
            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * An empty "sound" store is treated as a first launch, and only then are all three stores
     * seeded. The score loop runs i from 8 down to 0, so the first pair added is AAA/900 at IDs 1
     * and 2 and the last is AAA/100 at IDs 17 and 18. That matches the descending order
     * loadHighscores reads.
     */
    private static void initRecordStores() {
        try {
            RecordStore rsSound = RecordStore.openRecordStore("sound", true);
            if (rsSound.getNumRecords() == 0) {
                rsSound.addRecord(new byte[1], 0, 1);
                rsSound.closeRecordStore();
                RecordStore rsScore = RecordStore.openRecordStore("score", true);
                for (int i = 9; --i >= 0; ) {
                    rsScore.addRecord("AAA".getBytes(), 0, "AAA".length());
                    byte[] scoreBytes = String.valueOf((i + 1) * 100).getBytes();
                    rsScore.addRecord(scoreBytes, 0, scoreBytes.length);
                }
                rsScore.closeRecordStore();
                // Overwrites the zero byte just added to "sound" with 1, so sound starts on.
                saveSoundSetting(true);
                RecordStore rsLevel = RecordStore.openRecordStore("level", true);
                rsLevel.addRecord(new byte[1], 0, 1);
                rsLevel.closeRecordStore();
                return;
            }
            rsSound.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    public static void paintScreen(Graphics g) {
        if (scoreTable == null) scoreTable = loadHighscores();
        g.setClip(0, 0, 176, 208);
        g.drawImage(backImage, 0, 0, 0);
        g.setClip(0, 208, backWidth, backHeight);
        g.drawImage(backImage2, 0, 208, 0);
        BitmapFont.setFrame(0);
        if (enteringName) {
            updateNameEntry();
            // Centres the text vertically in the 208-pixel area; for example, 10 lines of 12
            // pixels give (208-120)/2 = 44. The score is drawn 4 lines below that and the name 7
            // lines below.
            int yOffset = (208 - newHighscoresText.length * BitmapFont.lineHeight) >> 1;
            BitmapFont.drawLines(newHighscoresText, 88, yOffset, g);
            BitmapFont.drawBufferCentered(new StringBuffer().append(score), 88, yOffset + BitmapFont.lineHeight * 4, g);
            BitmapFont.drawBufferCentered(nameBuffer, 88, yOffset + BitmapFont.lineHeight * 7, g);
        } else {
            // Names start four glyph widths left of the centre x 88 and scores start one glyph
            // right of it. Rows begin at y 40, one line apart.
            for (int i = scoreTable.length; --i >= 0; ) {
                BitmapFont.drawStringAt(scoreTable[i][0], 88 - BitmapFont.frameWidth * 4, 40 + i * BitmapFont.lineHeight, g);
                BitmapFont.drawStringAt(scoreTable[i][1], 88 + BitmapFont.frameWidth * 1, 40 + i * BitmapFont.lineHeight, g);
            }
            // Key bit 16 leaves the table: the keys are cleared and both images released before
            // the menu is shown.
            if ((GameCanvas.keyState & 16) != 0) {
                GameCanvas.clearKeys();
                releaseImages();
                GameCanvas.showMenu();
            }
        }
        // The title is drawn last, at y 20, in both modes.
        BitmapFont.drawLines(highscoresText, 88, 20, g);
    }

    private static void releaseImages() {
        backImage = null;
        backImage2 = null;
        System.gc();
    }

    /**
     * Always writes record 1, so that record must already exist; any failure is ignored.
     */
    public static void saveSoundSetting(boolean on) {
        try {
            RecordStore rsSound = RecordStore.openRecordStore("sound", true);
            byte[] data = new byte[1];
            data[0] = (byte) (on ? 1 : 0);
            rsSound.setRecord(1, data, 0, 1);
            rsSound.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Any failure, such as a missing record, rewrites the flag as on and returns true.
     */
    public static boolean isSoundOn() {
        try {
            RecordStore rsSound = RecordStore.openRecordStore("sound", true);
            boolean on = rsSound.getRecord(1)[0] != 0;
            rsSound.closeRecordStore();
            return on;
        } catch (Exception e) {
            saveSoundSetting(true);
            return true;
        }
    }

    /**
     * Row i goes to IDs 2i+1 (name) and 2i+2 (score). Those records must already exist, as seeded
     * by initRecordStores. Failures are ignored.
     */
    private static void saveHighscores(String[][] scores) {
        try {
            RecordStore rsScore = RecordStore.openRecordStore("score", true);
            for (int i = scores.length; --i >= 0; ) {
                byte[] nameBytes = scores[i][0].getBytes();
                rsScore.setRecord((i << 1) + 1, nameBytes, 0, nameBytes.length);
                byte[] scoreBytes = scores[i][1].getBytes();
                rsScore.setRecord((i << 1) + 2, scoreBytes, 0, scoreBytes.length);
            }
            rsScore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null on any read failure.
     */
    private static String[][] loadHighscores() {
        try {
            RecordStore rsScore = RecordStore.openRecordStore("score", true);
            String[][] scores = new String[9][2];
            for (int i = scores.length; --i >= 0; ) {
                scores[i][0] = new String(rsScore.getRecord((i << 1) + 1));
                scores[i][1] = new String(rsScore.getRecord((i << 1) + 2));
            }
            rsScore.closeRecordStore();
            return scores;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares against row 8, the lowest entry, so a tie with it qualifies.
     */
    private static boolean isHighscore(int s) {
        return s >= Integer.parseInt(loadHighscores()[8][1]);
    }

    /**
     * Shifts rows down from the bottom, dropping row 8, until the row just moved holds a score of
     * at least s, then writes the entry into the freed slot. For example, with 900..100 and s =
     * 450, rows 8..5 take 200..500 and the loop stops at j = 5. The table becomes
     * 900,800,700,600,500,450,400,300,200. A score above every row stops at j = 0, and a tie goes
     * below the existing entry.
     */
    private static void insertHighscore(String name, int s) {
        String[][] scores = loadHighscores();
        int j = scores.length;
        while (--j > 0) {
            scores[j][0] = scores[j - 1][0];
            scores[j][1] = scores[j - 1][1];
            if (s <= Integer.parseInt(scores[j][1])) break;
        }
        scores[j][0] = name;
        scores[j][1] = String.valueOf(s);
        saveHighscores(scores);
    }

    /**
     * Runs once per frame during entry. Bits 1 and 2 step the letter down or up, wrapping between
     * A and Z. Bits 4 and 8 move the cursor within the three letters. Bits 16 or 32 confirm the
     * letter and move on, and on the last letter they store the entry. Moves and confirms act only
     * when MusicPlayer.playTrack(8) returns true.
     */
    private static void updateNameEntry() {
        // blink the character under the cursor
        if (currentChar == ' ' || (++blinkCounter & 0xF) == 0) {
            currentChar = nameBuffer.charAt(cursorPos);
            nameBuffer.setCharAt(cursorPos, ' ');
        }
        // Writes the letter back in the visible half of the cycle; otherwise the slot stays blank.
        if ((blinkCounter & 0xF) > 8) nameBuffer.setCharAt(cursorPos, currentChar);
        switch (GameCanvas.keyState) {
            case 1:
                GameCanvas.clearKeys();
                // The change is written straight into the buffer, so the new letter shows until
                // the next blink.
                nameBuffer.setCharAt(cursorPos, currentChar == 'A' ? 'Z' : (char) (currentChar - 1));
                currentChar = nameBuffer.charAt(cursorPos);
                break;
            case 2:
                GameCanvas.clearKeys();
                nameBuffer.setCharAt(cursorPos, currentChar == 'Z' ? 'A' : (char) (currentChar + 1));
                currentChar = nameBuffer.charAt(cursorPos);
                break;
            case 4:
                if (cursorPos > 0 && MusicPlayer.playTrack(8)) {
                    GameCanvas.clearKeys();
                    // The held letter is restored before the cursor leaves, so the slot being left
                    // does not stay blank.
                    nameBuffer.setCharAt(cursorPos--, currentChar);
                    currentChar = nameBuffer.charAt(cursorPos);
                }
                break;
            case 8:
                if (cursorPos < nameBuffer.length() - 1 && MusicPlayer.playTrack(8)) {
                    GameCanvas.clearKeys();
                    nameBuffer.setCharAt(cursorPos++, currentChar);
                    currentChar = nameBuffer.charAt(cursorPos);
                }
                break;
            case 16:
            case 32:
                if (MusicPlayer.playTrack(8)) {
                    GameCanvas.clearKeys();
                    if (cursorPos < nameBuffer.length() - 1) {
                        nameBuffer.setCharAt(cursorPos++, currentChar);
                        currentChar = nameBuffer.charAt(cursorPos);
                    } else {
                        nameBuffer.setCharAt(cursorPos, currentChar);
                        // Saves the name and score, then rereads scoreTable so the table shows the
                        // new row.
                        insertHighscore(nameBuffer.toString(), score);
                        enteringName = false;
                        scoreTable = loadHighscores();
                    }
                }
                break;
        }
    }

    /**
     * The level is kept in one byte and loadLevel returns it as a signed byte, so only values
     * -128..127 read back unchanged.
     */
    public static void saveLevel(int level) {
        try {
            RecordStore rsLevel = RecordStore.openRecordStore("level", true);
            byte[] data = new byte[1];
            data[0] = (byte) level;
            rsLevel.setRecord(1, data, 0, 1);
            rsLevel.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns 1 when the store cannot be read.
     */
    public static int loadLevel() {
        try {
            RecordStore rsLevel = RecordStore.openRecordStore("level", true);
            int level = rsLevel.getRecord(1)[0];
            rsLevel.closeRecordStore();
            return level;
        } catch (Exception e) {
            return 1;
        }
    }
}
