import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cells are bytes in row-major order: type in bits 4-6 (mask 0x70), variant in bits 0-3, and bit 7
 * a busy flag. A flagged cell is negative as a signed byte, and tryMove relies on that to refuse
 * it.
 */
public class Level {

    private int levelNumber;	        // The level being played
    public int columns;	         		// Width in tiles
    public int rows;		        	// Height in tiles
    private int cellCount; 	        	// Width in tiles * Height in tiles
	private byte[] cells;  	        	// Array of cells, one byte each
	private Image levelImage;	        // The complete level scenery image
	private int pixelWidth;	   	       	// Width in pixels
	private int pixelHeight;	        // Height in pixels
	private Graphics graphics; 	        // Graphics context
	private static Image blocksImage;   // Image of block tiles
    private static Image tinsImage;     // Image of tin tiles
    private int tinVariants = 3;        // Number of variants of tin tiles
    private static Image foodImage;     // Image of food tiles
    private int foodVariants = 14;      // Number of variants of food tiles
	private int startColumn;	   		// Starting column (defined by the level)
	private int startRow;		      	// Starting row (defined by the level)
	private int exitCell = 0;			// Exit cell (defined by the level)
	private int diamondTotal;		    // Total number of collectible diamond tiles in level (defined by the level)
	private int diamondsFound;	     	// Number of diamonds found so far
	private int timeLimit = 120; 	    // Time limit, in seconds (defined by the level)
	private long startMillis;			// Timestamp when game started, in milliseconds
	private long elapsedMillis; 	  	// Total elapsed time, in milliseconds
	private int elapsedSeconds;   		// Elapsed time, obtained from elapsedMillis
	private int bonusDiamonds;	  		// Number of found diamonds already tallied after level completed
	private static Image scoreImage; 	// Score background image, used at game over
	private int timeBonusRate = 2;	 	// Time bonus per second, in points
	private int diamondBonus = 5;		// Diamond bonus, in points
	private boolean disposed = false;   // Is level disposed?
	private int[] heavyCells; 		    // Cells with heavy objects (food and tins that may fall), faster to iterate
	private int heavyCount;				// Number of heavy object cells
	private int[] heavyTargets;			// Heavy object target cells
	private byte[] fallCounts;  		// Heavy object fall counters, used to determine when the heavy object actually arrives
	private int crushThreshold;			// Threshold of the fall counters to determine when the heavy object actually arrives
	int pendingFrom = -1;				// From offset of heavy object that is about to be moved by the player
	int pendingTo = -1;					// To offset of heavy object that is about to be moved by the player
	private Ferro listener; 	    	// Player listening to events (collected diamond)
	private int moveDelay = 5;  	    // Delay for pushing food (requires repeated movement effort)
	
	private int pauseFrames;			// Number of remaining delay frames before applying bonus
	private boolean timeUp = false;     // Time elapsed?
	
	/**
	 * Load images once, statically.
	 */
	static {
		// Images are shared by all levels. One failed load skips the remaining ones, leaving them
		// null.
		try {
			blocksImage = Image.createImage("/ims/blocks.png");
			tinsImage = Image.createImage("/ims/tins.png");
			foodImage = Image.createImage("/ims/food.png");
			scoreImage = Image.createImage("/ims/score.png");
		} catch (Exception ex) {
			System.out.println("cave: object image not found");
		}
	}
	
	/**
	 * Loading writes to GameCanvas.instance.statusBar, so that must exist first.
	 */
	public Level(int level) {
		levelNumber = level;
		loadLevel();
		elapsedSeconds = 0;
		elapsedMillis = 0;
	}

	/**
	 * After this only paint checks disposed. Methods that touch cells or graphics would throw
	 * NullPointerException.
	 */
	public void dispose() {
		levelImage = null;
		graphics = null;
		cells = null;
		disposed = true;
	}
	
