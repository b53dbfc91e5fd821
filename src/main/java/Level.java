import java.io.InputStream;
import java.util.Vector;

/**
 * One room of a mission. Each room is the text resource /rooms/L-R.txt: its first line is the
 * player's start "x y" (y at the feet), then one line a row, one character a 16x16 cell.
 */
public class Level {
	/** the cell codes by their characters: 0 air, 1 solid, 2 ladder, 3 bar, 4 exit, 5 stood on but walked through */
	static final String CELLS = ".#H-E=";
	/** the boss room of each mission */
	static final byte[] BOSS_ROOMS = {2, 4, 3};

	GameScreen2 game;
	int cols;
	int rows;
	int widthPx;
	int heightPx;
	int mapWidth;
	/** frame of the mission's tile picture: the cell's code */
	byte[][] tiles;
	byte[][] collisions;
	int startX;
	int startY;

	/** energy each special attack 2..6 costs */
	byte[] energyCost = {0, 0, -10, -15, -20, -25, -30};
	/** ticks each special attack 2..6 runs */
	int[] effectTime = {0, 0, 40, 20, 20, 30, 60};
	/** energy that bonus kinds 0 and 1 give */
	byte[] bonusValues = {10, 20};

	public Level(GameScreen2 game) {
		this.game = game;
	}

	/**
	 * Read failures are only printed; with no lines read, the parsing below then throws.
	 */
	public void load(int levelIndex, int roomIndex) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			InputStream is = getClass().getResourceAsStream("/rooms/" + levelIndex + "-" + roomIndex + ".txt");
			int c;
			while ((c = is.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					// Carriage returns are dropped, so CRLF files give the same rows.
					line.append((char) c);
				}
			}
			// Keeps a last row that has no closing newline.
			if (line.length() > 0) {
				lines.addElement(line.toString());
			}
			is.close();
		} catch (Exception e) {
			System.out.println("[Level] " + e);
			e.printStackTrace();
		}
		String start = (String) lines.elementAt(0);
		int space = start.indexOf(' ');
		// The start line needs a space; without one, substring throws.
		startX = Integer.parseInt(start.substring(0, space));
		startY = Integer.parseInt(start.substring(space + 1));
		rows = lines.size() - 1;
		// The first map row sets the width; a shorter later row makes charAt throw.
		cols = ((String) lines.elementAt(1)).length();
		widthPx = cols * 16;
		heightPx = rows * 16;
		mapWidth = widthPx;
		collisions = new byte[rows][cols];
		for (int row = 0; row < rows; row++) {
			String cells = (String) lines.elementAt(row + 1);
			for (int col = 0; col < cols; col++) {
				// A character not in CELLS gives code -1.
				collisions[row][col] = (byte) CELLS.indexOf(cells.charAt(col));
			}
		}
		// Frames and cell codes share one array, so a change to either shows in both.
		tiles = collisions;
		// levelIndex counts from 1; only the room named in BOSS_ROOMS starts combat.
		game.inCombat = roomIndex == BOSS_ROOMS[levelIndex - 1];
	}
}
