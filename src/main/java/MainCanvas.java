/*
 * Runs the title screen, the menus and the level chooser on the caller's thread, starts games and
 * records their results. runLoop keeps calling activateSelected. That method shows this canvas and
 * animates the heart cursor every 20 ms until keyPressed sets menuDone from the event thread, then
 * acts on the id of the highlighted entry. The private state field selects what paint draws and
 * how keyPressed reacts: 0 for a menu, 1 for the level chooser, 2 for the loading message. The
 * static setup reads the persistent "globals" store: record 1 holds the flag passed to
 * Component.setEnabled, and record 2 holds bestLevel.
 */
import java.io.InputStreamReader;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MainCanvas extends Canvas implements CommandListener {
    /**
     * A menu entry: label is what gets drawn, and id is what activateSelected switches on.
     */
    static class MenuItem {
        public String label;
        public int id;
    }
    private Image titleImage;
    private int screenWidth;
    private int screenHeight;
    /* splash */
    private Image poweredByImage;
    private boolean showingSplash = false;
    /* main menu */
    public static Command backCommand;
    public static MenuItem[] mainMenu;
    public static MenuItem[] extrasMenu;
    /**
     * Starts as the array size. The static block resets it to the number of extras actually filled
     * in, and currentMenuSize then bounds drawing and cursor wrapping by it.
     */
    public static int extrasCount = 3;
    /* current menu */
    public MenuItem[] currentMenu;
    public int currentMenuSize;
    /* menu state */
    private int state = 0;
    /* level chooser */
    private int selectedIndex = 1;
    public static int gridBase;
    public static int gridColumns;
    /* highscores */
    public HighscoreCanvas highscores = new HighscoreCanvas();
    /* everything else */
    public static RecordStore globalsStore;
    /**
     * Highest level saved in record 2 of globals; every level up to bestLevel + 1 can be chosen.
     */
    public static byte bestLevel = 0;
    /* animation & positioning */
    private byte cursorIndex = 0;
    public static int fontHalfHeight;
    /**
     * Sway tables indexed by frameCounter. X has 20 entries and Y has 19, so the combined wobble
     * repeats only every 380 frames.
     */
    public static final byte[] swayOffsetsX = {
        -3, -3, -2, -2, -1, 0, 1, 2, 2, 3, 3, 3, 2, 2, 1, 0, -1, -2, -2, -3
    };
    public static final byte[] swayOffsetsY = {
        -3, -3, -2, -2, -1, 0, 1, 2, 2, 3, 3, 3, 2, 2, 1, 0, -1, -2, -2
    };
    /**
     * frameCounter advances once per animation tick, while currentX and currentY ease toward
     * targetX and targetY, which the update*Target methods set.
     */
    public int frameCounter;
    public int currentY;
    public int targetY;
    public int currentX;
    public int targetX;
    public static int lineHeight;
    public static int rowHeight;
    public static Font font;
    public static int backgroundColor;
    public static int normalColor;
    public static int highlightColor;
    private String gameName;
    /**
     * keyPressed and goBack set this on the event thread, and the animation loops poll it;
     * volatile makes the write visible to them.
     */
    private volatile boolean menuDone = false;
    private int lastScore;
    private GameCanvas game;
    public boolean running = true;
    
    String helpText = null;
    String creditsText = null;
    
    static {
        mainMenu = new MenuItem[4];
        mainMenu[0] = new MenuItem() { { label = "Play Game"; id = 0; } };
        mainMenu[1] = new MenuItem() { { label = "Extras"; id = 1; } };
        mainMenu[2] = new MenuItem() { { label = "Help"; id = 2; } };
        mainMenu[3] = new MenuItem() { { label = "Quit"; id = 3; } };
        // The array has room for three entries but only two are filled. extrasCount then becomes
        // itemIndex, which is 2, so the menu never reaches the empty slot.
        extrasMenu = new MenuItem[extrasCount];
        int itemIndex = 0;
        extrasMenu[itemIndex++] = new MenuItem() { { label = "Highscores"; id = 5; } };
        extrasMenu[itemIndex++] = new MenuItem() { { label = "Credits"; id = 7; } };
        extrasCount = itemIndex;
        // Opening without create fails on the first run. The store is then created with two
        // one-byte records, ids 1 and 2, holding the flag 1 and bestLevel 0.
        try {
            globalsStore = RecordStore.openRecordStore("globals", false);
        } catch (RecordStoreNotFoundException e) {
            try {
                byte[] component = new byte[1];
                component[0] = 1;
                globalsStore = RecordStore.openRecordStore("globals", true);
                globalsStore.addRecord(component, 0, 1);
                component[0] = 0;
                globalsStore.addRecord(component, 0, 1);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Record 1 decides whether Component is enabled, and record 2 restores bestLevel.
            byte result = globalsStore.getRecord(1)[0];
            if (result != 0) {
                Component.setEnabled(true);
            } else {
                Component.setEnabled(false);
            }
            bestLevel = globalsStore.getRecord(2)[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        /* calculate level chooser grid */
        gridBase = 4;
        // 15 / 4 + 1 gives 4 columns, so the 16 levels form a 4 by 4 grid; level 6, for example,
        // sits at row 1, column 1.
        gridColumns = 15 / gridBase + 1;
        backCommand = new Command("Back", Command.BACK, 1);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 2;
        rowHeight = lineHeight; /* vertical spacing for level grid */
        // Half the font height lifts the cursor heart from a text baseline to the middle of that
        // line.
        fontHalfHeight = font.getHeight() >> 1;
        backgroundColor = 0xccffcc;
        normalColor = 0x99cc99;
        highlightColor = 0x666666;
        initNumberGlyphs();
    }
    public MainCanvas() {
        gameName = "ferro";
        screenWidth = getWidth();
        screenHeight = getHeight();
        currentMenu = mainMenu;
        // 4 is the number of entries in mainMenu.
        currentMenuSize = 4;
        setCommandListener(this);
    }
    public void runLoop() {
        System.gc();
        while (running) {
            activateSelected();
        }
    }
    private void activateSelected() {
        // Each pass starts on a menu. titleImage is reloaded here because enterLoadingState drops
        // it before a game.
        state = 0;
        if (currentMenu == mainMenu) {
            removeCommand(backCommand);
        }
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/ims/title.png");
            } catch (Exception e) {
            }
        }
        Clip.music.stop();
        Clip.music.reset();
        updateCursorTarget();
        try {
            Clip.display.setCurrent(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        repaint();
        serviceRepaints();
        // Loops until keyPressed or goBack sets menuDone; any exception, including an interrupted
        // sleep, is ignored.
        for (menuDone = false; !menuDone; ) {
            try {
                ++frameCounter;
                // Each tick moves currentY by 1 plus a truncated sixth of the gap, so it always
                // moves at least one pixel and stops exactly on target. For example, from 22
                // toward 40 it goes 26, 29, 31, 33, 35, 36, then one step at a time.
                if (currentY < targetY) {
                    currentY += 1 + (targetY - currentY) / 6;
                }
                if (currentY > targetY) {
                    currentY += -1 + (targetY - currentY) / 6;
                }
                repaint();
                serviceRepaints();
                Thread.sleep(20L);
            } catch (Exception ex) {
            }
        }
        // Acts on whichever entry the cursor was on when the loop ended.
        switch (currentMenu[cursorIndex].id) {
        case 0:
            // Until some level has been saved, the chooser is skipped and level 1 starts directly.
            if (bestLevel > 0) {
                state = 1;
                addCommand(backCommand);
                // Starts the chooser on the highest unlocked level, bestLevel + 1, capped at the
                // 16 levels in the grid.
                selectedIndex = bestLevel + 1;
                if (selectedIndex > 16) {
                    selectedIndex = 16;
                }
                updateLevelCursorTarget();
                playSelectedLevel();
            } else {
                enterLoadingState();
                runGame(1);
            }
            break;
        case 1:
            // Entering the extras menu adds Back and puts the cursor on its first entry; the next
            // activateSelected pass shows it.
            addCommand(backCommand);
            currentMenu = extrasMenu;
            currentMenuSize = extrasCount;
            cursorIndex = 0;
            updateCursorTarget();
            break;
        case 2:
            showHelp();
            break;
        case 3:
            Clip.instance.destroyApp(false);
            break;
        case 5:
            showHighscores(-1);
            break;
        case 7:
            showCredits();
            break;
        case 4: {
            boolean ready = Component.isReady();
            byte[] cmp = new byte[1];
            cmp[0] = (byte) (ready ? 1 : 0);
            try {
                globalsStore.setRecord(1, cmp, 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        }
    }
    private void playSelectedLevel() {
        // The heart starts in the menu's cursor column at x = -58 and eases toward the selected
        // cell on both axes.
        currentX = -58;
        for (menuDone = false; !menuDone; ) {
            try {
                ++frameCounter;
                if (currentY < targetY) {
                    currentY += 1 + (targetY - currentY) / 6;
                }
                if (currentY > targetY) {
                    currentY += -1 + (targetY - currentY) / 6;
                }
                if (currentX < targetX) {
                    currentX += 1 + (targetX - currentX) / 6;
                }
                if (currentX > targetX) {
                    currentX += -1 + (targetX - currentX) / 6;
                }
                repaint();
                serviceRepaints();
                Thread.sleep(20L);
            } catch (Exception ex) {
            }
        }
        // selectedIndex is -1 after goBack has cancelled the chooser, so no game starts.
        if (selectedIndex <= 0) {
            return;
        }
        enterLoadingState();
        if (selectedIndex > 0) {
            enterLoadingState();
            runGame(selectedIndex);
        }
    }
    private void enterLoadingState() {
        // The loading message is painted right away while titleImage still exists, because paint
        // draws nothing without it. Only after that is the image dropped, freeing memory for the
        // game.
        state = 2;
        repaint();
        serviceRepaints();
        Clip.music.update();
        titleImage = null;
        System.gc();
    }
    private void showHighscores(int highlight) {
        // Returns only after a key press on the highscore canvas.
        Clip.display.setCurrent(highscores);
        highscores.showAndWait(highlight);
    }
    private void showHelp() {
        if (helpText == null) {
            try {
                // The text is whatever a single read returns, at most 1024 chars, and it is cached
                // for later calls. Any exception, including read returning -1 on an empty
                // resource, falls back to the fixed message.
                char[] chars = new char[1024];
                InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("help"));
                int read = reader.read(chars, 0, 1024);
                reader.close();
                helpText = new String(chars, 0, read);
            } catch (Exception ex) {
                System.out.println(ex);
                helpText = "no help available";
            }
        }
        HelpScreen helpScreen = new HelpScreen(helpText);
        Clip.display.setCurrent(helpScreen);
        helpScreen.waitForExit();
        helpScreen = null;
    }
    private void showCredits() {
        if (creditsText == null) {
            try {
                // Loaded, cached and given a fallback message in the same way as helpText.
                char[] chars = new char[1024];
                InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("credits"));
                int read = reader.read(chars, 0, 1024);
                reader.close();
                creditsText = new String(chars, 0, read);
            } catch (Exception ex) {
                System.out.println(ex);
                creditsText = "no credits available";
            }
        }
        HelpScreen creditsScreen = new HelpScreen(creditsText);
        Clip.display.setCurrent(creditsScreen);
        creditsScreen.waitForExit();
        creditsScreen = null;
    }
    private void runGame(int level) {
        game = new GameCanvas(level);
        Clip.sfx = new Component("/audio/gameOver.mid");
        Clip.display.setCurrent(game);
        // Blocks until the game ends, then returns its score.
        lastScore = game.runLoop();
        // Passes the level the game ended on, minus one; saveBestLevel ignores any value not above
        // bestLevel.
        saveBestLevel(game.levelNumber - 1);
        System.out.println("lastscore: " + lastScore);
        // A record id of 0 or more means the score entered the table, and it is shown highlighted
        // below.
        int newRecordId = highscores.addScore(lastScore, getDateString());
        System.out.println("newscore: " + newRecordId);
        game.release();
        game = null;
        System.gc();
        if (newRecordId >= 0) {
            showHighscores(newRecordId);
        }
        if (Clip.sfx != null) {
            Clip.sfx.start();
            Clip.sfx.update();
            Clip.sfx = null;
        }
        Clip.display.setCurrent(this);
        Clip.gameOverImage = null;
        Clip.winImage = null;
        Clip.youWinImage = null;
        System.gc();
        try {
            // Shows a full-screen splash for 1.5 s; if the image cannot be loaded, the flag is
            // cleared and the menu follows at once.
            poweredByImage = Image.createImage("/ims/poweredby.png");
            showingSplash = true;
            repaint();
            serviceRepaints();
            Thread.sleep(1500L);
            showingSplash = false;
            poweredByImage = null;
            System.gc();
        } catch (Exception e) {
            showingSplash = false;
        }
    }
    public void saveBestLevel(int level) {
        // Only ever raises bestLevel, and each raise is written back to record 2.
        if (level > bestLevel) {
            bestLevel = (byte)level;
            byte[] record = new byte[1];
            record[0] = bestLevel;
            try {
                globalsStore.setRecord(2, record, 0, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * MONTH counts from 0, so day 7 of month index 2 gives "7-3-" followed by the year.
     */
    private String getDateString() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return "" + day + "-" + month + "-" + year;
    }
    private void paintMainMenu(Graphics g) {
        g.setFont(font);
        for (byte index = 0; index < currentMenuSize; ++index) {
            if (index == cursorIndex) {
                g.setColor(highlightColor);
            } else {
                g.setColor(normalColor);
            }
            // Coordinates are relative to the origin that paint moved to the screen's horizontal
            // centre and vertical middle.
            g.drawString(currentMenu[index].label, -50, 22 + index * lineHeight, Graphics.BASELINE | Graphics.LEFT);
        }
        // currentY is a text baseline; subtracting fontHalfHeight centres the heart on that line,
        // and the sway tables wobble it.
        g.drawImage(
            Heart.heartImage,
            -58 + swayOffsetsX[frameCounter % swayOffsetsX.length],
            currentY - fontHalfHeight + swayOffsetsY[frameCounter % swayOffsetsY.length],
            Graphics.VCENTER | Graphics.HCENTER
        );
    }
    private static char[][] numberGlyphs;
    private static void initNumberGlyphs() {
        // Row n holds up to two digit chars plus, in slot 2, how many of them are used. For 12
        // that is '1', '2' and length 2; for 7 only slot 1 is set, to '7', with length 1. Row 0 is
        // unused because levels start at 1.
        numberGlyphs = new char[17][3];
        for (int n = 1 ; n <= 16; n++) {
            char a = (char)(n / 10);
            numberGlyphs[n][2] = 1;
            if (a > 0) {
                numberGlyphs[n][0] = (char)(0x30 + a);
                numberGlyphs[n][2] = 2;
            }
            numberGlyphs[n][1] = (char)(0x30 + (n % 10));
        }
    }
    private void paintLevelSelect(Graphics g) {
        g.setFont(font);
        int spaceWidth = 1;
        int padding = 1;
        for (byte index = 1; index <= 16; ++index) {
            int startIndex;
            int length;
            // One-digit numbers start at slot 1, which holds the units digit.
            if ((length = numberGlyphs[index][2]) == 1) {
                startIndex = 1;
            } else {
                startIndex = 0;
            }
            // Uses the same grid layout as updateLevelCursorTarget, with cells 20 pixels apart.
            int row = (index - 1) / gridColumns;
            int col = (index - 1) % gridColumns;
            // Unlocked levels, up to bestLevel + 1, are drawn in the highlight colour.
            if (index <= bestLevel + 1) {
                g.setColor(highlightColor);
            } else {
                g.setColor(normalColor);
            }
            g.drawChars(
                numberGlyphs[index],
                startIndex,
                length,
                -50 + col * 20,
                22 + row * rowHeight,
                Graphics.BASELINE | Graphics.HCENTER
            );
            g.drawImage(
                Heart.heartImage,
                currentX + swayOffsetsX[frameCounter % swayOffsetsX.length],
                currentY - fontHalfHeight + swayOffsetsY[frameCounter % swayOffsetsY.length],
                Graphics.VCENTER | Graphics.HCENTER
            );
        }
    }
    private void paintLoading(Graphics g) {
        g.setFont(font);
        g.setColor(highlightColor);
        // x = 0 is the screen centre after paint's translation.
        g.drawString("Loading", 0, 22 + 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
    }
    protected void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (state) {
        case 0:
            switch (gameAction) {
            case FIRE:
                menuDone = true;
                break;
            case UP:
                // Adding currentMenuSize before the modulo keeps the index from going negative: 0
                // in a 4-entry menu becomes 3.
                cursorIndex = (byte)(cursorIndex - 1 + currentMenuSize);
                cursorIndex = (byte)(cursorIndex % currentMenuSize);
                break;
            case DOWN:
                cursorIndex = (byte)(cursorIndex + 1);
                cursorIndex = (byte)(cursorIndex % currentMenuSize);
                break;
            case LEFT:
                goBack();
                break;
            case RIGHT:
                menuDone = true;
                break;
            }
            // Recomputed after every key so the heart follows cursorIndex.
            updateCursorTarget();
            break;
        case 1:
            // Only levels up to bestLevel + 1, and never past 16, can be selected.
            int maxSelectable = bestLevel + 1;
            if (maxSelectable > 16) {
                maxSelectable = 16;
            }
            switch (gameAction) {
            case UP:
                // Moves up one row; if that leaves the grid, the move is undone.
                selectedIndex -= gridColumns;
                if (selectedIndex <= 0) {
                    selectedIndex += gridColumns;
                }
                break;
            case DOWN:
                // Moves down one row unless that passes maxSelectable. With bestLevel 5, pressing
                // down on level 3 gives 7, which is past 6, so the cursor stays at 3.
                selectedIndex += gridColumns;
                if (selectedIndex > maxSelectable) {
                    selectedIndex -= gridColumns;
                }
                break;
            case FIRE:
                menuDone = true;
                break;
            case RIGHT:
                // Right and left wrap between 1 and maxSelectable.
                ++selectedIndex;
                if (selectedIndex > maxSelectable) {
                    selectedIndex = 1;
                }
                break;
            case LEFT:
                --selectedIndex;
                if (selectedIndex <= 0) {
                    selectedIndex = maxSelectable;
                    if (selectedIndex > 16) {
                        selectedIndex = 16;
                    }
                }
                break;
            }
            updateLevelCursorTarget();
            // The star key cancels the chooser.
            if (keyCode == KEY_STAR) {
                goBack();
            }
            break;
        }
        repaint();
    }
    public void updateCursorTarget() {
        // 22 is the baseline of the first entry, and each later entry sits lineHeight lower.
        targetY = 22 + cursorIndex * lineHeight;
    }
    public void updateLevelCursorTarget() {
        int row = (selectedIndex - 1) / gridColumns;
        int col = (selectedIndex - 1) % gridColumns;
        targetY = 22 + row * rowHeight;
        // -58 matches the main menu's heart column, so column 0 lines up with it.
        targetX = -58 + col * 20;
    }
    public void paint(Graphics g) {
        if (showingSplash) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.translate(screenWidth >> 1, screenHeight >> 1);
            g.drawImage(
                poweredByImage,
                0,
                0,
                Graphics.VCENTER | Graphics.HCENTER
            );
            return;
        }
        // Nothing is drawn while titleImage is null, which lasts from enterLoadingState until the
        // next activateSelected.
        if (titleImage == null) {
            return;
        }
        // The origin moves to the vertical middle. The top half is filled white and the rest with
        // backgroundColor. The origin then moves to the horizontal centre, and the title's top is
        // drawn 64 pixels above the middle.
        g.translate(0, screenHeight >> 1);
        g.setColor(0xffffff);
        g.fillRect(0, -screenHeight >> 1, screenWidth, ((screenHeight >> 1) - 1) + 1);
        g.setColor(backgroundColor);
        g.fillRect(0, -1, screenWidth, screenHeight);
        g.translate(screenWidth >> 1, 0);
        g.drawImage(titleImage, 0, -64, Graphics.TOP | Graphics.HCENTER);
        switch (state) {
        case 0:
            paintMainMenu(g);
            break;
        case 1:
            paintLevelSelect(g);
            break;
        case 2:
            paintLoading(g);
            break;
        }
    }
    private void goBack() {
        // Cancelling the chooser ends its loop with selectedIndex -1, so no game starts. From the
        // extras menu it returns to the main menu with the cursor on Extras. On the main menu it
        // does nothing.
        if (state == 1) {
            state = 0;
            selectedIndex = -1;
            menuDone = true;
        } else if (currentMenu != mainMenu) {
            removeCommand(backCommand);
            currentMenu = mainMenu;
            currentMenuSize = 4;
            cursorIndex = 1;
            updateCursorTarget();
        }
    }
    public void commandAction(Command c, Displayable d) {
        // Only BACK commands are handled, in the same way as a left press in a menu.
        switch (c.getCommandType()) {
        case Command.BACK:
            goBack();
            break;
        }
    }
}
