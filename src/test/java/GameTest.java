/*
 * Runs the real game end to end: a class-level setup starts it once, and each test sends key codes
 * and soft-key commands to the emulator's display, then polls game fields until the expected state
 * appears. Fields the game does not expose are read by reflection through get. Screens are checked
 * by painting them into an offscreen image and reading single pixels, and record stores are opened
 * directly to check saved scores and progress. Because the tests share one running game, each one
 * depends on the earlier ones leaving it at the main menu. Every wait fails the test after twenty
 * seconds instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Plays the game as a player does: the real MIDlet started in MicroEmulator's Headless (record
 * stores in memory), driven through the host's keys and soft keys. The tests run in name order, as
 * one player's session: each starts from the main menu and comes back to it, and the last quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * The main canvas that runs the menus and the level chooser, set once in startMidlet and used
     * by every test and helper.
     */
    static MainCanvas flow;

    @BeforeClass
    public static void startMidlet() {
        // Starts the MIDlet class Clip with the system class loader, the loader that also loaded
        // this test, so Clip.instance and the other static fields read below belong to the running
        // game.
        Headless.main(new String[] {"--appclassloader", "system", "Clip"});
        flow = Clip.instance.flow;
    }

    /** A test that failed in a game leaves it, so that the next one starts from the menu. */
    @After
    public void leaveAnyGame() {
        // A null instance means no game canvas exists, so there is nothing to leave.
        GameCanvas game = GameCanvas.instance;
        if (game == null) return;
        // Makes the game canvas current again, because finish waits until it is the shown screen.
        Clip.display.setCurrent(game);
        // States below 3 are play, the intro and the tally; gameOver moves any of them to the
        // game-over screen so finish can close it like a normal ending.
        if (game.state < 3) game.gameOver();
        finish(game);
    }

    /**
     * The intro is timed by wall clock, so this test reads the splash while it runs instead of
     * waiting for the menu first.
     */
    @Test
    public void t01_startShowsThreeIntroImagesThenTheMainMenu() {
        waitFor("the intro", () -> current() == Clip.instance.splash);
        long start = System.currentTimeMillis();
        List<Integer> shown = new ArrayList<>();
        // Samples the centre of the splash every 50 ms and records each new non-white colour once,
        // in the order it first appears.
        while (current() == Clip.instance.splash) {
            int centre = pixel(Clip.instance.splash::paint, 88, 88);
            if (centre != 0xffffff && !shown.contains(centre)) shown.add(centre);
            sleep(50);
        }
        assertEquals("SwissR, funktion, logo", List.of(0xcc3333, 0x3333cc, 0x33cc33), shown);
        // The three images together must stay on screen for more than six seconds.
        assertTrue(System.currentTimeMillis() - start > 6000);
        atMainMenu();
        assertSame(MainCanvas.mainMenu, flow.currentMenu);
        assertEquals("title", 0xffcc66, pixel(flow::paint, 88, 40));
        // The cursor slides from currentY toward targetY, so the heart is only sampled once the
        // animation has settled.
        waitFor("the heart on Play Game", () -> flow.currentY == flow.targetY);
        // The heart sits at the screen centre 88 plus row(0), raised by half a font height, in the
        // cursor column.
        assertEquals("heart cursor", 0xff0040, pixel(flow::paint, 30, 88 + 22 - MainCanvas.fontHalfHeight));
    }

    /**
     * UP from the first item and DOWN from the last both wrap, which shows the main menu has four
     * rows, row(0) to row(3).
     */
    @Test
    public void t02_mainMenuWrapsChoosesAndComesBackOnExtras() {
        atMainMenu();
        press(Canvas.UP);
        waitFor("the cursor to wrap to Quit", () -> flow.targetY == row(3));
        press(Canvas.DOWN);
        waitFor("the cursor to wrap to Play Game", () -> flow.targetY == row(0));
        press(Canvas.DOWN);
        waitFor("the cursor on Extras", () -> flow.targetY == row(1));
        // RIGHT opens the submenu of the item under the cursor, and LEFT goes back from it.
        press(Canvas.RIGHT);
        waitFor("the extras menu", () -> flow.currentMenu == MainCanvas.extrasMenu);
        assertEquals("Highscores", flow.currentMenu[0].label);
        press(Canvas.LEFT);
        waitFor("the main menu", () -> flow.currentMenu == MainCanvas.mainMenu);
        // Returning from the extras menu keeps the cursor on the item that opened it.
        assertEquals("cursor on Extras", row(1), flow.targetY);
        press(Canvas.FIRE);
        waitFor("the extras menu", () -> flow.currentMenu == MainCanvas.extrasMenu);
        // Sends the Back soft key the way the host would, through commandAction on the shown
        // canvas.
        host().commandAction(MainCanvas.backCommand, flow);
        waitFor("the main menu after Back", () -> flow.currentMenu == MainCanvas.mainMenu);
        assertEquals("cursor on Extras", row(1), flow.targetY);
    }

    @Test
    public void t03_firstGameLoadsLevelOneIntroAndAnyKeyPlays() {
        // The record stores are held in memory and start empty, so nothing is unlocked yet.
        assertEquals("no progress yet", 0, MainCanvas.bestLevel);
        // With no progress, Play Game skips the level chooser and loads level 1 straight away.
        choose(0);
        GameCanvas game = gameAtIntro();
        assertEquals("Loading", 2, get(flow, "state"));
        assertEquals(1, game.levelNumber);
        // DOWN is used instead of FIRE to show that any key ends the intro.
        press(game, Canvas.DOWN);
        waitFor("play", () -> game.state == 0);
        endGame(game);
    }

    @Test
    public void t04_levelChooserKeepsToUnlockedLevels() {
        // Marks level 2 as done, so levels 1 to 3 are unlocked and the chooser opens on level 3.
        flow.saveBestLevel(2);
        choose(0);
        waitFor("the chooser", () -> (int) get(flow, "state") == 1);
        assertEquals("starts on best + 1", 3, get(flow, "selectedIndex"));
        // From the highest unlocked level, RIGHT wraps to 1 and LEFT from 1 wraps back to 3; UP
        // and DOWN do not change the selection.
        chooser(Canvas.RIGHT, 1);
        chooser(Canvas.LEFT, 3);
        chooser(Canvas.DOWN, 3);
        chooser(Canvas.UP, 3);
        chooser(Canvas.LEFT, 2);
        chooser(Canvas.UP, 2);
        // The '*' key leaves the chooser for the main menu, as the Back soft key does two steps
        // below.
        key('*');
        atMainMenu();
        choose(0);
        waitFor("the chooser", () -> (int) get(flow, "state") == 1);
        host().commandAction(MainCanvas.backCommand, flow);
        atMainMenu();
        GameCanvas game = play(2);
        assertEquals(2, game.levelNumber);
        endGame(game);
    }

    @Test
    public void t05_playDigsIsStoppedAndScrolls() {
        GameCanvas game = begin(play(1));
        assertEquals("lives", 3, get(game.statusBar, "hearts"));
        assertEquals("tins to find", 3, get(game.statusBar, "tinsLeft"));
        assertEquals("level", 1, get(game.statusBar, "levelNumber"));
        // Ferro starts in the top-left cell, so LEFT and UP point outside the level and the cell
        // below him blocks.
        assertFalse("level edge", step(game, Canvas.LEFT));
        assertFalse("level edge", step(game, Canvas.UP));
        assertFalse("wall", step(game, Canvas.DOWN));
        // At the start the view is shifted by -16 pixels; walking right scrolls it to 0.
        assertEquals(-16, get(game, "offsetX"));
        // Six steps right dig through earth: the dug cell becomes 0 and its tile in the level
        // image turns white.
        walk(game, "RRRRRR");
        assertEquals("dug earth is empty", 0, cell(game, 1, 0));
        assertEquals("dug earth is blank", 0xffffff, levelPixel(game, 1, 0));
        waitFor("the view to scroll", () -> (int) get(game, "offsetX") == 0);
        walk(game, "DDR");
        // After DDR, Ferro stands at (7,2); the cell below him holds 0x14, the closed exit, which
        // blocks him.
        assertFalse("closed exit", step(game, Canvas.DOWN));
        assertEquals(0x14, cell(game, 7, 3));
        endGame(game);
    }

    /** Every level file: header and cells agree, each tin and then the exit can be reached. */
    @Test
    public void t05b_levelFilesLoadAndAreWinnable() throws Exception {
        // The checks run while a level-1 game is open, and endGame closes it at the end.
        GameCanvas game = play(1);
        for (int n = 1; n <= 16; n++) {
            InputStream in = GameTest.class.getResourceAsStream("/levels/level" + n);
            DataInputStream data = new DataInputStream(in);
            // A level file starts with four header bytes: columns, rows, one byte left unread, and
            // the number of tins, followed by one byte per cell in row order and nothing else.
            int columns = data.readByte(), rows = data.readByte();
            data.readByte();
            int tins = data.readByte();
            byte[] cells = new byte[columns * rows];
            data.readFully(cells);
            assertEquals("level " + n + " has no more bytes", -1, in.read());
            int start = -1, exit = -1, exits = 0, heavy = 0, found = 0;
            for (int i = 0; i < cells.length; i++) {
                // Cell codes counted here: 80 is Ferro's start, 7 the exit, 6 a tin, and 4 or 6
                // the objects limited to 100.
                if (cells[i] == 80) start = i;
                if (cells[i] == 7) {
                    exit = i;
                    exits++;
                }
                if (cells[i] == 4 || cells[i] == 6) heavy++;
                if (cells[i] == 6) found++;
            }
            assertEquals("level " + n + " exits", 1, exits);
            assertEquals("level " + n + " tins", tins, found);
            assertTrue("level " + n + " objects", heavy <= 100);
            boolean[] seen = new boolean[cells.length];
            // Breadth-first search from the start through cells 0, 1, 6 and 7, which are the cells
            // Ferro can enter.
            ArrayDeque<Integer> open = new ArrayDeque<>(List.of(start));
            seen[start] = true;
            int reached = 0;
            while (!open.isEmpty()) {
                int c = open.poll();
                for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    // The cell index becomes a column and row: with 10 columns, index 23 is x 3, y
                    // 2, and a step right gives next 24. next may be out of range, but the bounds
                    // tests run before seen[next] is read.
                    int x = c % columns + d[0], y = c / columns + d[1], next = y * columns + x;
                    if (x < 0 || y < 0 || x >= columns || y >= rows || seen[next]) continue;
                    byte b = cells[next];
                    if (b != 0 && b != 1 && b != 6 && b != 7) continue;
                    seen[next] = true;
                    // seen stops any cell from being counted twice, so reached counts each tin and
                    // the exit exactly once.
                    if (b == 6 || b == 7) reached++;
                    // The exit ends a walk, so the search does not continue through it.
                    if (b != 7) open.add(next);
                }
            }
            // Every tin plus the single exit must be reachable, which gives tins + 1.
            assertEquals("level " + n + " tins and exit reachable", tins + 1, reached);
            // The game's own Level loader must agree with the file: same tin count and the same
            // exit index.
            Level level = new Level(n);
            assertEquals("level " + n + " tins to find", tins, get(level, "diamondTotal"));
            assertEquals("level " + n + " exit", exit, get(level, "exitCell"));
        }
        endGame(game);
    }

    @Test
    public void t06_tinsScoreAndTheLastOneOpensTheExitInItsCell() {
        GameCanvas game = begin(play(1));
        walk(game, "RRRRRR");
        // Each tin is worth 20 points, and picking one up starts a rising heart.
        assertEquals(20, game.ferro.score);
        assertEquals("tins to find", 2, get(game.statusBar, "tinsLeft"));
        assertEquals("a heart rises", 1, Heart.activeHearts.size());
        walk(game, "DDLLLL");
        // With one tin still left, the exit cell keeps its closed code 0x14.
        assertEquals(0x14, cell(game, 7, 3));
        walk(game, "RRRRDD");
        assertEquals(60, game.ferro.score);
        assertEquals("tins to find", 0, get(game.statusBar, "tinsLeft"));
        // When the last tin is taken, the exit cell at (7,3) changes from 0x14 to 4 and its tile
        // is redrawn.
        assertEquals("open exit", 4, cell(game, 7, 3));
        assertEquals("open exit frame", 0x30c030, levelPixel(game, 7, 3));
        endGame(game);
    }

    @Test
    public void t07_objectsFallSlideArePushedAndSquashFerro() {
        GameCanvas game = begin(play(2));
        // The upper four bits of a cell give the object type, and 2 is food here. The wait ends
        // once food has slid off other food, from (8,1) to (9,2).
        waitFor("food to slide off food", () -> cell(game, 9, 2) >> 4 == 2 && cell(game, 8, 1) == 0);
        assertEquals(2, cell(game, 8, 2) >> 4);
        // Calls ferro.move directly, without keys: the first four pushes against the food leave
        // Ferro at column 1, and the fifth moves him and the food.
        for (int push = 1; push <= 4; push++) {
            game.ferro.move(Canvas.RIGHT);
            assertEquals("push " + push, 1, game.ferro.tileX);
        }
        game.ferro.move(Canvas.RIGHT);
        assertEquals("the fifth push moves", 2, game.ferro.tileX);
        waitFor("the food in the cell beyond", () -> cell(game, 3, 2) >> 4 == 2 && game.ferro.idle);
        // Stepping away frees the food above Ferro's start, and it falls to row 2.
        waitFor("the food above Ferro's start to fall", () -> cell(game, 1, 2) >> 4 == 2);
        walk(game, "DRD");
        waitFor("the food to land on Ferro", () -> game.ferro.squashing);
        // While Ferro is being squashed, no life has been taken yet.
        assertEquals(3, get(game.ferro, "lives"));
        key('*'); // Retry's own key, too, costs one life here
        waitFor("the level again", () -> game.state == 1);
        assertEquals(2, get(game.ferro, "lives"));
        endGame(game);
    }

    @Test
    public void t08_exitTalliesTheScoreAndLeadsToTheNextLevel() {
        GameCanvas game = play(1);
        long start = System.currentTimeMillis();
        begin(game);
        // This path takes all three tins, as in t06, then goes up and right to the opened exit.
        walk(game, "RRRRRRDDLLLLRRRRDDUR");
        waitFor("the tally", () -> game.state == 2);
        int seconds = (int) ((System.currentTimeMillis() - start) / 1000);
        press(game, Canvas.FIRE);
        waitFor("level 2's intro", () -> game.state == 1 && game.levelNumber == 2);
        // The bonus is what the score holds beyond the 60 points from tins and a further 15.
        int bonus = game.ferro.score - 60 - 3 * 5;
        assertEquals("2 per second left", 0, bonus % 2);
        // Wall-clock seconds are rounded down, so the bonus may be one step above 2 × (60 −
        // seconds). For example, with 12 seconds it must be between 96 and 98.
        assertTrue(bonus + " for " + seconds + " s", bonus >= 2 * (60 - seconds) && bonus <= 2 * (60 - seconds + 1));
        assertTrue(MainCanvas.bestLevel >= 1);
        endGame(game);
    }

    @Test
    public void t08b_finishingLevelSixteenShowsTheWinScreen() {
        // Unlocks level 16; setting levelDone below ends it without playing it.
        flow.saveBestLevel(15);
        GameCanvas game = begin(play(16));
        game.ferro.levelDone = true;
        waitFor("the tally", () -> game.state == 2);
        press(game, Canvas.FIRE);
        // State 4 is the win screen; finishing level 16 also stores 16 as the best level, which
        // t16 reads back.
        waitFor("the win screen", () -> game.state == 4);
        assertEquals(16, MainCanvas.bestLevel);
        finish(game);
    }

    @Test
    public void t09_pauseStopsTheClockAndContinuesOrExits() {
        GameCanvas game = begin(play(1));
        long start = System.currentTimeMillis();
        sleep(500);
        // The '#' key toggles between play and the pause menu; the 1200 ms in between must not be
        // counted.
        key('#');
        waitFor("the pause menu", () -> current() == game.menu);
        sleep(1200);
        key('#');
        waitFor("play again", () -> current() == game);
        assertClockStoodStill(game, start);
        // The pause soft key opens the same menu; DOWN then selects Exit, its second item.
        host().commandAction(game.menu.pauseCommand, game);
        waitFor("the pause menu", () -> current() == game.menu);
        press(game.menu, Canvas.DOWN);
        press(game.menu, Canvas.FIRE);
        waitFor("game over", () -> game.state == 3);
        finish(game);
    }

    @Test
    public void t10_retryCostsALifeAndTheLastOneEndsTheGame() {
        GameCanvas game = begin(play(1));
        // One step first, so the restart can be seen putting Ferro back in column 0.
        step(game, Canvas.RIGHT);
        key('*');
        waitFor("the level restarted", () -> game.state == 1 && game.ferro.tileX == 0);
        assertEquals(2, get(game.statusBar, "hearts"));
        begin(game);
        // Retry is tried with '*', with the soft key and again with '*'. Hearts go 3, 2, 1, and
        // the third retry ends the game.
        host().commandAction(game.menu.retryCommand, game);
        waitFor("the level restarted", () -> game.state == 1);
        assertEquals(1, get(game.statusBar, "hearts"));
        begin(game);
        key('*');
        waitFor("game over", () -> game.state == 3);
        finish(game);
    }

    @Test
    public void t11_gameOverSavesProgressAndEntersTheScore() throws Exception {
        GameCanvas game = begin(play(1));
        // One tin gives a score of 20, enough for a highscore.
        walk(game, "RRRRRR");
        exitToGameOver(game);
        // Once pauseTimer reaches zero, the game-over screen takes keys.
        waitFor("the game-over screen", () -> game.pauseTimer == 0);
        press(game, Canvas.FIRE);
        waitFor("the new highscore", () -> current() == flow.highscores);
        // The record id of the new score, which the highscore screen highlights.
        int marked = (int) get(flow.highscores, "highlightRecordId");
        RecordStore scores = RecordStore.openRecordStore("scores", false);
        assertEquals(20, scoreOf(scores.getRecord(marked)));
        RecordStore globals = RecordStore.openRecordStore("globals", false);
        // The first byte of record 2 in the "globals" store holds the best level.
        assertEquals(MainCanvas.bestLevel, globals.getRecord(2)[0]);
        // leave presses a key until the highscores close; the flow then shows its powered-by image
        // before the menu.
        waitFor("the powered-by image", () -> leave(flow.highscores) && (boolean) get(flow, "showingSplash"));
        atMainMenu();
    }

    @Test
    public void t12_highscoresKeepSixBestAndShowThem() throws Exception {
        HighscoreCanvas highscores = flow.highscores;
        RecordStore store = RecordStore.openRecordStore("scores", false);
        // Deletes every stored score, so the six below are the only ones.
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement(); ) {
            store.deleteRecord(e.nextRecordId());
        }
        assertEquals("zero is never kept", -1, highscores.addScore(0, "1-1-2026"));
        // Six scores fill the table. Adding 40 then drops the lowest, 10, and returns the new
        // record's id.
        for (int score : new int[] {50, 10, 70, 30, 90, 20}) highscores.addScore(score, "1-1-2026");
        int id = highscores.addScore(40, "2-1-2026");
        assertEquals(List.of(90, 70, 50, 40, 30, 20), scoresOf(store));
        assertTrue(id > 0);
        // 15 is below the lowest kept score, 20, so it is refused and the table stays the same.
        assertEquals("not higher than the lowest", -1, highscores.addScore(15, "3-1-2026"));
        assertEquals(List.of(90, 70, 50, 40, 30, 20), scoresOf(store));
        choose(1);
        waitFor("the extras menu", () -> flow.currentMenu == MainCanvas.extrasMenu);
        choose(0);
        waitFor("the highscores", () -> current() == highscores);
        // Opened from the menu, the highscores highlight no record, so the id is -1.
        assertEquals("plain heading", -1, get(highscores, "highlightRecordId"));
        waitFor("the extras menu", () -> leave(highscores) && current() == flow);
        host().commandAction(MainCanvas.backCommand, flow);
        atMainMenu();
    }

    @Test
    public void t13_helpAndCreditsShowTheirTextsWrappedAndScroll() {
        choose(2);
        waitFor("help", () -> current() instanceof HelpScreen);
        HelpScreen help = (HelpScreen) current();
        assertTrue(flow.helpText.startsWith("Guide Ferro through 16 levels."));
        // More screen lines than newline-separated lines means at least one long line was wrapped.
        assertTrue("wrapped", (int) get(help, "lineCount") > flow.helpText.split("\n").length);
        press(help, Canvas.DOWN);
        press(help, Canvas.DOWN);
        // Each DOWN scrolls one line, and UP scrolls one line back.
        waitFor("two lines down", () -> (int) get(help, "scrollOffset") == 2);
        press(help, Canvas.UP);
        waitFor("one line up", () -> (int) get(help, "scrollOffset") == 1);
        host().commandAction(HelpScreen.backCommand, help);
        atMainMenu();
        choose(1);
        waitFor("the extras menu", () -> flow.currentMenu == MainCanvas.extrasMenu);
        choose(1);
        waitFor("credits", () -> current() instanceof HelpScreen);
        assertTrue(flow.creditsText.startsWith("Ferro\n"));
        // FIRE closes the credits and returns to the extras menu; LEFT then goes back to the main
        // menu.
        press((Canvas) current(), Canvas.FIRE);
        waitFor("the extras menu", () -> current() == flow);
        press(Canvas.LEFT);
        atMainMenu();
    }

    @Test
    public void t15_suspendStopsTheClockAndResumeShowsThePauseMenu() throws Exception {
        GameCanvas game = begin(play(1));
        long start = System.currentTimeMillis();
        sleep(500);
        // Suspends the MIDlet the way the host would; the game switches to its pause menu.
        MIDletBridge.getMIDletAccess(Clip.instance).pauseApp();
        waitFor("the pause menu", () -> current() == game.menu);
        sleep(1200);
        // When the MIDlet is resumed, the pause menu stays up instead of play continuing.
        MIDletBridge.getMIDletAccess(Clip.instance).startApp();
        waitFor("the pause menu", () -> current() == game.menu);
        // FIRE on the first item continues play.
        press(game.menu, Canvas.FIRE);
        waitFor("play again", () -> current() == game);
        assertClockStoodStill(game, start);
        endGame(game);
    }

    @Test
    public void t16_progressIsInTheRecordStores() throws Exception {
        RecordStore globals = RecordStore.openRecordStore("globals", false);
        // 16 was stored by t08b.
        assertEquals(16, globals.getRecord(2)[0]);
        RecordStore scores = RecordStore.openRecordStore("scores", false);
        // The six scores come from t12. Later games end with a score of 0, which is never kept.
        assertEquals(6, scores.getNumRecords());
        assertEquals(List.of(90, 70, 50, 40, 30, 20), scoresOf(scores));
    }

    @Test
    public void t99_quitDestroysTheMidlet() throws Exception {
        // Quit is the fourth main-menu item; choosing it returns the emulator to its launcher.
        choose(3);
        waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        // The game loop runs on its own thread, which must stop within five seconds of quitting.
        Clip.instance.gameThread.join(5000);
        assertFalse("the game thread ends", Clip.instance.gameThread.isAlive());
    }

    // ---- the player's hands

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(Clip.instance).getDisplayAccess();
    }

    static Displayable current() {
        return Clip.display.getCurrent();
    }

    static void key(int code) {
        // Press and release, then a 30 ms pause so the game's loop sees the key before the next
        // one.
        host().keyPressed(code);
        host().keyReleased(code);
        sleep(30);
    }

    static void press(Canvas canvas, int action) {
        // Turns a game action into the key code that canvas maps it to.
        key(canvas.getKeyCode(action));
    }

    static void press(int action) {
        press(flow, action);
    }

    static int row(int item) {
        // The target y of a main-menu row. For example, item 1 is 22 + lineHeight.
        return 22 + item * MainCanvas.lineHeight;
    }

    /** Waits until the menu loop runs with the main menu's or the extras' items on screen. */
    static void atMainMenu() {
        // State 0 is the menu loop, as opposed to the chooser (1) or loading (2).
        waitFor("the menu", () -> current() == flow && (int) get(flow, "state") == 0);
        int frame = flow.frameCounter;
        // Two more frames make sure the loop has drawn at least once with the current menu.
        waitFor("the menu loop", () -> flow.frameCounter > frame + 1);
    }

    static void choose(int item) {
        atMainMenu();
        // Since DOWN wraps, repeated presses reach any item. Each press waits for the cursor to
        // move, so no press is sent before the last one took effect.
        while (flow.targetY != row(item)) {
            int y = flow.targetY;
            press(Canvas.DOWN);
            waitFor("the cursor", () -> flow.targetY != y);
        }
        press(Canvas.FIRE);
    }

    static void chooser(int action, int expected) {
        press(action);
        // Waits for the expected level, then checks again 50 ms later, so a selection that moved
        // too far also fails.
        waitFor("level " + expected, () -> (int) get(flow, "selectedIndex") == expected);
        sleep(50);
        assertEquals(expected, get(flow, "selectedIndex"));
    }

    static GameCanvas gameAtIntro() {
        // level is checked too, so the returned game has its level loaded.
        waitFor("a level's intro", () -> GameCanvas.instance != null && current() == GameCanvas.instance
                && GameCanvas.instance.state == 1 && GameCanvas.instance.level != null);
        return GameCanvas.instance;
    }

    /** Play Game, then in the chooser RIGHT from the last unlocked level wraps to 1. */
    static GameCanvas play(int level) {
        // With no best level the game starts at once on level 1. Otherwise the chooser opens on
        // min(best + 1, 16).
        choose(0);
        if (MainCanvas.bestLevel > 0) {
            waitFor("the chooser", () -> (int) get(flow, "state") == 1);
            int unlocked = Math.min(MainCanvas.bestLevel + 1, 16);
            // Unless the wanted level is the one preselected, RIGHT first wraps to 1 and then
            // counts up. For example, with best 15 and level 2: 16 → 1 → 2.
            if (level != unlocked) {
                chooser(Canvas.RIGHT, 1);
                for (int n = 2; n <= level; n++) chooser(Canvas.RIGHT, n);
            }
            press(Canvas.FIRE);
        }
        GameCanvas game = gameAtIntro();
        assertEquals(level, game.levelNumber);
        return game;
    }

    static GameCanvas begin(GameCanvas game) {
        // FIRE ends the intro; the wait then returns once state 0, play, has begun.
        waitFor("the intro", () -> game.state == 1 && current() == game);
        press(game, Canvas.FIRE);
        waitFor("play", () -> game.state == 0);
        sleep(50);
        return game;
    }

    /** Holds the direction until Ferro sets off, then lets go; false when he did not move. */
    static boolean step(GameCanvas game, int action) {
        // Returns whether Ferro's tile changed, so blocked moves show up as false.
        Ferro ferro = game.ferro;
        int x = ferro.tileX, y = ferro.tileY, code = game.getKeyCode(action);
        host().keyPressed(code);
        // The key is held at most 250 ms, polled every 2 ms, and released as soon as Ferro's tile
        // changes, so a held key does not carry him a second cell.
        long end = System.currentTimeMillis() + 250;
        while (ferro.tileX == x && ferro.tileY == y && System.currentTimeMillis() < end) sleep(2);
        host().keyReleased(code);
        waitFor("Ferro to arrive", () -> ferro.idle);
        sleep(20);
        return ferro.tileX != x || ferro.tileY != y;
    }

    /**
     * U, D and L map to their directions and any other letter to RIGHT. Every step must move
     * Ferro, and the failure message names where he was.
     */
    static void walk(GameCanvas game, String path) {
        for (char c : path.toCharArray()) {
            int action = c == 'U' ? Canvas.UP : c == 'D' ? Canvas.DOWN : c == 'L' ? Canvas.LEFT : Canvas.RIGHT;
            assertTrue("step " + c + " from " + game.ferro.tileX + "," + game.ferro.tileY, step(game, action));
        }
    }

    /** Leaves a game from play or its intro: pause menu, Exit, FIRE on game over. */
    static void endGame(GameCanvas game) {
        // The pause key only works in play, so a game still on its intro is started first.
        if (game.state == 1) begin(game);
        exitToGameOver(game);
        finish(game);
    }

    /** From play: `#`, Exit in the pause menu, the game-over screen. */
    static void exitToGameOver(GameCanvas game) {
        key('#');
        waitFor("the pause menu", () -> current() == game.menu);
        // Exit is the second item, so DOWN is pressed only when the cursor is on the first one. A
        // cursor already on Exit is not moved past it.
        if ((int) get(game.menu, "selectedIndex") == 0) press(game.menu, Canvas.DOWN);
        press(game.menu, Canvas.FIRE);
        waitFor("game over", () -> game.state == 3);
    }

    /** FIRE on the game-over or win screen, any key on a new highscore, back at the main menu. */
    static void finish(GameCanvas game) {
        // Keys are taken only after pauseTimer reaches zero.
        waitFor("the result screen", () -> game.pauseTimer == 0 && current() == game);
        press(game, Canvas.FIRE);
        waitFor("the game to end", () -> current() != game);
        // When no highscore screen is shown, leave returns true at once.
        waitFor("the highscores to close", () -> leave(flow.highscores));
        atMainMenu();
    }

    /** Presses a key while the screen is shown; true once it is no longer shown. */
    static boolean leave(Canvas screen) {
        // Returns false while the screen stays up, so waitFor keeps calling it and a key is
        // pressed each time.
        if (current() != screen) return true;
        sleep(100);
        if (current() == screen) key('0');
        return false;
    }

    // ---- what the player sees

    static int pixel(Consumer<Graphics> screen, int x, int y) {
        // Paints the screen into a 176×176 offscreen image and returns one pixel with the alpha
        // bits masked off.
        Image image = Image.createImage(176, 176);
        screen.accept(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int levelPixel(GameCanvas game, int column, int row) {
        Image image = (Image) get(game.level, "levelImage");
        int[] rgb = new int[1];
        // Level tiles are 16 pixels square and sampled at their centre. For example, column 7, row
        // 3 reads (120, 56).
        image.getRGB(rgb, 0, 1, column * 16 + 8, row * 16 + 8, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The level's time so far, as Level.resetTimer counts it: the 500 ms played, not the pause. */
    static void assertClockStoodStill(GameCanvas game, long start) {
        // The level clock adds the running time since startMillis to elapsedMillis. It must
        // include the 500 ms played but leave out the 1200 ms pause, with 200 ms of slack.
        long counted = (long) get(game.level, "elapsedMillis") + System.currentTimeMillis()
                - (long) get(game.level, "startMillis");
        assertTrue(counted + " ms", counted >= 500 && counted < System.currentTimeMillis() - start - 1000);
    }

    static int cell(GameCanvas game, int column, int row) {
        // Cells are stored row by row, so (column, row) sits at row × columns + column.
        return ((byte[]) get(game.level, "cells"))[row * game.level.columns + column];
    }

    /** A "scores" record starts with the score as an int. */
    static int scoreOf(byte[] record) throws Exception {
        // The score is read with DataInputStream as a big-endian four-byte int.
        return new DataInputStream(new java.io.ByteArrayInputStream(record)).readInt();
    }

    static List<Integer> scoresOf(RecordStore store) throws Exception {
        List<Integer> scores = new ArrayList<>();
        // The highscore canvas serves as the record comparator, so the list follows its order,
        // highest first in the tests above.
        RecordEnumeration e = store.enumerateRecords(null, flow.highscores, false);
        while (e.hasNextElement()) {
            scores.add(scoreOf(e.nextRecord()));
        }
        return scores;
    }

    // ---- plumbing

    static Object get(Object owner, String name) {
        // Only fields declared by the object's own class are found, not inherited ones. A lookup
        // failure becomes an AssertionError, so the test fails.
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Polls every 10 ms and fails with the given description once 20 seconds have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            // An interrupted sleep fails the test instead of being ignored.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
