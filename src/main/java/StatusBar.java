import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bottom HUD row showing the level number, lives and tins left. The caller translates to the
 * bar's top left before render.
 */
public class StatusBar {


  private static Image heartImage;
  public static Image statusGadgetImage;
  public static Image clockImage;

  static {
    // Loaded once for all instances. A failure is logged and leaves the images null.
    try {
      heartImage = Image.createImage("/ims/heart.png");
      statusGadgetImage = Image.createImage("/ims/sgadget.png");
      clockImage = Image.createImage("/ims/clock.png");
    } catch (Exception ex) {
          System.out.println("status images not found");
          System.out.println(ex);
    }
  }

  private int screenWidth;
  private int screenHeight;
  private Graphics graphics;
  private int hearts;
  private int tins;
  private int tinsLeft;
  private int levelNumber;
  private int tinsLeftX;
  private int rowY;
  private int heartsX;
  private int levelNumberX;

  /**
   * Reads the canvas size, so GameCanvas must set it first. tinsLeftX = 63+12+16+2 = 93.
   */
  public StatusBar() {
    screenWidth = GameCanvas.canvasWidth;
    screenHeight = GameCanvas.canvasHeight;
    levelNumberX = screenWidth - 5;
    heartsX = 0;
    rowY = 63;
    tinsLeftX = rowY + 12 + 16+2;
  }

  public void setHearts(int numberHearts) {
    hearts = numberHearts;
  }

  public void setTins(int numberTins) {
    tins=numberTins;
  }

  public void setLevelNumber(int number) {
    levelNumber = number;
  }

  public void setTinsLeft(int numberTins) {
    tinsLeft = numberTins;
  }


  /**
   * Draws the level number, right-aligned 5 px from the screen edge.
   */
  private void drawLevelNumber() {
    drawNumber(levelNumber, levelNumberX);
  }

  private void drawTinsLeft() {
    drawNumber(tinsLeft, tinsLeftX);
    // The icon sits just right of the digits, which end at tinsLeftX.
    graphics.setClip(tinsLeftX, 0, 12, 12);
    graphics.drawImage(statusGadgetImage, tinsLeftX , 0, Graphics.TOP | Graphics.LEFT);
  }

  private void drawHearts() {
    int x = heartsX;
    // One 12-px icon per life, left to right. Zero lives draws nothing.
    for (int i = 0; i < hearts; i++) {
      graphics.setClip(x, 0, 12, 12);
      graphics.drawImage(heartImage, x, 0, Graphics.TOP | Graphics.LEFT);
      x += 12;
    }
  }

  private void drawNumber(int number, int left) {
    int x = left - 8;
    for (int i = 0; i < 5; i++) {
      int n = number % 10;
      graphics.setClip(x, 0, 8, 11);
      graphics.drawImage(Clip.numbersImage, x - 8 * n, 0, Graphics.TOP | Graphics.LEFT);
      number /= 10;
      x -= 8;
      if (number == 0) {
        break;
      }
    }
  }

  public void render(Graphics g) {
    // The helpers draw through this field, so it must be set before they run.
    graphics = g;
    drawLevelNumber();
    drawHearts();
    drawTinsLeft();
  }


}
