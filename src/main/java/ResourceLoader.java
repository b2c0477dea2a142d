/*
 * Loads images and raw bytes from the application's resources and draws a timed logo splash.
 * markStartTime must be called before drawSplash, which measures elapsed time from that mark.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    
    public static long startTime;
    /**
     * drawSplash sets this to 1 during the first 3000 ms and to 0 after that.
     */
    public static int splashState;
    
    public static void markStartTime() {
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Clears the 176x208 screen to white and centres /logo.png on it; if loading fails, only the
     * white screen remains.
     */
    private static void drawLogo(Graphics g) {
        try {
            g.setClip(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 208);
            
            Image logo = Image.createImage("/logo.png");
            int x = (176 - logo.getWidth()) / 2;
            int y = (208 - logo.getHeight()) / 2;
            g.drawImage(logo, x, y, 0);
        } catch (Exception e) {
            return;
        }
    }
    
    public static void drawSplash(Graphics g) {
        drawLogo(g);
        long elapsed = System.currentTimeMillis() - startTime;
        
        if (elapsed > 3000) { // 3 seconds
            splashState = 0;
        } else {
            splashState = 1;
        }
    }
    
    /**
     * Names are taken relative to the resource root; returns null on failure.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Reads the whole resource one byte at a time. Returns null on any failure, including a
     * missing resource, whose null stream throws on the first read.
     */
    public static byte[] readResource(String name) {
        try {
            System.gc();
            InputStream is = MainMidlet.instance.getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                baos.write(b);
            }
            byte[] data = baos.toByteArray();
            is.close();
            baos.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
