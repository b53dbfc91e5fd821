// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves:
// the one drawing call the game makes through DirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/** manipulation 0 draws the picture as is, 8192 (FLIP_HORIZONTAL) mirrored left to right */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
