import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpScreen extends Canvas implements CommandListener {

    private String text;
    private int textLength; // length of text to be used
    public static int maxLines = 50; // line count limit
    private int lineCount = 0; // number of lines after break and wrap

    private int[] lineStart; // array of pointers to beginning of line
    private int[] lineLength; // length of each line

    public static Command backCommand;

    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lineHeight = font.getHeight() + 3;

    private static int visibleLines;

    private int scrollOffset = 0;

    static {
        backCommand = new Command("Back", Command.BACK, 1);
    }

    private volatile boolean running = true;

    public HelpScreen(String txt) {
        text = txt;
        textLength = txt.length();
        // visibleLines is static, so the newest screen's height applies to all instances.
        visibleLines = getHeight() / lineHeight;
        wrapText();
        addCommand(backCommand);
        setCommandListener(this);
        repaint();
        serviceRepaints();
    }

    /**
     * Splits the text into at most maxLines lines that fit getWidth() - 10, breaking only at
     * spaces and newlines, so a longer word fills a line of its own and runs past its edge. Words
     * after the last space or newline are never recorded, so the text should end with one. On an
     * exception lineCount stays 0 and nothing is drawn.
     */
    private void wrapText() {
        lineStart = new int[maxLines];
        lineLength = new int[maxLines];

        char cur;
        int lineLen = 0; // length of current text being analysed
        int lCount = 0; // line count
        int i = 0; // pointer to current text analysed
        int linePointer = 0;
        int lastWordCharCount = 0;
        int lastWordEndsAt = 0; // end of "last word"

        try {
            while (i < textLength) { // scan the whole text analysing words
                lineLen++;
                cur = text.charAt(i++);
                if (cur == ' ' || cur == '\n') { // when a "word"
                    // Measures from linePointer up to, but not including, the delimiter.
                    if (font.stringWidth(text.substring(linePointer, linePointer + lineLen - 1))
                            > getWidth() - 10) { // if current text goes beyond width
                        // Too wide: the line keeps the words up to the last delimiter that fit,
                        // and scanning restarts right after that delimiter. A first word that is
                        // too wide on its own keeps the line alone, without its delimiter.
                        if (lastWordCharCount == 0) {
                            lastWordCharCount = lineLen - 1;
                            lastWordEndsAt = i;
                        }
                        lineStart[lCount] = linePointer;
                        lineLength[lCount] = lastWordCharCount;
                        lCount++;
                        if (lCount == maxLines) break;
                        i = lastWordEndsAt;
                        linePointer = lastWordEndsAt;
                        lineLen = 0;
                        lastWordCharCount = lineLen;
                        lastWordEndsAt = i;
                    } else { // if current text fits screen width
                        if (cur == '\n') {
                            lineStart[lCount] = linePointer;
                            // lineLen - 1 drops the newline itself.
                            lineLength[lCount] = lineLen - 1;
                            lCount++;
                            if (lCount == maxLines) break;
                            linePointer = i;
                            lineLen = 0;
                            lastWordCharCount = lineLen;
                            lastWordEndsAt = i;
                        } else {
                            // A space that still fits marks a possible break; the recorded length
                            // includes that space.
                            lastWordCharCount = lineLen;
                            lastWordEndsAt = i;
                        }
                    }
                }
            }
            lineCount = lCount;
        } catch (Exception e) {
        }
    }

    public void keyPressed(int k) {
        switch (getGameAction(k)) {
            case Canvas.UP:
                if (scrollOffset > 0) scrollOffset--;
                repaint();
                serviceRepaints();
                break;
            case Canvas.DOWN:
                // The +1 matches the one-line shift paint applies before the first line. With 30
                // lines and 20 visible, scrolling stops at offset 11.
                if (scrollOffset + visibleLines < lineCount + 1) scrollOffset++;
                repaint();
                serviceRepaints();
                break;
            // Any other key ends waitForExit.
            default:
                running = false; // break main loop and return to displayable
        }
    }

    /**
     * Polls every 10 ms and blocks the caller. running never goes back to true, so each instance
     * serves one wait.
     */
    public void waitForExit() {
        while (running) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    public void paint(Graphics g) {

        g.setColor(MainCanvas.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(MainCanvas.highlightColor);
        // The 5-pixel left margin is half the 10 pixels wrapText leaves.
        g.translate(5, -lineHeight*scrollOffset);
        g.setFont(font);

        if (lineCount > maxLines) lineCount = maxLines; // clamp to the line limit

        for (int i = 0; i < lineCount; i++) {
            g.translate(0, lineHeight);
            g.drawString(
                    text.substring(lineStart[i], lineStart[i] + lineLength[i]),
                    0, 0, Graphics.TOP|Graphics.LEFT);
        }
    }

    public void commandAction(Command c, Displayable s) {
        switch (c.getCommandType()) {
            case Command.BACK:
                running = false; // break main loop and return to displayable
                break;
        }
    }

}