	/**
	 * Load level from resource file, translate cell codes, build level image and notify status bar.
	 */
	public void loadLevel() {
		// Read order is columns, rows, time limit, diamond total, then one code per cell in
		// row-major order. All are signed bytes, so values above 127 read negative.
		String resource = "levels/level" + levelNumber;
		DataInputStream input = null;
		try {
			input = new DataInputStream(this.getClass().getResourceAsStream(resource));
			columns = input.readByte();
			rows = input.readByte();
			cellCount = columns * rows;
			timeLimit = input.readByte();
			if (timeLimit == 0) // if unspecified, let's assume 120 seconds
				timeLimit = 120;
            diamondTotal = input.readByte();
			cells = new byte[cellCount];
			Random random = new Random();
            int randomInt;
			// translate file codes into cell bytes (type in bits 4-6, variant in bits 0-3)
			for (int i = 0; i < cellCount; i++) {
				byte b = input.readByte();
				switch (b) {
                    case -25: {
                        cells[i] = 0x12;
                        break;
                    }
                    case -24: {
                        cells[i] = 0x13;
                        break;
                    }
                    case 1: {
                        cells[i] = 1;
                        break;
                    }
                    case 4: { // food has 14 variants
                        // Math.abs is needed because % keeps the sign of a negative nextInt. The
                        // result lies in 0..13.
                        randomInt = Math.abs(random.nextInt() % foodVariants);
                        cells[i] = (byte)(0x20 | randomInt);
                        break;
                    }
                    case 6: { // tin has 3 variants
                        // Result lies in 0..2.
                        randomInt = Math.abs(random.nextInt() % tinVariants);
                        cells[i] = (byte)(0x30 | randomInt);
                        break;
                    }
                    // Type 0x10 makes the closed exit block the hero like a wall until revealExit
                    // rewrites it.
                    case 7: { // exit is closed at start
                        cells[i] = 0x14;
                        break;
                    }
                    // Other codes are stored unchanged, so the file must already hold them in cell
                    // format.
                    default: {
                        cells[i] = b;
                    }
				}
			}
		}
		catch (Exception ex) {
			System.out.println("exxxx");
            System.out.println(ex);
		}
		finally {
			try {
				if (input != null) input.close();
			} catch (Exception ex) {}
		}
		pixelWidth = 16 * columns;
		pixelHeight = 16 * rows;
		// A mutable image from Image.createImage starts all white, the same colour every erase
		// repaints.
		levelImage = Image.createImage(pixelWidth, pixelHeight);
		buildLevel();
		crushThreshold = 4;  // fall steps of 4 pixels per cell
		GameCanvas.instance.statusBar.setTinsLeft(diamondTotal);
		GameCanvas.instance.statusBar.setLevelNumber(levelNumber);
	}

	/**
	 * Writes the hero marker 80 (type 0x50) over the new cell and empties the old one, clearing
	 * any busy flags on both.
	 */
	public void moveMarker(int x, int y, int newx, int newy) {
		cells[newy * columns + newx] = 80;
		cells[y * columns + x] = 0;
	}
	
