/*
 * Runs a two-option pause menu, Continue and Exit, on top of the game canvas. attach puts Pause
 * (BACK) and Retry (EXIT) commands on the game and makes this menu their listener. BACK, or '#'
 * passed through handleKey, pauses the game and shows this canvas. EXIT, or '*', calls
 * game.checkLose. Once the menu is shown, UP and DOWN move the selection, and RIGHT or FIRE switch
 * back to the game, then resume it or end it depending on selectedIndex.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PauseMenu extends Canvas implements CommandListener {

    public Command pauseCommand;
    public Command retryCommand;

    public GameCanvas game;

    public static class PauseOption {
        public String label;
        public int id;
    }

    /**
     * The array is fixed at two entries, and the modulo in keyPressed and the loop in paint assume
     * that count.
     */
    public static PauseOption[] options = new PauseOption[2];

    static {
        // Double-brace initialisation, so each option is an instance of an anonymous subclass.
        options[0] = new PauseOption() {{ label = "Continue"; id = 0x00; }};
        options[1] = new PauseOption() {{ label = "Exit"; id = 0x01; }};
    }

    private int selectedIndex;

    public PauseMenu(GameCanvas in) {
        selectedIndex = 0;
        pauseCommand = new Command("Pause", Command.BACK, 1);
        retryCommand = new Command("Retry", Command.EXIT, 1);
        game = in;
    }

    public void attach() {
        game.addCommand(pauseCommand);
        game.addCommand(retryCommand);
        // This replaces any listener the game already had. Only detach clears it; removeCommands
        // leaves it in place.
        game.setCommandListener(this);
    }
    
    public void removeCommands() {
        game.removeCommand(pauseCommand);
        game.removeCommand(retryCommand);        
    }

    public void detach() {
        game.removeCommand(pauseCommand);
        game.removeCommand(retryCommand);
        game.setCommandListener(null);
    }

    public void showNotify() {
    }

    /**
     * The type is matched rather than the instance, so any BACK or EXIT command on the game
     * reaches these branches.
     */
    public void commandAction(Command c, Displayable s) {
        System.out.println("commandAction");
        switch (c.getCommandType()) {
            case Command.BACK: {
                game.pauseGame();
                Clip.display.setCurrent(this);
                break;
            }
            case Command.EXIT: {
                game.checkLose();
                break;
            }
        }
    }

    public void handleKey(int k) {
        switch (k) {
            case '#':
                game.pauseGame();
                Clip.display.setCurrent(this);
                break;
            case '*':
                game.checkLose();
                break;
        }
    }

    protected void keyPressed(int keyCode) {

        int gameAction = getGameAction(keyCode);

        // '#' resumes the game here, before the game-action switch below is checked for the same
        // key.
        if (keyCode == '#') {
            Clip.display.setCurrent(game);
            game.resumeGame();
        }

        switch (gameAction) {
            case Canvas.RIGHT:
            // The menu is replaced by the game before the chosen action runs, so resumeGame and
            // gameOver act with the game already displayed.
            case Canvas.FIRE:
                // back to the game, applying the selected option
                Clip.display.setCurrent(game);
                switch (selectedIndex) {
                    case 0: // continue
                        game.resumeGame();
                        break;
                    case 1: // exit
                        game.gameOver();
                        break;
                }
                repaint();
                serviceRepaints();
                return;
            case Canvas.DOWN:
                // Wraps around, so pressing DOWN from option 1 gives (1 + 1) % 2 = 0.
                selectedIndex = (selectedIndex + 1) % 2;
                break;
            case Canvas.UP:
                // Adding 2 keeps the operand non-negative, because Java's % keeps the sign of a
                // negative operand. From 0 this gives (0 - 1 + 2) % 2 = 1.
                selectedIndex = (selectedIndex - 1 + 2) % 2;
                break;

            default:
                break;
        }

        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {

        g.setColor(MainCanvas.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate(getWidth() >> 1, getHeight() >> 1);

        g.setFont(MainCanvas.font);
        for (int i = 0; i < 2; i++) {
            PauseOption option = PauseMenu.options[i];

            if (i == selectedIndex) g.setColor(MainCanvas.highlightColor);
            else g.setColor(MainCanvas.normalColor);
            // Labels start 50 px left of centre, with baselines stepping down one line height per
            // option from 22 px below centre.
            g.drawString(option.label, -50, 22 + i * MainCanvas.lineHeight, Graphics.BASELINE|Graphics.LEFT);

        }

    }

}
