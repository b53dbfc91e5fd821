// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves:
// the full-screen Canvas that GameScreen extends, on MIDP 2.0's full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