	/**
	 * Build level based on previously loaded cells. Notify player.
	 */
	public void buildLevel() {
		// Holds at most 100 food and tin offsets. A level with more throws
		// ArrayIndexOutOfBoundsException here.
		int[] heavyObjects = new int[100]; // temporary array holding the heavy objects offsets
		int heavyCount = 0; // number of heavy objects
		graphics = levelImage.getGraphics();
        int offset = 0; // cell offset
		for (int row = 0; row < rows; row++) {
			int y = row * 16; // pixel y
			for (int col = 0; col < columns; col++) {
				int x = col * 16; // pixel x
				byte b = cells[offset]; // cell byte
				// Each strip image holds 16-pixel frames side by side. Clipping to the cell and
				// shifting left by typeIndex * 16 shows one frame, so variant 3 draws at x - 48.
				graphics.setClip(x, y, 16, 16);
                byte type = (byte)(b & 0x70); // cell type
                byte typeIndex = (byte) (b & 0x0f); // variant within the type
				// Types 0x40, 0x60 and 0x70 draw nothing.
				switch (type) {
                    // No break: type-0x10 cells are also painted from the blocks strip after the
                    // exit check.
                    case 0x10: {
                        if (typeIndex == 4) { // exit cell found
                            exitCell = offset;
                        }
                    }
					case 0x00: {
						graphics.drawImage(blocksImage, x - (typeIndex * 16), y, Graphics.TOP | Graphics.LEFT);
                        break;
					}
					// Nothing is drawn for the hero; only its start cell is kept for
					// attachListener.
					case 0x50: { // hero marker
						startColumn = col;
						startRow = row;
						break;
					}
					case 0x20: { // food
						graphics.drawImage(foodImage, x - (typeIndex * 16), y, Graphics.TOP | Graphics.LEFT);
						heavyObjects[heavyCount++] = offset;
						break;
					}
					case 0x30: { // tin
						graphics.drawImage(tinsImage, x - (typeIndex * 16), y, Graphics.TOP | Graphics.LEFT);
						heavyObjects[heavyCount++] = offset;
						break;
					}
				}
				offset++;
			}
		}
		
		// Every heavy object starts at rest, with its target equal to its own cell and a fall
		// count of 0.
		this.heavyCount = heavyCount;
		this.heavyCells = new int[heavyCount];
		this.heavyTargets = new int[heavyCount];
		this.fallCounts = new byte[heavyCount];
		for (int i = heavyCount - 1; i >= 0; i--) {
			this.heavyCells[i] = heavyObjects[i];
			this.heavyTargets[i] = heavyObjects[i];
		}
	}

    /**
     * Attach now the player to the current level.
     *
     * @param ferro The player, listening to events.
     */
    public void attachListener(Ferro ferro) {
        this.listener = ferro;
        listener.placeAt(startColumn, startRow); // notify player of initial position
    }
    
