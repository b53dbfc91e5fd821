// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves:
// hands out a DirectGraphics that draws through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// Unlike Nokia's API, vertical flips and rotations are ignored here.
				int transform = (manipulation & 8192) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
