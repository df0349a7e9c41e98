/*
 * Moves the player's character across a tile grid in steps of 16 px. move asks the Level whether a
 * step is allowed, records the new tile and turns idle off. update then slides the pixel position
 * 4 px per call toward that tile's centre. On arrival it moves the level marker and turns a
 * pending exit into levelDone. render picks one frame from the current sprite strip. squash,
 * reachExit, collectDiamond and loseLife change the flags, score and lives that GameCanvas reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Ferro {
  public int tileX,tileY,prevTileX,prevTileY,pixelX,pixelY;
  private Level level;
  private Image walkImage,upDownImage,squashedImage,currentImage;
  private int spriteHeight,spriteWidth;
  private int frameIndex = 0;
  public EffectTrack fallEffect;
  public final int tileSize = 20;
  private int animFrame = 0; // 0..3
  private int tileSizePx;
  private int halfTile;
  private int stepSize;
  public boolean dead = false;
  public boolean idle = true;
  public boolean exiting = false;
  public boolean squashing = false;
  public boolean reachedTarget = false;
  public boolean levelDone = false;
  public StatusBar statusBar;
  /**
   * Score and lives carry across levels because enterLevel resets neither of them.
   */
  public int score;
  private int lives;
  private int lastMove;

  public Ferro() {
    try {
      walkImage = Image.createImage("/ims/ferroanim.png");
      upDownImage = Image.createImage("/ims/ferroupdown.png");
      squashedImage = Image.createImage("/ims/ferrosquashed.png");
    } catch (Exception ex) {
      System.out.println(ex);
    }
    tileSizePx = 16;
    // A tile takes 16 / 4 = 4 update calls. The step must divide the tile size so the position
    // lands exactly on the target.
    stepSize = 4;
    halfTile = tileSizePx / 2;
    currentImage = walkImage;
    spriteWidth = 35;
    spriteHeight = 16;
    fallEffect = new EffectTrack("fall");
    score = 0;
    lives = 3;
    // Reads GameCanvas.instance.statusBar, so the canvas must be registered and its status bar
    // built before this object. GameCanvas's constructor keeps that order.
    statusBar = GameCanvas.instance.statusBar;
    statusBar.setTins(score);
    statusBar.setHearts(lives);

  }

  /**
   * Puts the pixel position on the tile centre, so update finds no distance left. Also clears
   * dead.
   */
  public void placeAt(int x, int y) {
    tileX = x;
    tileY = y;
    pixelX = x*tileSizePx + halfTile;
    pixelY = y*tileSizePx + halfTile;
    dead = false;
  }

  public void enterLevel(Level lvl) {
    levelDone=false;
    reachedTarget=false;
    level = lvl;
    lvl.attachListener(this);
    exiting= false;
    squashing = false;
    currentImage = walkImage;
    spriteHeight = 16;
    spriteWidth = 35;
  }

  public void update() {
    if (dead) return;
    // A tile's centre is its index times 16 plus 8; tile 3 gives 56.
    int targetX = tileX*tileSizePx + halfTile;
    int targetY = tileY*tileSizePx + halfTile;
    int dx = pixelX - targetX;
    int dy = pixelY - targetY;
    // Each call moves along one axis only, x before y, and returns early. Arrival is handled only
    // once both distances are zero.
    if (dx < 0) { pixelX += stepSize; return; }
    if (dx > 0) { pixelX -= stepSize; return; }
    if (dy < 0) { pixelY += stepSize; return; }
    if (dy > 0) { pixelY -= stepSize; return; }
    // On arrival after a move, the level marker follows from the previous tile, and a pending
    // reachedTarget becomes levelDone.
    if (!idle) {
      level.moveMarker(prevTileX, prevTileY, tileX, tileY);
      idle = true;
      if (reachedTarget) levelDone = true;
    }
  }

  /**
   * The strips hold frames spriteWidth wide, and shifting by frame·spriteWidth under the clip
   * shows one of them. While moving, animFrame 0, 1, 2, 3 gives frameIndex, frameIndex, +1, +1, so
   * the frame flips every 2 renders.
   */
  public void render(Graphics g) {
    int x = pixelX - (spriteWidth >> 1);
    int y = pixelY - (spriteHeight >> 1);

    if (idle) {
      g.setClip(x,y,spriteWidth,spriteHeight);
      g.drawImage(currentImage, x - (frameIndex) * spriteWidth, y, Graphics.TOP | Graphics.LEFT);
    }
    else {
      g.setClip(x,y,spriteWidth,spriteHeight);
      g.drawImage(currentImage, x - (frameIndex + (animFrame >> 1)) * spriteWidth, y, Graphics.TOP | Graphics.LEFT);
      animFrame += 1;
      animFrame %= 4;
    }
  }

  /**
   * Facing and sprite change even when tryMove refuses the step. An action matching no case, such
   * as 0 for no key, returns with nothing changed. On success, the old tile is kept for update's
   * moveMarker, and idle stays false until arrival.
   */
  public void move(int direction) {
    if (dead) return;
    int nx = tileX;
    int ny = tileY;

    switch (direction) {
      case Canvas.UP:
        ny = tileY-1;
        currentImage = upDownImage;
        spriteHeight = 32;
        spriteWidth = 16;
        frameIndex = 0;
        break;
      case Canvas.DOWN:
        ny = tileY+1;
        currentImage = upDownImage;
        spriteHeight = 32;
        spriteWidth = 16;
        frameIndex = 2;
        break;
      case Canvas.LEFT:
        nx = tileX-1;
        currentImage = walkImage;
        spriteHeight = 16;
        spriteWidth = 35;
        frameIndex = 2;
        break;
      case Canvas.RIGHT:
        nx = tileX+1;
        currentImage = walkImage;
        spriteHeight = 16;
        spriteWidth = 35;
        frameIndex = 0;
        break;
      default:
        return;
    }
    if (level.tryMove(tileX, tileY, nx, ny)) {
      prevTileX = tileX;
      prevTileY = tileY;
    tileX = nx;
    tileY = ny;
    lastMove = direction;
    idle = false;
    }
  }

  public void collectDiamond() {
    System.out.println("got Diamond!!");
    new Heart(pixelX, pixelY);
    // 20 points per pickup.
    score+=20;
  }

  public void squash() {
    // Ignored once exiting. Setting dead stops update and move.
    if (exiting) return;
    dead = true;
    squashing = true;
    idle = true;
    currentImage = squashedImage;
    spriteWidth = 35;
    spriteHeight = 20;
    frameIndex = 0;
  }

  /**
   * Returns false when the last life is gone, and in that case leaves the status bar untouched.
   * checkLose then calls gameOver instead of restarting the level.
   */
  public boolean loseLife() {
    lives--;
    if (lives == 0) return false;
    statusBar.setHearts(lives);
    return true;
  }

  public void reachExit() {
    exiting = true;
    // After the current step, update sets levelDone, which gameLoop treats as a finished level.
    reachedTarget = true;
  }

}
