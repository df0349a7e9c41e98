/*
 * Shows floating heart sprites that rise one pixel per draw while bobbing sideways, and removes
 * each one once y passes above the top edge. Creating a Heart plays the collect sound and adds it
 * to the shared static list. drawAllHearts then draws and advances every listed heart. All hearts
 * share one image, sound and list, which the static initializer sets up once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Heart {
    public int x;
    public int y;
    public boolean frozen = false;
    public boolean flashPhase = false;
    /**
     * Twelve (dx, dy) steps that sway from 0 out to +5, back through 0 to -5 and back again,
     * lifting slightly at the extremes. frameIndex walks them in a cycle.
     */
    private static final int[][] bobOffsets = {
        { 0, 0 }, { 2, 0 }, { 4, -1 }, { 5, -2 }, { 4, -1 }, { 2, 0 }, { 0, 0 },
        { -2, 0 }, { -4, -1 }, { -5, -2 }, { -4, -1 }, { -2, 0 }
    };
    private int frameIndex;
    public static Image heartImage;
    public static int heartHeight;
    public static EffectTrack collectSound;
    public static Vector activeHearts;
    static {
        try {
            heartImage = Image.createImage("/ims/hearts.png");
            heartHeight = heartImage.getHeight();
            collectSound = new EffectTrack("collect");
        } catch (Exception ex) {
            System.out.println("hearts not found");
        }
        activeHearts = new Vector();
    }
    public Heart(int x, int y) {
        this.x = x;
        this.y = y;
        collectSound.tick();
        addHeart(this);
    }
    public void drawAndAdvance(Graphics g) {
        // A frozen heart with flashPhase set holds still for one call and clears the flag.
        // Otherwise y drops by one, which moves the heart up the screen.
        if (frozen) {
            if (flashPhase) {
                flashPhase = !flashPhase;
            } else {
                --y;
            }
        } else {
            --y;
        }
        // Once y reaches -heartHeight, the heart leaves the shared list and is no longer drawn.
        if (y > -heartHeight) {
            int drawX = x + bobOffsets[frameIndex][0];
            int drawY = y + bobOffsets[frameIndex][1];
            g.drawImage(heartImage, drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
            frameIndex = (frameIndex + 1) % bobOffsets.length;
        } else {
            removeHeart(this);
        }
    }
    public static void addHeart(Heart heart) {
        activeHearts.addElement(heart);
    }
    public static void removeHeart(Heart heart) {
        activeHearts.removeElement(heart);
    }
    public static void clearHearts() {
        activeHearts.removeAllElements();
    }
    public static void drawAllHearts(Graphics g) {
        for (int i = 0; i < activeHearts.size(); ++i) {
            Heart heart = (Heart)activeHearts.elementAt(i);
            heart.drawAndAdvance(g);
            // A heart that removed itself moved the next one into slot i, which is drawn next.
            if (!activeHearts.contains(heart)) --i;
        }
    }
}
