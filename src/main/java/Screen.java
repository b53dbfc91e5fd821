/*
 * Contract for a displayed screen: lifecycle, per-tick update, painting and key events.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {

	void release();
	void init();
	void update();	
	void paint(Graphics g);
	void keyPressed(int keyCode);
	void keyReleased(int keyCode);
	void onShow();
	void onHide();
	
	
}
