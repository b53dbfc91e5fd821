/*
 * Acts as the full-screen canvas and the game loop, hosting one Screen at a time and forwarding
 * paint, key and visibility events to it. A thread started in the constructor repaints, applies
 * any state requested through pendingState and updates the current screen, pacing each pass to
 * frameDelay milliseconds. Screens never switch directly: they set pendingState, and the loop
 * releases the old screen, paints the transition view and initialises the new screen on the loop
 * thread. Settings and name entry instead hand the display to a form.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable {
	int frameDelay=40;
	GameMidlet midlet;
	
	public long score = 0;
	public byte level=1;
	
	private volatile boolean running = true;
	
	Screen currentScreen;
	
	public  static Font font;
	
	/**
	 * Actual state of this main screen
	 */
	public byte state;
	
	/**
	 * The game thread
	 */
	public Thread thread;	
	
	/**
	 * State to switch to on the next tick, -1 for none
	 */
	public volatile byte pendingState=-1;
	/**
	 * Text handed between screens; MainMenu puts the story text here before requesting state 7.
	 */
	public String currentText="";
	
	
	public ResourceManager resources;
	
	public String congratulationText="Поздравляю!&Вы прошли курс молодого бойца ниндзя, советую вам записаться в какую нибудь секцию&или поехать в шаолинь и оттачивать такие способности дальше.";
	public String storyText="Было время когда ниндзи оберегали людей и были элитными войнами в китае. И уж не какие самураи с большими острыми мечами и со своими индексами не могли сравнится с войнами умеющими маскироваться, быстро перемещаться и потрясающе владели звездочками. За такого героя придется вам сразится и победить ужас... ";
	/**
	 * Creates a new main screen
	 * @param midlet the game midlet
	 */
	public GameScreen(GameMidlet midlet) {
		this.midlet = midlet;
		resources =  ResourceManager.getInstance(this);		
		this.midlet.soundEnabled=GameMidlet.isSoundOn();		
		// The splash screen is set up before the thread starts, so paint and the loop always find
		// a current screen.
		showSplash();
		font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL);
		thread = new Thread(this);
		thread.start();
		GameScreen2.midlet=this;
	}

	/**
	 * Paints the screen
	 */
	protected void paint(Graphics g) {			
		g.setFont(font);
		currentScreen.paint(g);
	}
	
	
	 /**
     * Runs in a separate thread
     */
    public void run() {

        long beforeTime;
        long timeDiff;  // the time it took for one iteration
        // Fixed frame budget: a pass that takes longer gets no sleep, and the next pass starts at
        // once.
        int period = frameDelay; // period between drawing in _milliseconds_        

        while (running) {
            beforeTime = System.currentTimeMillis();           
            repaint();
            // Blocks until the requested paint has run, so the frame is drawn before the pending
            // state is processed.
            serviceRepaints();            
            processPendingState();            
            timeDiff = System.currentTimeMillis() - beforeTime;
            if (timeDiff < period) {
                try {
                    Thread.sleep(period - timeDiff);
                } catch (InterruptedException ex) {
                }
            }
        }

    }

	private void processPendingState() {
		// -1 means no change is requested. Values without a case, such as 2, are cleared without
		// switching.
		if (pendingState != -1) {
			byte next = pendingState;
			switch (next) {
				case 0: {
					showGame();
				}break;
				
				case 1: {
					showMainMenu();					
				}break;
				
				case 3: {			
					showRecords();
				}break;
				
				case 4: {										
					showSettings();
				} break;

				case 5: {				
					showHelpText();
				} break;
				
				case 6: {		
					showNameForm();										
				}break;
				
				case 7: {
					showStoryIntro(); 
				}break;
				
				case 8: {
					showFinalCredits();					
				}break;

			}
			// Clears the request only if no new one arrived during the switch, so a state set
			// meanwhile is kept for the next pass.
			if (pendingState == next) {
				pendingState = -1;
			}
		}
		// The current screen, whether old or new, is updated once per pass.
		currentScreen.update();
		
	}
    
	protected void keyPressed(int keyCode) {
		currentScreen.keyPressed(keyCode);
	}
	
    protected void keyReleased(int keyCode) {
		currentScreen.keyReleased(keyCode);
	}
    
   
    private void showGame() {
		if (currentScreen != null) {
			currentScreen.release();
		}
		showTransition();
		state = 0;
		currentScreen = GameScreen2.getInstance(this);
		((GameScreen2)currentScreen).midlet = this;
		currentScreen.init();
	}
    
	private void showSplash() {
		currentScreen = SplashScene.getInstance(this);
		currentScreen.init();		
	}
	/**
	 * Shows the main menu
	 */
	private void showMainMenu() {
		if (currentScreen != null) {
			currentScreen.release();
		}
		showTransition();
		state = 1;
		currentScreen = MainMenu.getInstance(this);
		currentScreen.init();
	}
    
 
	private void showRecords() {
		if (currentScreen != null) {
			currentScreen.release();
		}
		showTransition();
		state = 3;
		currentScreen = MainScreen.getInstance(this);
		currentScreen.init();
	}
    
    private void showStoryIntro() {
		if (currentScreen != null) {
			currentScreen.release();
		}
		showTransition();
		state = 7;
		currentScreen = IntroScreen.getInstance(this);
		currentScreen.init();
	}
    
	private void showFinalCredits() {
		if (currentScreen != null) {
			currentScreen.release();
		}
		showTransition();
		state = 8;
		currentScreen = IntroScreen.getInstance(this);
		currentScreen.init();
	}
    
    /**
     * Paints the state-2 view of MainScreen synchronously and then releases it. Every caller
     * replaces currentScreen right afterwards, so this view lasts for that single paint.
     */
    public void showTransition() {
		state = 2;
		currentScreen = MainScreen.getInstance(this);		
		currentScreen.init();
		repaint();
		serviceRepaints();	
		currentScreen.release();		
	}
    
	public void showSettings() {
		// The canvas screen is not released here; the form takes over the display while the loop
		// keeps updating the current screen behind it.
		state = 4;
		FormScreen scr = FormScreen.getInstance(this);		
		scr.show();
		midlet.display.setCurrent(scr.form);
	}

	public void showNameForm() {
		state = 6;			
		FormScreen scr = FormScreen.getInstance(this);		
		scr.show();
		midlet.display.setCurrent(scr.form);
	}	

	public void showHelpText() {
		if (currentScreen != null) {
			currentScreen.release();
		}
		showTransition();
		state = 5;
		currentScreen = MainScreen.getInstance(this);		
		currentScreen.init();		
	}
	
	public void resume() {
		running = true;
	}

	public void stop() {
		// Makes run leave its loop after the current pass.
		running = false;
	}

	
	public void quit() {
		stop();
		try {
			// Exceptions from notifyDestroyed are swallowed, so quitting from a key handler does
			// not throw.
			midlet.notifyDestroyed();
		} catch (Exception e) {			
		}
	}

	
	public void showNotify() {
		// Visibility changes are forwarded to whichever screen is current.
		currentScreen.onShow();
	}
	
	public void hideNotify() {
		currentScreen.onHide();
	}
	
}
