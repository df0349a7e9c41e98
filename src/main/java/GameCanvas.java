/*
 * Runs one game session as a state machine on the thread that calls runLoop. runLoop shows the
 * first level and then loops in gameLoop every 15 ms until running is cleared, and finally returns
 * the score. In state 1 it waits for a key before play starts. State 0 is play, and a finished
 * level moves to state 2, where the level is tallied before the next one starts. States 3 and 4
 * stay on screen until FIRE. keyPressed runs on the event thread and shares state, keyAction and
 * level with the loop, so checkLose, gameOver and the play pass all lock this canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    /**
     * Set by runLoop and cleared by keyPressed on another thread, so gameLoop must see the change.
     */
    volatile boolean running = false;
    public static GameCanvas instance;

    public static int canvasWidth;
    public static int canvasHeight;
    public int tileCountX;
    public int tileCountY;
    public int marginX;
    public int marginY;
    public int marginXRight;
    public int marginYBottom;

    private int viewX = 0;
    private int viewY = 0;
    private int offsetX = 0;
    private int offsetY = 0;

    protected Level level;
    protected Ferro ferro;

    public int levelNumber = 1;
    public int waitTimer;
    public int pauseTimer;
    public PauseMenu menu;
    public int state;  // 0=PLAY, 1=INSTRUCTIONS, 2=TALLYSCORE, 3=GAMEOVER, 4=WIN
    private int scrollSpeed;
    public StatusBar statusBar;
    public static int hudX, hudY;
    protected int keyAction;


    /**
     * Canvas size and instance are set before StatusBar and Ferro are built because both read
     * them. For width 176, tileCountX = 177 / 16 = 11, marginX = 33 / 8 = 4 and marginXRight = 7,
     * so the view scrolls when Ferro is in the first 4 or last 4 visible columns.
     */
    public GameCanvas(int startLevel) {
        levelNumber = startLevel;
        instance = this;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        tileCountX = (canvasWidth + 1) / 16;
        tileCountY = (canvasHeight + 1) / 16;
        marginX = 3 * tileCountX / 8;
        marginY = 3 * tileCountY / 8;
        marginXRight = tileCountX - marginX;
        marginYBottom = tileCountY - marginY;
        scrollSpeed=4;
        statusBar = new StatusBar();
        hudX = 0;
        hudY = canvasHeight - 12;
        menu = new PauseMenu(this);
        ferro = new Ferro();
    }

    public void release() {
        level = null;
        instance = null;
    }

    /**
     * Blocks until running is false.
     */
    public int runLoop() {
        running = true;
        startLevel();
        gameLoop();
        return ferro.score;
    }

    /**
     * The intro is painted at once, before the new Level is built. The old level is disposed
     * first.
     */
    private void startLevel() {
        if (level != null) {
            level.dispose();
            level = null;
        }
        state = 1;
        waitTimer = 30;
        repaint();
        serviceRepaints();
        level = new Level(levelNumber);
        ferro.enterLevel(level);

    }

    /**
     * Setting ferro.dead stops moves during the change. Past level 16, this shows the win screen
     * instead of building another level.
     */
    private void nextLevel() {
        ferro.dead = true;
        levelNumber++;
        if (levelNumber > 16) {
            Clip.loadWin();
            state = 4;
            Clip.sfx.reset();
        } else
            startLevel();
    }

    /**
     * Keeps levelNumber, score and lives, and rebuilds only the level.
     */
    private void restartLevel() {
        Heart.clearHearts();
        startLevel();
    }

    /**
     * Called from the play pass once ferro.levelDone is set, and hands over to the tally in state
     * 2.
     */
    public void winLevel() {
        menu.removeCommands();
        Heart.clearHearts();
        state = 2;
        level.resetTimer();
        Clip.instance.flow.saveBestLevel(levelNumber);
    }

    public synchronized void checkLose() {
        Heart.clearHearts();
        menu.removeCommands();
        if (ferro.loseLife())
            restartLevel();
        else
            gameOver();
    }

    public void pauseGame() {
        System.out.println("pause");
        level.stopClock();
        Clip.display.setCurrent(menu);
    }

    public void resumeGame() {
        System.out.println("unPause");
        level.startClock();
    }

    /**
     * The image is loaded before state becomes 3, because paint then draws it. pauseTimer keeps
     * FIRE from ending the session for the next 10 loop passes.
     */
    public synchronized void gameOver() {
        if (level != null) {
            level.dispose();
            level = null;
            System.gc();
        }
        Clip.loadGameOver();
        menu.detach();
        Clip.sfx.reset();
        state = 3;
        pauseTimer = 10;
        repaint();
        serviceRepaints();
    }

    //-------------------------------------------------------
    // GAME LOOP
    //-------------------------------------------------------

    protected void keyPressed(int keyCode) {
        keyAction = getGameAction(keyCode);
        // FIRE ends the session only on the game-over or win screen, and only after pauseTimer has
        // run out.
        if (keyAction == FIRE && (state == 3 || state == 4) && pauseTimer == 0) {
            running = false;
        }
        // Any key ends the intro, which gameLoop sees on its next pass.
        if (state == 1)
            waitTimer = -1;
        if (state == 2 && keyAction == FIRE)
            level.tallyRemaining();
        // The key that ends a squash does nothing else, so '*' then costs one life, not two.
        if (state == 0) {
            if (ferro.squashing)
                checkLose();
            else
                menu.handleKey(keyCode);
        }
    }

    /**
     * Clears keyAction only if the released key maps to the current action, so releasing an older
     * key doesn't cancel a newer one.
     */
    protected void keyReleased(int keyCode) {
        if (keyAction == getGameAction(keyCode)) {
            keyAction = 0;
        }
    }

    /**
     * viewX and viewY move one tile per call within -1 to columns - tileCountX + 1. The pixel
     * offset then follows at 4 px per call, so a one-tile change takes 4 calls.
     */
    private void scrollView() {
        int relativeX = ferro.tileX - viewX;
        int relativeY = ferro.tileY - viewY;
        if (relativeX < marginX && viewX > -1) viewX--;
        if (relativeX >= marginXRight  && viewX < level.columns-tileCountX+1) viewX++;
        if (relativeY < marginY && viewY > -1) viewY--;
        if (relativeY >= marginYBottom && viewY < level.rows-tileCountY+1) viewY++;
        int targetX = (viewX * 16);
        int targetY = (viewY * 16);
        int dx = offsetX - targetX;
        int dy = offsetY - targetY;
        if (dx < 0) offsetX += scrollSpeed;
        if (dx > 0) offsetX -= scrollSpeed;
        if (dy < 0) offsetY += scrollSpeed;
        if (dy > 0) offsetY -= scrollSpeed;
    }

    public void paint(Graphics g) {

        if (state == 1) {
            Clip.drawIntro(g, levelNumber);
        }
        else if (state == 2) {
            g.setColor(MainCanvas.backgroundColor);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.translate(canvasWidth >> 1, canvasHeight >> 1);
            if (level != null) level.paintHud(g);
        }
        else if (state == 3) {
            if (ferro != null) Clip.drawGameOver(g, ferro.score);
        }
        else if (state == 4) {
            if (ferro != null) Clip.drawWin(g, ferro.score);
        }

        else if (state==0) {
            g.setColor(0xcccccc);
            g.fillRect(0,0, canvasWidth,canvasHeight);
            if (level != null) {
                g.translate(- offsetX,- offsetY);
                level.paint(g);
                ferro.render(g);
                // After the world translation, this clip is the visible screen, so the hearts stay
                // inside the view.
                g.setClip(offsetX, offsetY, canvasWidth, canvasHeight);
                Heart.drawAllHearts(g);
                // Undoes the world shift and moves to the bottom row for the status bar.
                g.translate(offsetX,offsetY);
                g.translate(hudX, hudY);
                statusBar.render(g);
            }

        }

        // Drawn last, and it clears the translation itself.
        Clip.drawDebug(g);
    }

    public void gameLoop() {
        while (running) {
            try {
                switch (state) {
                    case 0:
                        // checkLose and gameOver, called from the event thread, end or restart the
                        // level between passes, never inside one. Once they have, break skips
                        // the pass.
                        synchronized (this) {
                            if (state != 0)
                                break;
                            // keyAction is read on every idle pass, so a held key keeps stepping
                            // tile after tile.
                            if (ferro.idle) {
                                ferro.move(keyAction);
                            }
                            // levelDone was set by update on an earlier pass, and winLevel
                            // switches state before the next pass.
                            if (ferro.levelDone)
                                winLevel();
                            ferro.update();
                            level.updateHeavy();
                            scrollView();
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    case 1:
                        // waitTimer turns negative only through keyPressed, so play starts on the
                        // first key after the intro.
                        if ((waitTimer < 0) && (level != null)) {
                            state = 0;
                            level.startClock();
                            menu.attach();
                        }
                        break;
                    case 2:
                        // Tally steps repeat until the level's timer reports time up, and then the
                        // next level or the win screen follows.
                        if (level.isTimeUp())
                            nextLevel();
                        else {
                            level.tallyStep();
                            repaint();
                            serviceRepaints();
                        }
                        break;
                    case 3:
                    case 4:
                        if (pauseTimer > 0)
                            pauseTimer--;
                        repaint();
                        serviceRepaints();
                        break;
                }
                // Any exception from a pass is printed and the loop carries on with the next pass.
                Thread.sleep(15);
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
    }


}
