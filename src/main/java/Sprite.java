/**
 * Rectangle tied to a GameScreen2 owner that copies its starting corner into startLeft and
 * startTop; kind stays zero here.
 */
public class Sprite extends Rect {	
	GameScreen2 owner;	
	int startLeft;
	int startTop;
	byte kind;

	
	/**
	 * Constructor; remembers the start position.
	 */
	public Sprite(GameScreen2 owner,  int left, int top, int width, int height) {		
		super();
		this.owner = owner;	
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		startLeft = left;
		startTop = top;
	}
}
