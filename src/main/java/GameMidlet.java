/*
 * Serves as the MIDlet entry point and a toolbox of static helpers shared by the screens. The
 * constructor builds the single GameScreen, held in a static field that drawFrame and
 * drawFrameDirect read to reset the clip to the full canvas after each sprite. The sound flag, the
 * high-score table and the last game record are each kept as text records through RmsStore, which
 * every call opens and closes, with name or level joined to the score by an ampersand. Images come
 * either from resource paths, reusing an image that is already loaded, or from length-prefixed
 * blocks in a stream.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

	/**
	 * Static so the static drawing helpers can reach the canvas size; it is set once, in the
	 * constructor.
	 */
	static GameScreen gameScreen;
	public Display display;
	public boolean soundEnabled = true;
	

	public GameMidlet() {
		display = Display.getDisplay(this);
		gameScreen = new GameScreen(this);
	}

	protected void startApp() throws MIDletStateChangeException {	
		display.setCurrent(gameScreen);
		
	}

	protected void pauseApp() {
		
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		gameScreen.quit();
	}

	/**
	 * Returns the given image unchanged when it is already loaded, so screens can call this on
	 * every init without reloading. On a load failure the exception is swallowed and the original
	 * value, possibly null, comes back.
	 */
	public static Image loadImage(Image image, String pathname) {
		try {
			if (image != null) {
				return image;
			} else {				
				return Image.createImage(pathname);	
								
			}
		} catch (Exception e) {
			return image;
		}		
	}
	
	
	/**
	 * Draws one frame of a sprite sheet on the screen
	 * @param g Graphics
	 * @param image Sprite sheet image
	 * @param x destination x
	 * @param y destination y
	 */
	public static void drawFrame(Graphics g, Image image, int x, int y, int width, int height, int count) {

		// Frames are laid out row by row, so frame count sits at column count % columns and row
		// count / columns. Example: a 60-pixel-wide sheet of 15-pixel frames has 4 columns, so
		// frame 5 is column 1, row 1; the sheet is drawn shifted 15 pixels left and one frame
		// height up, so only that cell falls inside the clip.
		int columns = image.getWidth() / width;

		g.setClip(x, y, width, height);
		g.drawImage(image, x - (count % columns) * width, y
				- (count / columns) * height, 0);
		// Restores the full-screen clip so later drawing is not cut down to this frame.
		g.setClip(0, 0, gameScreen.getWidth(), gameScreen.getHeight());
	}

	/**
	 * Draws one frame of a sprite sheet horizontally flipped
	 * @param rotation number of frames; the frame index is counted from the end
	 */
	public static void drawFrameDirect(Graphics g, DirectGraphics g2, Image image,
				int x, int y, int frameWidth, int frameHeight, int count, int rotation) {
		int columns = image.getWidth() / frameWidth;
		
		g.setClip(x, y, frameWidth, frameHeight);
		// Mirrors the index so frames are taken from the end of the sheet. With rotation 4, frame
		// 0 maps to 3 and frame 3 maps to 0.
		count = rotation - 1 - count;
		// 8192 is the DirectGraphics FLIP_HORIZONTAL manipulation value.
		g2.drawImage(image, x - (count % columns) * frameWidth, y
				- (count / columns) * frameHeight, 0, 8192);
		g.setClip(0, 0, gameScreen.getWidth(), gameScreen.getHeight());
	}

	public static int nextRandom(Random random, int i) {
		if (random != null) {			
			// Masking the sign bit keeps the value non-negative, so the result lies in 0 to i-1
			// for a positive i. A null generator yields -1.
			return (random.nextInt() & 0x7fffffff) % i;
		}
		return -1;
	}

	public static void drawButton(Graphics g, int x, int y, int width,
			int height, int shadowC, int colorB) {

		// Saves the caller's colour and restores it at the end, so drawing a button does not
		// change the colour of later drawing.
		int prevC = g.getColor();

		// Layers, outermost first: a light rounded plate, an inset rounded shadow, a square face
		// one pixel smaller than the shadow, then two rounded outlines.
		g.setColor(0xBDEAEE);
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(shadowC);
		g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
		g.setColor(colorB);
		g.fillRect(x + 2, y + 2, width - 5, height - 5);

		g.setColor(0x3157E1);
		g.drawRoundRect(x, y, width, height, 8, 8);
		g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
		g.setColor(prevC);
	}

	public static void drawOutlinedText(Graphics g, String text, int color,
			int x, int y) {
		// A white copy drawn one pixel up and to the left gives the coloured text on top a light
		// edge. The colour is left set to color afterwards.
		g.setColor(0xffffff);
		g.drawString(text, x - 1, y - 1, 0);
		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	public static boolean isSoundOn() {
		RmsStore rms = new RmsStore(RecordConstants.RECORD_SOUND);
		// With no stored record, sound defaults to on; only the exact string "0" turns it off.
		if (rms.getRecordCount() == 0) {
			rms.close();
			return true;
		} else {
			String rec = rms.readRecord(0);
			rms.close();
			if (rec.equals("0")) {
				return false;
			} else {
				return true;
			}
		}
	}

	public static void setSoundOn(boolean on) {
		// Adds a record when the store is empty and otherwise overwrites record 0, so repeated
		// calls keep updating the same entry.
		String rec = (on) ? "1" : "0";
		RmsStore rms = new RmsStore(RecordConstants.RECORD_SOUND);
		if (rms.getRecordCount() == 0) {
			rms.addRecord(rec);
		} else {
			rms.updateRecord(rec, 0);
		}
		rms.close();
	}

	/**
	 * Builds lines one character at a time, measuring with the given font; an ampersand forces a
	 * line break and is dropped. When the next character would overflow, the current line is
	 * closed and n is stepped back so that character starts the next line. A line ending in "/:"
	 * or "/" has those marks removed, and n is stepped back further so the marks begin the next
	 * line.
	 */
	public static Vector wrapText(String text, int linewidth, Font font) {

		if (text == "")
			return null;

		Vector textLines = new Vector();
		String str = "";
		int len;
		len = text.length();
		int n;
		for (n = 0; n < len; n++) {

			if ((font.stringWidth(str) + font.stringWidth(text.substring(n,
					n + 1))) <= linewidth) {
				// "&" starts a new line, other chars are appended
				if (text.substring(n, n + 1).equals("&")) {
					textLines.addElement(str);
					str = "";
				} else {
					str = str + text.substring(n, n + 1);
					// The last character is flushed here because no later overflow or ampersand
					// would add this line.
					if (n == len - 1) {
						textLines.addElement(str);
					}
				}
			} else {
				// line is full: a trailing "/:" or "/" moves on to the next line
				if (str.substring(str.length() - 2, str.length()).equals("/:")) {
					str = str.substring(0, str.length() - 2);
					n -= 2;

				} else {
					if (str.substring(str.length() - 1, str.length()).equals(
							"/")) {
						str = str.substring(0, str.length() - 1);
						n -= 1;
					}
				}
				textLines.addElement(str);
				n -= 1;
				str = "";
			}

		}

		return textLines;
	}
	
	/**
	 * Inserts into a descending table of at most ten name&score records by walking the existing
	 * entries. Whenever the carried score beats a stored one, the carried record replaces it and
	 * the displaced entry is carried on. After the last entry, if fewer than ten exist, the
	 * carried record is appended. Example: table 90, 50 and new score 70: 90 stays, 50 is replaced
	 * by 70, then 50 is appended.
	 */
	public static void saveScore(String name, long score) {
		String rec = name+"&"+score;
		RmsStore rms = new RmsStore(RecordConstants.RECORD_SCORE);
		int nRec = rms.getRecordCount();
		long scr;
		int n,l;
		int i=0;
		String nm;
		if (nRec <= 0) {
			rms.addRecord(rec);
		} else {
			for (n=0;(n<nRec)&&(n<=9);n++){				
				nm="";
				scr=-1;
				String gcs=rms.readRecord(n);				
				// Scanning every ampersand leaves l just past the last one, so the score is the
				// text after it and nm is the segment before it.
				for (l=0; (i=gcs.indexOf("&", l)) != -1; l = i + 1) {
					nm = gcs.substring(l, i);
				}
				scr =  Integer.parseInt(gcs.substring(l, gcs.length()));				
				if (score>scr){					
					rms.updateRecord(rec, n);
					rec=nm+"&"+scr;
					score=scr;
					name=nm;
				}			
				if (n==(nRec-1)&&(nRec<10)){						
					rec=name+"&"+score;
					rms.addRecord(rec);				
				}
			}
		}
		rms.close();
	}
	
	/**
	 * Any score qualifies while fewer than ten records exist; otherwise it must beat the last
	 * record, which the insertion in saveScore keeps as the lowest.
	 */
	public static boolean isHighScore(long score) {
		RmsStore rms = new RmsStore(RecordConstants.RECORD_SCORE);
		int n,i,l;
		n=rms.getRecordCount();
		if (n<10){			
			rms.close();			
			return true;
		} else {			
			String gcs=rms.readRecord(n-1);			
			String name = "";
			for (l=0; (i=gcs.indexOf("&", l)) != -1; l = i + 1) {
				name = gcs.substring(l, i);
			}			
			if (score>Integer.parseInt(gcs.substring(l, gcs.length()))){
				rms.close();				
				return true;
			}else{				
				rms.close();
				return false;
			}			
		}
		
	}
	
	public static void saveGameRecord(int level, long score) {
		// Only one saved game is kept: the first write adds it and later writes overwrite it.
		String rec = level+"&"+score;
		RmsStore rms = new RmsStore(RecordConstants.RECORD_GAMERECORD);
		if (rms.getRecordCount()==0) {
			rms.addRecord(rec);
		} else {			
			rms.updateRecord(rec, 0);
		}
		rms.close();
	}
	
	/**
	 * Loads an image from application jar file.
	 * @param path The relative path to the image to be loaded.
	 * @param skip Bytes to skip before the length-prefixed image data.
	 * @return The loaded image if successful, otherwise null.
	 */

	public Image loadImageAt(String path,int skip){
        byte[] buffer;
        try {
            InputStream is = getClass().getResourceAsStream("/" + path);
            is.skip(skip);
            // The four bytes, read in order, form a big-endian length: bytes 0, 0, 1, 0 give a
            // 256-byte buffer. A missing resource makes the stream null, and the resulting
            // exception returns null.
            buffer = new byte[(is.read()&0xFF)<<24 |
                                    (is.read()&0xFF)<<16 |
                                    (is.read()&0xFF)<<8  |
                                    (is.read()&0xFF)];
            // readFully keeps reading until the buffer is full, whereas a single read may return
            // fewer bytes; a stream that ends early throws, and the method returns null.
            new DataInputStream(is).readFully(buffer);
            is.close();
            is = null;
            System.gc();            
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            return null;
        }
        return Image.createImage(buffer, 0, buffer.length);
    }
    
 /**
  * Reads the same length-prefixed format as loadImageAt, from the stream's current position. The
  * stream is left open so that consecutive blocks can be read from it. The given image is returned
  * only when reading fails.
  */
 public Image loadImageFromStream(Image image, InputStream stream) {
        byte[] buffer = null;
		try {
			stream.skip(0);
			buffer = new byte[(stream.read() & 0xFF) << 24
                    | (stream.read() & 0xFF) << 16
                    | (stream.read() & 0xFF) << 8
                    | (stream.read() & 0xFF)];

			new DataInputStream(stream).readFully(buffer);
		} catch (Exception e) {			
			e.printStackTrace();
			return image;
		}	
        
		return Image.createImage(buffer, 0, buffer.length);
    }

}