    /**
     * Make heavy objects (food and tins) fall vertically, slide diagonally and stay on top of other heavy objects.
     * While they move, update the level image.
     */
    public void updateHeavy() {
    	for (int i = heavyCount - 1; i >= 0; i--) {
    		int offset = heavyCells[i];
    		// Dropped entries hold -1 and are never restored.
    		if (offset == -1) continue;
            int col = offset % columns;
            int row = offset / columns;
            byte b = cells[offset];
            byte bBaseType = (byte)(b & ~0x80); // get rid of moved bit

            byte type = (byte)(bBaseType & 0x70); // get rid of index bits
            // target is read before the push redirect below, so the rest check further down still
            // compares with the old target.
            int target = heavyTargets[i];
            // Only the object at pendingFrom takes the push, and pendingFrom is then cleared.
            // pendingTo keeps its value.
            if (offset == pendingFrom) { // is the object you are moving next?
            	heavyTargets[i] = pendingTo;
            	pendingFrom = -1;
            }
            
            // if it's not heavy at all (because the player moved something else there), ignore
            if (type != 0x30 && type != 0x20) {
            	// no longer a heavy object, remove it from candidate lists
            	heavyCells[i] = -1;
            	System.out.println("heavy object lost");
            	continue;
            }
            
            // only an object at rest and not already moved this turn may start falling
            if (offset == target && row < rows - 1 && fallCounts[i] == 0 && (b & 0x80) == 0) {
            	// The row < rows - 1 test above keeps offset + columns inside the array.
            	byte below = cells[offset + columns];
            	if (below == 0) { // nothing below, fall
            		// The reserved cell gets bit 7, so it is no longer 0 for other falls and
            		// tryMove refuses it as busy.
            		heavyTargets[i] = offset + columns;
                    // Only tins flag their own cell. A food's cell stays unflagged, which decides
                    // on arrival whether its old cell is emptied.
                    if (type == 0x30) {
                        cells[offset] |= 0x80; // add moved flag
                    }
                    // avoids heavy object being chosen before it even falls
                    cells[heavyTargets[i]] |= 0x80;
            	}
                else {
                    byte belowType = (byte)(below & 0x70);
                    if (belowType == 0x20 || belowType == 0x30) { // resting on another heavy object
                        // try right side
                        if (col < columns - 1 && cells[offset + columns + 1] == 0 && cells[offset + 1] == 0) {
                            // Heading one column right and one row down. The first leg only moves
                            // it to offset + 1 in the same row (stepTarget). The target is then
                            // straight below that cell, so the next legs fall vertically.
                            heavyTargets[i] = offset + 1 + columns;
                            if (type == 0x30) {
                                cells[offset] |= 0x80; // add moved flag
                            }
                            cells[offset + 1] |= 0x80;
                            cells[heavyTargets[i]] |= 0x80;
                            // Returning ends the whole pass, so entries with lower indices, and
                            // this object's first step, wait until the next call. The left slide
                            // below does not return.
                            return;
                        }
                        else { // try left side
                            if (col > 0 && cells[offset + columns - 1] == 0 && cells[offset - 1] == 0) {
                                heavyTargets[i] = offset - 1 + columns;
                                if (type == 0x30) {
                                    cells[offset] |= 0x80; // add moved flag
                                }
                                cells[offset - 1] |= 0x80;
                                cells[heavyTargets[i]] |= 0x80;
                            }
                        }
                    }
                }
            }
            
            int heavyTarget = heavyTargets[i];
            
            if (offset == heavyTarget) continue; // heavy object not moving - we're done
            
            byte falling = ++fallCounts[i]; // increment fall steps
            graphics.setClip(0, 0, pixelWidth, pixelHeight);
            graphics.setColor(255, 255, 255);
            int x, y, stepTarget;
            // A difference that is a multiple of columns means straight down. A slide's first leg
            // differs by one column.
            if ((heavyTarget - offset) % columns == 0) { // moving vertically?
            	x = col * 16;
            	// Each frame moves the tile 4 pixels. With falling 2 in row 3, it erases y 52 to
            	// 72 and paints at y 56. After 4 frames the tile has moved 16 pixels, one cell.
            	y = row * 16 + (4 * (falling - 1));
            	graphics.fillRect(x, y, 16, 20); // erase space for tile and one new step
            	y += 4;
            	graphics.setClip(x, y, 16, 16); // only paint on newly revealed space
                stepTarget = heavyTarget;
            }
            else { // sliding diagonally
                int targetCol = heavyTarget % columns; // calculate new column
                int colDelta = targetCol - col; // how many columns to the side? (negative for left, positive for right)

                if (colDelta < 0) { // target is col to the left
                    // The tile is painted at its new x, and the 20-pixel fill also clears the 4
                    // pixels it left on the right.
                    x = col * 16 - (4 * falling);
                    y = row * 16;
                    graphics.fillRect(x, y, 20, 16); // erase space for tile and one new step
                    graphics.setClip(x, y, 16, 16); // only paint on newly revealed space
                    stepTarget = offset + colDelta;
                }
                else { // target is col to the right
                    // The fill starts at the old position and covers the 4 new pixels; the tile is
                    // painted 4 pixels further right.
                    x = col * 16 + (falling - 1) * 4;
                    y = row * 16;
                    graphics.fillRect(x, y, 20, 16); // erase space for tile and one new step
                    x += 4;
                    graphics.setClip(x, y, 16, 16); // only paint on newly revealed space
                    stepTarget = offset + colDelta;
                }
            }
              
            byte typeIndex = (byte)(bBaseType & 0x0f);
            switch (type) {
                case 0x20: {
                    graphics.drawImage(foodImage, x - (typeIndex * 16), y, Graphics.TOP | Graphics.LEFT); // paint heavy object image
                    break;
                }
                case 0x30: {
                    graphics.drawImage(tinsImage, x - (typeIndex * 16), y, Graphics.TOP | Graphics.LEFT); // paint heavy object image
                    break;
                }
            }
            
            if (falling >= crushThreshold) { // the object has arrived
            	cells[stepTarget] = (byte)(cells[offset] & ~0x80); // move the object, clearing the moved flag
                // A tin's old cell is always emptied. A food's old cell is emptied only when
                // unflagged, so a food cell flagged by tryMove for a push keeps its byte.
                if ((type == 0x30) || (cells[offset] & 0x80) == 0) cells[offset] = 0;
            	
            	// The bound keeps stepTarget + columns inside the array. 80 is the hero marker
            	// 0x50 without its busy bit, so a flagged hero cell does not match.
            	if (heavyTarget < (cellCount - columns) && cells[stepTarget + columns] == 80) { // hero below?
            		listener.squash();
            	}
            	// The entry is at rest only when its cell equals its target. After a slide's first
            	// leg the target is still the diagonal cell.
            	fallCounts[i] = 0;
                heavyCells[i] = stepTarget;
            }
    	}
    }
    
