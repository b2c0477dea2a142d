/*
 * Loads glyph sheets and a keyed text table, then draws text by clipping to a strip one glyph tall
 * and sliding the chosen sheet vertically until the wanted glyph row shows through. loadFrames
 * parses the sheet list, loads every sheet, selects sheet 0 and then calls loadText, so setFrame,
 * findText and the draw methods work only after it has run. All state is static and shared:
 * setFrame copies one sheet's metrics into the current-sheet fields that every draw method and
 * findText read. Text fetched under one sheet therefore carries that sheet's offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public static int frameCount;
    public static int textCount;
    public static byte[][] textKeys;
    public static byte[][] textValues;
    public static Image[] frames;
    public static int[][] frameMetrics;
    public static int currentFrame = -1;
    public static Image frameImage;
    public static int frameWidth;
    public static int lineHeight;
    public static int frameHeight;
    public static int baseOffset;

    // a.f holds one "offset,rows" line per glyph sheet f<n>.png
    public static void loadFrames() {
        byte[] frameData = ResourceLoader.readResource("a.f");
        // Counts lines as each CR byte (13) plus one for byte 0, starting three bytes from the end
        // so that a trailing CR LF adds no empty entry.
        int idx = frameData.length - 2;
        int last = frameData.length - 1;
        int curStart = 0;
        int curIdx = 0;
        while (--idx >= 0) {
            if ((frameData[idx] == 13) || (idx == 0))
                frameCount += 1;
        }
        frames = new Image[frameCount];
        // Per sheet: [0] image width, [1] glyph height (image height / rows), [2] offset
        // subtracted from character codes, [3] row count.
        frameMetrics = new int[frameCount][4];
        int i = 0;
        // At each comma (44), the digits since curStart are the offset and the digits up to the
        // next CR are the row count; for "32,64\r\n" the comma at 2 gives 32 and bytes 3..4 give
        // 64.
        while (true) {
            i++;
            if (frameData[i] == 44) {
                frameMetrics[curIdx][2] = Integer.parseInt(
                        new String(frameData, curStart, i - curStart));
                int frameStart = ++i;
                while ((++i <= last) && (frameData[i] != 13)) ;

                frameMetrics[(curIdx++)][3] = Integer.parseInt(
                        new String(frameData, frameStart, i - frameStart));

                // Skips the LF after the CR so curStart lands on the next line's first byte; once
                // i reaches the last byte every line has been parsed.
                i++;
                curStart = i + 1;
                if (i >= last) {
                    int frameIdx = frameCount;
                    while (--frameIdx >= 0) {
                        frames[frameIdx] = ResourceLoader.loadImage("f" + frameIdx + ".png");
                        frameMetrics[frameIdx][0] =
                                frames[frameIdx].getWidth();
                        // Glyphs are stacked vertically, so a sheet 640 pixels high with 64 rows
                        // gives 10-pixel glyphs.
                        frameMetrics[frameIdx][1] =
                                frames[frameIdx].getHeight() / frameMetrics[frameIdx][3];
                    }

                    setFrame(0);
                    loadText();
                    return;
                }
            }
        }
    }

    /**
     * Builds parallel key and value arrays from a.txt, one "key value" line each, ending in CR LF;
     * a line with no space gets a single space (32) as its value.
     */
    private static void loadText() {
        System.gc();
        int entry = 0;
        int lineLength = 0;
        int maxLength = 0;

        byte[] data = ResourceLoader.readResource("a.txt");
        byte temp = 0;

        // First pass counts lines as loadFrames does and tracks the longest run between CRs, which
        // sizes the one scratch buffer reused for every key and value.
        for (int i = data.length - 2; --i >= 0; ) {
            if ((data[i] == 13) || (i == 0)) {
                textCount += 1;
                if (maxLength < lineLength) maxLength = lineLength;

                lineLength = 0;
            } else {
                lineLength++;
            }
        }
        byte[] buffer = new byte[maxLength + 1];
        textKeys = new byte[textCount][];
        textValues = new byte[textCount][];
        int i = 0;
        int last = data.length - 1;
        do {
            lineLength = 0;
            int valueLength = 0;
            while ((i <= last) && ((temp = data[(i++)]) != 32) && (temp != 13))
                buffer[(lineLength++)] = temp;
            // Stops when the key scan ran past the end, so a trailing CR LF adds no entry.
            if (i > last) break;
            textKeys[entry] = new byte[lineLength];
            System.arraycopy(buffer, 0, textKeys[entry], 0, lineLength);
            valueLength = lineLength = 0;
            if (temp == 13) {
                // Skips the LF that follows the CR.
                i++;
                textValues[entry] = new byte[1];
                textValues[entry][0] = 32;
            } else {
                while ((i <= last) && ((temp = data[(i++)]) != 13)) {
                    buffer[(valueLength++)] = temp;
                }
                i++;
                textValues[entry] = new byte[valueLength];
                System.arraycopy(buffer, lineLength, textValues[entry], 0, valueLength);
            }
            entry++;
        }
        while (true);
    }

    // Returns the value stored for the key, reversed and shifted by the current glyph offset
    public static byte[] findText(String key) {
        try {
            byte[] keyBytes = key.getBytes();
            int keyLen = keyBytes.length;
            int idx = textCount;
            int len;
            // Searches from the last entry down, so with duplicate keys the later line wins;
            // returns null when nothing matches or the table isn't loaded (the exception is
            // swallowed). Value "AB" with offset 32 yields {'B'-32, 'A'-32} = {34, 33}.
            while (--idx >= 0)
                if ((len = textKeys[idx].length) == keyLen) {
                    while ((--len >= 0) && (textKeys[idx][len] == keyBytes[len])) ;
                    if (len < 0) {
                        len = textValues[idx].length;
                        int last = len - 1;
                        byte[] ret = new byte[len];
                        while (--len >= 0)
                            ret[len] = (byte) (textValues[idx][(last - len)] - baseOffset);
                        return ret;
                    }
                }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Splits a findText value on '/' (47, shifted by the offset like the text). Because the value
     * is reversed, lines[n-1] holds the first source line and lines[0] the last, each still
     * reversed, which is the order drawLines expects: "ab/cd" gives data "dc/ba", lines[1] = "ba",
     * lines[0] = "dc".
     */
    public static byte[][] splitLines(String key) {
        byte[] data = findText(key);
        int i = data.length;
        int n = 1;
        int l = 0;
        while (--i >= 0) {
            if (data[i] == 47 - baseOffset) {
                n++;
            }
        }
        byte[][] lines = new byte[n][];
        i = data.length;
        while (--i >= 0)
            if (data[i] == 47 - baseOffset) {
                n--;
                lines[n] = new byte[l];
                System.arraycopy(data, i + 1, lines[n], 0, l);
                l = 0;
            } else {
                l++;
            }
        lines[0] = new byte[l];
        System.arraycopy(data, 0, lines[0], 0, l);
        return lines;
    }

    /**
     * Does nothing when f is already current; lineHeight adds 2 pixels of spacing between lines.
     */
    public static void setFrame(int f) {
        if (f == currentFrame) return;
        currentFrame = f;
        frameImage = frames[f];
        frameWidth = frameMetrics[f][0];
        frameHeight = frameMetrics[f][1];
        lineHeight = (frameHeight + 2);
        baseOffset = frameMetrics[f][2];
    }

    public static void drawBufferCentered(StringBuffer text, int x, int y, Graphics g) {
        // The clip is one glyph row across the 176-pixel width, and drawing the sheet at y -
        // index*frameHeight puts glyph (char - baseOffset) exactly in it.
        g.setClip(0, y, 176, frameHeight);
        int i = text.length();
        // Starts at the right and walks left: the last of 4 chars of width 6 starts at x+6.
        x += (i * frameWidth >> 1) - frameWidth;
        while (--i >= 0) {
            g.drawImage(frameImage, x, y - (text.charAt(i) - baseOffset) * frameHeight, 0);
            x -= frameWidth;
        }
    }

    public static void drawBytesCentered(byte[] text, int x, int y, Graphics g) {
        g.setClip(0, y, 176, frameHeight);
        int i = text.length;
        // text holds reversed glyph indexes as findText returns them; 5 of width 8 start at x-20.
        x -= (i * frameWidth >> 1);
        while (--i >= 0) {
            g.drawImage(frameImage, x, y - text[i] * frameHeight, 0);
            x += frameWidth;
        }
    }

    /**
     * Draws lines top-down starting from text[length-1], each centred on x and read right to left,
     * which undoes splitLines' double reversal.
     */
    public static void drawLines(byte[][] text, int x, int y, Graphics g) {
        int i = text.length;
        while (--i >= 0) {
            g.setClip(0, y, 176, frameHeight);
            int j = text[i].length;
            int x1 = x - (j * frameWidth >> 1);
            while (--j >= 0) {
                g.drawImage(frameImage, x1, y - text[i][j] * frameHeight, 0);
                x1 += frameWidth;
            }
            y += lineHeight;
        }
    }

    /**
     * Left-aligned; returns the x just past the last glyph so callers can keep drawing after it.
     */
    public static int drawBufferAt(StringBuffer text, int x, int y, Graphics g) {
        g.setClip(0, y, 176, frameHeight);
        int i = 0;
        for (int j = text.length(); i < j; ) {
            g.drawImage(frameImage, x, y - (text.charAt(i++) - baseOffset) * frameHeight, 0);
            x += frameWidth;
        }
        return x;
    }

    /**
     * Same as drawBufferAt, for a String.
     */
    public static int drawStringAt(String text, int x, int y, Graphics g) {
        g.setClip(0, y, 176, frameHeight);
        int i = 0;
        for (int j = text.length(); i < j; ) {
            g.drawImage(frameImage, x, y - (text.charAt(i++) - baseOffset) * frameHeight, 0);
            x += frameWidth;
        }
        return x;
    }
}
