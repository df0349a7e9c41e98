/*
 * Runs the game as a phone application and holds the shared images and drawing helpers for the
 * screens outside play. The constructor loads the digit and level images and builds the splash
 * screen, the main canvas and a worker thread. startApp starts that thread when no GameCanvas
 * exists; otherwise it shows that canvas's pause menu. The thread runs the intro and then
 * MainCanvas.runLoop in turn. The static draw methods paint the level intro, game-over and win
 * screens onto a given Graphics, and loadGameOver or loadWin must run before the matching draw.
 * cosine and negativeSine give integer trigonometry scaled by 255.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Clip extends MIDlet implements Runnable {
  public SplashScreen splash;
  public MainCanvas flow;
  public Thread gameThread;
  /**
   * display and instance are static so GameCanvas can reach them, and both are set in the
   * constructor.
   */
  public static Display display;
  public static Clip instance;

  public static Image numbersImage;
  public static Image levelImage;
  public static Image gameOverImage;
  public static Image winImage = null;
  /**
   * Set by loadWin. winHalfWidth is half the win image's width, which drawWin uses as the width of
   * one of the two frames laid side by side.
   */
  public static int winHeight;
  public static int winHalfWidth;
  public static Image youWinImage = null;


  public static String debugText = null;
  public static Component music;
  public static Component sfx;

  public Clip() {
    display = Display.getDisplay(this);
    splash = new SplashScreen(this);
    flow = new MainCanvas();
    instance = this;
    try {
      numbersImage = Image.createImage("/ims/numbers.png");
      levelImage = Image.createImage("/ims/level.png");
    } catch (Exception ex) {
    }
    gameThread = new Thread(this);
  }

  public void startApp() {
    if (GameCanvas.instance != null) {
      // resuming: show the pause menu
      display.setCurrent(GameCanvas.instance.menu);
      return;
    }
    // The worker thread, not the caller of startApp, then runs run, so the intro and the game loop
    // execute there.
    gameThread.start();
  }

  /**
   * Creates the music Component and then calls showIntro and startGame in that order.
   */
  public void run() {
    music = new Component("/audio/ferro.mid");
    showIntro();
    startGame();
  }

  public static void drawDebug(Graphics g) {
    if (debugText == null) debugText = "";
    if (debugText.length() == 0) {
      return;
    }
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setColor(0xff0000);
    g.setClip(0, 0, 200, 200);
    g.drawString(debugText, 0, 0, Graphics.TOP | Graphics.LEFT);
    int n = debugText.length();
    if (n < 30) {
      return;
    }
    g.drawString(debugText.substring(n - 30, n), 0, 15, Graphics.TOP | Graphics.LEFT);
  }

  //-------------------------------------------------------
  // INTRO
  //-------------------------------------------------------

  public void showIntro() {
    display.setCurrent(splash);
    splash.playIntro();
  }

  //-------------------------------------------------------
  // GAME STARTS
  //-------------------------------------------------------
  public void startGame() {
    flow.runLoop();
  }


  public void pauseApp() {
    if (GameCanvas.instance != null) GameCanvas.instance.pauseGame();
  }

  public void destroyApp(boolean p) {
    flow.running = false;
    if (music != null) music.update();
    if (sfx != null) sfx.update();
    notifyDestroyed();
  }

  /**
   * Draws number right-aligned so that its last digit ends at left, stepping 8 px leftwards, with
   * at most 5 digits. Clipping to one 8-px cell and shifting numbersImage left by 8·n shows digit
   * n. For 42 with left 32, digit 2 is clipped to x 24..31 with the image at 8, then digit 4 to x
   * 16..23 with the image at -16. Zero draws a single 0.
   */
  public static void drawNumber(Graphics g, int number, int left) {
    int x = left - 8;
    for (int i = 0; i < 5; i++) {
      int n = number % 10;
      g.setClip(x, 0, 8, 11);
      g.drawImage(numbersImage, x - 8 * n, 0, Graphics.TOP | Graphics.LEFT);
      number /= 10;
      x -= 8;
      if (number == 0) {
        break;
      }
    }
  }

  //-------------------------------------------------------
  // INTERMISSION
  //-------------------------------------------------------

  public static void drawIntro(Graphics g, int level) {
    g.setColor(MainCanvas.backgroundColor);
    g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    // The translations add up to half the canvas size, so the caller's origin ends at the screen
    // centre. The label and number sit 16 px above it, with the number ending 32 px right of
    // centre.
    g.translate(GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1);
    g.translate(0, -16);
    g.drawImage(levelImage, -32, 0, Graphics.TOP | Graphics.LEFT);
    drawNumber(g, level, 32);
    g.translate(0, 16);
    // Limits the text and icon below to a 128-px square around the centre.
    g.setClip(-64, -64, 128, 128);
    g.setColor(MainCanvas.highlightColor);
    g.setFont(MainCanvas.font);
    g.drawString("", 0, 36 - MainCanvas.lineHeight, Graphics.HCENTER | Graphics.BASELINE);
    g.drawString("Collect all tins!", 0, 36, Graphics.HCENTER | Graphics.BASELINE);
    g.drawImage(StatusBar.statusGadgetImage, 0, 48, Graphics.HCENTER | Graphics.VCENTER);
  }

  //-------------------------------------------------------
  // GAMEOVER
  //-------------------------------------------------------

  public static void loadGameOver() {
    try {
      if (gameOverImage == null) {
        gameOverImage = Image.createImage("/ims/gameover.png");
      }
    } catch (Exception ex) {
      System.out.println("troubles loading gameover not found");
    }
    System.out.println("gameover read");
  }


  public static void drawGameOver(Graphics g, int score) {
    g.setColor(MainCanvas.backgroundColor);
    g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    g.translate(GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1);
    g.drawImage(gameOverImage, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    // Half the image height reaches its bottom edge, so the score sits 16 px above that edge and
    // ends 56 px right of centre.
    g.translate(0, (gameOverImage.getHeight() >> 1) - 16);
    drawNumber(g, score, 56);
  }

  //-------------------------------------------------------
  // GAME WIN
  //-------------------------------------------------------

  public static void loadWin() {
    try {
      if (winImage == null) {
        winImage = Image.createImage("/ims/win.png");
        winHeight = winImage.getHeight();
        winHalfWidth = winImage.getWidth() >> 1;
        youWinImage = Image.createImage("/ims/youwin.png");
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Counts drawWin calls and drives both the two-frame animation and the heart curves.
   */
  private static int frame = 0;
  /**
   * One heart per entry, each with its own phase offset in degrees, so all six hearts share one
   * curve at different points.
   */
  public static final int[] positions = {0, 50, 120, 185, 235, 303};
  public static final byte[] amplitudesX = {19, 1, 1};
  public static final int[] phasesX = {0, 0, 10};
  public static final byte[] amplitudesY = {19, 1, 2};
  public static final int[] phasesY = {88, 0, 60};

  public static void drawWin(Graphics g, int score) {
    g.setColor(MainCanvas.backgroundColor);
    g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    g.translate(GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - 10);

    if (winImage != null) {
      g.setClip(-winHalfWidth >> 1, -winHeight >> 1, winHalfWidth, winHeight);
      // (frame >> 3) % 2 switches halves every 8 calls. Frames 0 to 7 show the left half and
      // frames 8 to 15 the right half.
      g.drawImage(winImage, -(winHalfWidth >> 1) - ((frame >> 3) % 2) * winHalfWidth, -winHeight >> 1, Graphics.TOP | Graphics.LEFT);
      g.setClip(-GameCanvas.canvasWidth >> 1, -GameCanvas.canvasHeight >> 1, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
      // The caption and score go 50 px below centre. The translation is then undone so the hearts
      // circle the same centre.
      g.translate(0, 50);
      g.drawImage(youWinImage, -50, 0, Graphics.TOP | Graphics.LEFT);
      drawNumber(g, score, 56);
      g.translate(0, -50);
    }

    int x, y;

    // hearts moving along curves built from summed sines
    g.setClip(-GameCanvas.canvasWidth >> 1, -GameCanvas.canvasHeight >> 1, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    int max = positions.length;
    for (int j = 0; j < max; j++) {
      x = 0;
      y = 0;
      for (int i = 0; i < amplitudesX.length; i++) {
        // Phase is in degrees and grows 2 per call, with harmonics 1, 3 and 5. The largest sine
        // value is 255, so x peaks at 19*255+255+255 = 5355, and >> 7 gives about 41 px from
        // centre.
        x += amplitudesX[i] * negativeSine((2 * i + 1) * (2 * frame + positions[j]) + phasesX[i]);
        // The y sum uses amplitudes 19, 1 and 2 and peaks at 22·255 = 5610, so >> 7 gives about 43
        // px.
        y += amplitudesY[i] * negativeSine((2 * i + 1) * (2 * frame + positions[j]) + phasesY[i]);
      }
      g.drawImage(Heart.heartImage, x >> 7, y >> 7, Graphics.HCENTER | Graphics.VCENTER);
    }
    // Shifting phasesY slowly changes the vertical curve. The arrays are static, so the drift
    // carries over to later win screens.
    for (int i = 1; i < amplitudesX.length; i++) {
      phasesY[i]++;
    }
    frame++;
  }
  //-------------------------------------------------------
  // MATH HELPERS
  //-------------------------------------------------------

  public static final int[] sineTable = {
          0, 4, 8, 13, 17, 22, 26, 31,
          35, 40, 44, 48, 53, 57, 61, 66,
          70, 74, 79, 83, 87, 91, 95, 100,
          104, 108, 112, 116, 120, 124, 127, 131,
          135, 139, 143, 146, 150, 154, 157, 161,
          164, 167, 171, 174, 177, 181, 184, 187,
          190, 193, 196, 198, 201, 204, 207, 209,
          212, 214, 217, 219, 221, 223, 226, 228,
          230, 232, 233, 235, 237, 238, 240, 242,
          243, 244, 246, 247, 248, 249, 250, 251,
          252, 252, 253, 254, 254, 255, 255, 255,
          255, 255, 255};

  /**
   * Entry i of sineTable is 255·sin(i°) for i 0..90. The folding here yields 255·cos(degrees):
   * cosine(0) = 255, cosine(90) = 0, cosine(180) = -255. Inputs below -360 leave a negative
   * remainder and an index outside the table.
   */
  public static int cosine(int degrees) {
    // Worked trace for cosine(30): t becomes 30 and then 150, i is 60, and because 150 > 90 the
    // result is sineTable[60], which is 255·sin 60°. For cosine(120), t becomes 60, i is 30, and
    // the result is -sineTable[30].
    int t = (degrees + 360) % 360;
    t = Math.abs(t - 180);
    int i = Math.abs(t - 90);
    if (t > 90) {
      return sineTable[i];
    } else {
      return -sineTable[i];
    }
  }

  /**
   * Equals -255·sin(degrees): negativeSine(0) = 0, negativeSine(90) = -255. Inputs must be at least
   * -450.
   */
  public static int negativeSine(int degrees) {
    return cosine(degrees + 90);
  }

}
