/*
 * Stores scores in the "scores" record store, each as an int followed by a UTF date string, and
 * shows them as a list sorted highest first. The canvas is its own RecordComparator, so addScore
 * and drawHighscores both enumerate in compare's order. addScore returns the id of the record it
 * wrote. showAndWait passes that id to paint to colour the row, then blocks its caller until a key
 * is pressed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighscoreCanvas extends Canvas implements RecordComparator {
    private RecordStore scoresStore = null;
    /**
     * keyPressed clears this on the event thread while showAndWait polls it on another thread;
     * volatile makes the write visible to the polling loop.
     */
    private volatile boolean waitingForKey = true;
    /**
     * Record id drawn in the highlight colour under the "New Highscore!" heading; -1 means no row
     * is highlighted.
     */
    private int highlightRecordId = -1;
    /* orders records by score, highest first */
    public int compare(byte[] record1, byte[] record2) {
        // Only the leading int of each record is compared. A score that could not be read stays 0,
        // and equal scores compare as 0.
        ByteArrayInputStream byteIn0 = new ByteArrayInputStream(record1);
        DataInputStream dataIn0 = new DataInputStream(byteIn0);
        ByteArrayInputStream byteIn1 = new ByteArrayInputStream(record2);
        DataInputStream dataIn1 = new DataInputStream(byteIn1);
        int n1 = 0;
        int n2 = 0;
        try {
            n1 = dataIn0.readInt();
            n2 = dataIn1.readInt();
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        // Returning -1 when the first score is larger puts higher scores earlier in an
        // enumeration, so 90 comes before 40.
        if (n1 > n2) {
            return -1;
        }
        if (n1 < n2) {
            return 1;
        }
        return 0;
    }
    public HighscoreCanvas() {
        try {
            scoresStore = RecordStore.openRecordStore("scores", true);
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }
    public int addScore(int score, String dateString) {
        // A zero score is never stored and reports -1, the same value as a score that did not make
        // the table.
        if (score == 0) {
            return -1;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeInt(score);
            dataOut.writeUTF(dateString);
        } catch (IOException ioex) {
            System.out.println(ioex);
            ioex.printStackTrace();
        }
        byte[] record = byteOut.toByteArray();
        try {
            // With six or more records, a new score only overwrites the lowest one, and only if it
            // is strictly higher; below that count every nonzero score is added. For example, with
            // a lowest score of 30, a new 30 is rejected, while 31 replaces it in place and keeps
            // its record id.
            if (scoresStore.getNumRecords() > 5) {
                // The enumeration is sorted highest first, so its last record holds the lowest
                // score.
                RecordEnumeration scores = scoresStore.enumerateRecords(null, this, false);
                int lowestRecord = 0;
                while (scores.hasNextElement()) lowestRecord = scores.nextRecordId();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(scoresStore.getRecord(lowestRecord));
                DataInputStream dataIn = new DataInputStream(byteIn);
                int number = dataIn.readInt();
                if (score > number) {
                    scoresStore.setRecord(lowestRecord, record, 0, record.length);
                    return lowestRecord;
                }
                return -1;
            } else {
                // addRecord returns the new record's id, which the caller uses as the highlight
                // id.
                return scoresStore.addRecord(record, 0, record.length);
            }
        } catch (Exception ex) {
            System.out.println(ex);
            ex.printStackTrace();
        }
        return -1;
    }
    public void drawHighscores(Graphics g, int highlightId) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(MainCanvas.backgroundColor);
        g.fillRect(0, 0, width, height);
        g.setFont(MainCanvas.font);
        int lineHeight = MainCanvas.font.getHeight() + 2;
        if (highlightId != -1) {
            g.setColor(MainCanvas.highlightColor);
            g.drawString("New Highscore!", width >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(MainCanvas.highlightColor);
            g.drawString("Highscores", width >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        }
        // Moves the origin two lines down, below the heading. Each drawn row then moves it down
        // one more line, so every row is drawn at y = 0.
        g.translate(0, lineHeight * 2);
        try {
            RecordEnumeration recordEnum = scoresStore.enumerateRecords(null, this, false);
            while (recordEnum.hasNextElement()) {
                int recordId = recordEnum.nextRecordId();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(scoresStore.getRecord(recordId));
                DataInputStream dataIn = new DataInputStream(byteIn);
                try {
                    int score = dataIn.readInt();
                    String dateString = dataIn.readUTF();
                    // Rows are matched by record id, so the entry addScore just wrote or overwrote
                    // gets the highlight colour.
                    if (recordId == highlightId) {
                        g.setColor(MainCanvas.highlightColor);
                    } else {
                        g.setColor(MainCanvas.normalColor);
                    }
                    g.drawString(dateString, 5, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString("" + score, width - 5, 0, Graphics.TOP | Graphics.RIGHT);
                    g.translate(0, lineHeight);
                } catch (EOFException eofex) {
                    System.out.println(eofex);
                    eofex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            System.out.println(ex);
            ex.printStackTrace();
        }
    }
    public void paint(Graphics g) {
        drawHighscores(g, highlightRecordId);
    }
    /**
     * repaint and serviceRepaints first show the list with the chosen highlight. The calling
     * thread then sleeps in 10 ms steps until keyPressed clears waitingForKey.
     */
    public void showAndWait(int highlight) {
        highlightRecordId = highlight;
        repaint();
        serviceRepaints();
        waitingForKey = true;
        while (waitingForKey) {
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {}
        }
    }
    /**
     * Any key ends showAndWait.
     */
    protected void keyPressed(int i) {
        waitingForKey = false;
    }
}
