/**
 * Integer rectangle stored as a corner plus a size, left zeroed by the empty constructor.
 */
public class Rect {
	int left,top;
	int width,height;
	
	public Rect(int left, int top, int width, int height) {
		super();
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	public Rect() {
    }
}