    private void revealExit() {
        // Stops the count at diamondTotal. With diamondTotal 0 this returns at once and never
        // opens the exit.
        if (diamondTotal - diamondsFound == 0) return; // exit already shown
        diamondsFound++;
        GameCanvas.instance.statusBar.setTinsLeft(diamondTotal - diamondsFound);
        if (diamondsFound >= diamondTotal) { // time to show the exit door
            System.out.println("all diamonds found now: " + exitCell);
            // Value 4 is type 0x00 variant 4, which tryMove treats as the open exit. It is drawn
            // from frame 5 of the blocks strip (x - 80).
            cells[exitCell] = 4;
            int x = (exitCell % columns) * 16;
            int y = (exitCell / columns) * 16;
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(blocksImage, x - 80, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    private void notifyListener() {
        listener.reachExit();
    }

    /**
     * Try to move hero from x, y to newx, newy
     * @return true if moved, false if failed
     */
    public boolean tryMove(int x, int y, int newx, int newy) {
    	// new cell out of bounds? high walls cannot be jumped
    	if (newx < 0 || newx >= columns || newy < 0 || newy >= rows) {
    		return false;
    	}

        // new cell has something? if so, is it crushable?
        int newOffset = newy * columns + newx;
    	byte c = cells[newOffset];
        int px = newx * 16; // pixel x
        int py = newy * 16; // pixel y
    	// Any busy cell is refused, including empty cells reserved by a falling object.
    	if (cells[newOffset] < 0) { // the moved bit is set?  then the cell is busy
    		return false;
    	}

    	switch (c & 0x70) { // remove index bits
            case 0x00: {
                // Value 4 exists only after revealExit. The closed exit 0x14 falls under the 0x10
                // case.
                if (c == 4) { // open exit reached
                    notifyListener();
                }
                break;
            }
    		case 0x10: {
    			return false;
    		}
    		case 0x20: {
                // Starting from 5, the first four push attempts return false and the fifth goes
                // ahead. Only a successful move resets the counter.
                if (--moveDelay > 0) return false; // delay pushing of food
    	    	int columnDelta = newx - x;
    	    	if (columnDelta == 0) return false; // move is vertical, e.g. from y to y - 1 (ignore)
                // The food goes to the cell beyond it: a hero at column 3 stepping to column 4
                // targets column 5, in the hero's row y.
                int tx = x + 2 * columnDelta; // target x needs to account for columnDelta
    	    	if (tx < 0 || tx >= columns) return false; // sanity check (e.g. against top-left corner, 0, 0, and dragging towards 0, 0)
    	    	int toOffset = y * columns + tx; // target cell may be different than new cell (Food case)
    	    	// A reserved empty cell carries bit 7, is not 0, and so also blocks the push.
    	    	if (cells[toOffset] != 0) return false; // cannot push heavy object if target not empty
    	    	// updateHeavy picks this up on its next pass and redirects the food's target.
    	    	pendingFrom = newOffset; // register the pushed food so that the move is honored
    	    	pendingTo = toOffset; // store target offset
    	    	break;
    		}
    		// Tins count as diamonds toward opening the exit.
    		case 0x30: {
                revealExit(); // may reveal closed exit if all diamonds found
    	    	listener.collectDiamond();
    	    	break;
    		}
    		// Types 0x40 to 0x70 block, including the hero marker 0x50.
    		default: {
    				return false;
            }
    	}
    	
        // Bit 7 on both cells stops heavy objects from starting out of or falling into them.
        // moveMarker overwrites both.
        cells[y * columns + x] |= 0x80;
    	cells[newOffset] |= 0x80;
        if (listener.reachedTarget == false) { // erase the destination cell unless the player has reached the target
    	    graphics.setClip(0, 0, pixelWidth, pixelHeight);
            graphics.setColor(0xffffff);
    	    graphics.fillRect(px, py, 16, 16);
        }
        moveDelay = 5;
        return true;
    }

    /**
     * Draw the level image.
     * @param g The graphics context
     */
    public void paint(Graphics g) {
    	if (!disposed) g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void resetTimer() {
        // Adds the stored time to the current run since startClock, so the clock must be running.
        // For example, 30,000 ms stored plus 12,500 ms gives 42 seconds.
        elapsedSeconds = (int)((elapsedMillis + System.currentTimeMillis() - startMillis) / 1000);
        bonusDiamonds = 0;
        timeUp = false;
        // Frames to wait after the tally ends before timeUp is set.
        pauseFrames = 60;
    }
    
    public boolean isTimeUp() {
        return timeUp;
    }
    
    /**
     * Applies the whole bonus at once: 5 per found diamond, then 2 per remaining second. 8
     * diamonds with 100 of 120 seconds used adds 40 + 40 = 80.
     */
    public void tallyRemaining() {
       	while (bonusDiamonds < diamondsFound) {
       		bonusDiamonds++;
       		listener.score += diamondBonus;
       	}
       	// An elapsed time at or past timeLimit gives no time bonus.
       	while (elapsedSeconds < timeLimit) {
       		elapsedSeconds++;
       		listener.score += timeBonusRate;
       	}
    }
    
	/**
	 * Adds one unit per call: diamonds first, then seconds, then the pause. From pauseFrames 60,
	 * timeUp is set on the 61st call after the tally, when the counter reaches -1.
	 */
	public void tallyStep() {
    	if (this.timeUp) return;
        if (bonusDiamonds < diamondsFound) {
            bonusDiamonds++;
            listener.score += diamondBonus;
        }
        else {
	    	if (elapsedSeconds < timeLimit) {
	    		elapsedSeconds++;
	    		listener.score += timeBonusRate;
	    	} else {
                if (--pauseFrames < 0) timeUp = true;
	    	}
        }
	}
	
    /**
     * The translations add up to (0, 29) and are not undone, and the clip stays at the last digit
     * drawn.
     */
    public void paintHud(Graphics g) {
        // This anchor places the image above the origin and centred on it, so the caller's
        // translation positions it.
        g.drawImage(scoreImage, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);

		// level number, then the tins tallied, the seconds and the score
		g.translate(0, -11);
		Clip.drawNumber(g, levelNumber, 40);
		g.translate(0, 20);
		
		g.translate(-44, 0);
		g.setClip(0, 0, 12, 12);
		g.drawImage(StatusBar.statusGadgetImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.translate(44, 0);
		drawNumber(g, bonusDiamonds, 0);
		g.translate(0, 20);
		
		g.translate(-44, 0);
		g.setClip(0, 0, 12, 12);
		g.drawImage(StatusBar.clockImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.translate(44, 0);
		drawNumber(g, elapsedSeconds, 0);
		
		drawNumber(g, listener.score, 56);
	}

    public void startClock() {
    	startMillis = System.currentTimeMillis();
    }
    
    /**
     * Each stop must follow a start; a second stop adds the same run again.
     */
    public void stopClock() {
    	elapsedMillis += System.currentTimeMillis() - startMillis;
    }

    /**
     * Digits are drawn right-aligned, leftward from px - 8 in 8-pixel boxes. 407 at px 56 puts 7
     * at x 48, 0 at 40 and 4 at 32. Zero draws one digit, and values over 99999 show only their
     * last five digits.
     */
    private void drawNumber(Graphics g, int number, int px) {
        int x = px - 8;

		for (int n = 0; n < 5; n++) { // draw up to 5 digits, in 8 px boxes 
			int d = number % 10; // get digit and translate image
			g.setClip(x, 0, 8, 11); 
			g.drawImage(Clip.numbersImage, x - (8 * d), 0, Graphics.TOP | Graphics.LEFT);
            number /= 10;
			x -= 8;
            if (number == 0) break; // no leading zeros
		}
    }
    
}
