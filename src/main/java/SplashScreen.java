/*
 * Shows three intro images one after another, each centred on white. playIntro loads an image into
 * splashImage, forces an immediate paint, then sleeps, so it blocks the calling thread for about
 * seven seconds plus loading time. An image that fails to load leaves splashImage null, and paint
 * then draws only the white background.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas {
	
    private MIDlet midlet;

    private int introDelay = 2000;
    private int shortDelay = 1000;
    private int logoDelay = 3000;

    private Image splashImage;

    /**
     * Cached once in the constructor; paint relies on these values rather than calling getWidth
     * and getHeight again.
     */
    private int screenWidth, screenHeight;

    public SplashScreen(MIDlet midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
    }
    
    public void playIntro() {
        System.gc();
        try {
            splashImage = Image.createImage("/ims/intro/SwissR.png");
        } catch (Exception e) {
            System.out.println(e);
        }
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(introDelay);
        } catch (Exception e) {
        }
        // Dropping the reference before the next load lets the old image be collected by
        // System.gc.
        splashImage = null;
        System.gc();
        try {
            splashImage = Image.createImage("/ims/intro/funktion.png");
        } catch (Exception e) {
            System.out.println(e);
        }
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(introDelay);
        } catch (Exception e) {
        }
        splashImage = null;
        try {
            splashImage = Image.createImage("/ims/intro/logo.png");
        } catch (Exception e) {
        }
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(logoDelay);
        } catch (Exception e) {
        }
        splashImage = null;
        System.gc();
    }

    /**
     * Paint the current splash image (if any), centered on a white background.
     */
    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Reading the field into a local keeps the null check and the draw on the same image even
        // if playIntro clears the field in between.
        Image img = splashImage;
        if (img != null) {
            g.translate(screenWidth >> 1, screenHeight >> 1);
            g.drawImage(img, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

}
