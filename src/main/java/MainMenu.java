/*
 * Runs the title menu as a singleton Screen. init loads its pictures and places the title above
 * the screen and the figure to its left; update slides both in each tick. Only once both reach
 * position 5 are the menu and the dart cursor drawn and keys acted on, and a key pressed during
 * the slide skips it. Choices set fields on the shared GameScreen and request states through
 * pendingState rather than switching screens directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu implements Screen {
	
	/**
	 * One shared instance; the game passed on later getInstance calls is ignored.
	 */
	static MainMenu instance = null;
	
	Image menuTextImage;
	Image manImage;
	Image titleImage;
	Image spareImage;
	byte selected=0;
	int tick;
	
	GameScreen game;	
	GameScreen2 world = GameScreen2.getInstance(game);
	
	int titleY=0;
	int manX=0;
	
	public MainMenu(GameScreen game) {
		this.game = game;		
	}
	
	public static MainMenu getInstance(GameScreen game) {
		if (instance == null) {
			instance  = new MainMenu(game);
		}
		return instance;
	}
	
	public void release() {
		// Drops the menu images so they can be collected; init loads them again.
		menuTextImage = null;
		manImage = null;
		titleImage = null;		
		System.gc();
	}
	
	public void init() {		
		menuTextImage = GameMidlet.loadImage(menuTextImage, "/menutext.png");
		manImage = GameMidlet.loadImage(manImage, "/man.png");
		titleImage = GameMidlet.loadImage(titleImage, "/title.png");
		// Negative starts place the title fully above the top and the figure fully left of the
		// screen, so both slide in.
		titleY = titleImage.getHeight()*-1;
		manX = manImage.getWidth()*-1;
		world.imgDart = GameMidlet.loadImage(world.imgDart, "/dart.png");
		selected=0;
	}
	
	public void update() {
		tick++;
		// tick only drives the two-frame dart animation through tick % 2; wrapping it keeps the
		// value small.
		if (tick>1000){
			tick=0;
		}
		if (titleY<5) {
			titleY+=5;
			// Clamping lets the equality tests against 5 in paint and keyPressed be met exactly.
			// Example: a figure starting at -50 moves 4 pixels a tick, reaches 6 after 14 ticks
			// and is clamped to 5.
			if (titleY>5) {
				titleY = 5;
			}
		}
		if (manX<5) {
			manX+=4;
			if (manX>5) {
				manX = 5;
			}
		}
	}
	
	public void paint(Graphics gr) {
		
		
		int prevColor = gr.getColor();
		gr.setColor(0,0,0);
		gr.fillRect(0, 0, game.getWidth(), game.getHeight());		
		gr.drawImage(manImage, manX, 0, 0);
		gr.drawImage(titleImage, ( game.getWidth() - titleImage.getWidth() ) >> 1, titleY , 0);
		if (titleY==5 && manX==5){
			gr.drawImage(menuTextImage, ( game.getWidth() - menuTextImage.getWidth() ) >> 1,( game.getHeight() - menuTextImage.getHeight() ) >> 1 , 0);
			// The cursor sits 15 pixels left of the menu text and 14 pixels lower for each
			// selected entry, alternating frames 0 and 1.
			GameMidlet.drawFrame(gr, world.imgDart, ((( game.getWidth() - menuTextImage.getWidth() ) >> 1))-15, (( game.getHeight() - menuTextImage.getHeight() ) >> 1)+(14*selected), 15, 15, tick%2);		
		}		
		gr.setColor(prevColor);
	}
	
	

	public void keyPressed(int keyCode) {
		if (titleY==5 && manX==5){
		switch (keyCode) {
		// up
		case Canvas.KEY_NUM2:		    	
		case -1:{
		    // The six entries, 0 to 5, wrap around in both directions.
		    selected--;
		     if (selected<0){
		      	 selected=5;
		      	 }		      			      	
		  	}break;  	
		    // down
		    case Canvas.KEY_NUM8:		    	
		    case -2:{
		    selected++;
		    if (selected>5){
		    	selected=0;
		    	}    		    		    		    		     		    		     		 	
		  	}break;
		  	// select
		  	case -6: 
		  	case -5:
		    case Canvas.KEY_NUM5:{
		    switch (selected){
		    case 0: {		
		    	    // A new game resets level and score and shows the story screen (state 7)
		    	    // first.
		    	    game.currentText=game.storyText;
		    	    game.level=1;
		    	    game.score=0;
		    		game.pendingState = 7;
		    	   }break;
		     case 1: game.pendingState = 3;break;
  	         case 2: game.pendingState = 4;break;
  	         case 3: showControls();break;
  	         case 4: showCredits();break;
  	         case 5: try { game.quit();} catch (Exception e) {}  break;
		    }
		  	}break;
		   }		
		}else{
			titleY=5;
			manX=5;
		}
	}
	
	void showCredits(){
		  MainScreen.helpLines=null;
		  GameScreen2.infoText="   Ниндзя</>&перевод с& китайского: & &@Сокол KTV& &&icq:123456789&&http://translator.example";
		  // Both information views use state 5 and differ only in the text placed in
		  // GameScreen2.infoText.
		  game.pendingState = 5;
	  }
	  
	  void showControls(){		  
		  MainScreen.helpLines=null;
		  GameScreen2.infoText="<b>управление</> &&движение -4,6&атака- 5&спец.атака- 7&левый софт- меню&правый софт- функции";
		  game.pendingState = 5;
	  }
	  void loadSavedGame() {
	  	RmsStore rms = new RmsStore(RecordConstants.RECORD_GAMERECORD);
	  	if (rms.getRecordCount() != 0) { 
	  		String gcs = rms.readRecord(0);
			int l=0;
			int i=-1;
			String lvl="";
			for (l=0; (i=gcs.indexOf("&", l)) != -1; l = i + 1) {
				lvl = gcs.substring(l, i);
			}
			// The score is parsed as an int and then widened to long. The level is the text before
			// the last ampersand, in the level&score form that saveGameRecord writes.
			long scr = Integer.parseInt(gcs.substring(l, gcs.length()));
	  		game.level=(byte)Integer.parseInt(lvl);
	  		game.score=scr;
	  	}
	  	rms.close();		
	}
	  
	
	
	public void keyReleased(int keyCode) {}

	public void onShow() {}

	public void onHide() {}

	
}
