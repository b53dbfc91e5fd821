/*
 * Provides the loading, high-score and help views, choosing which one to use from game.state: 2 is
 * loading, 3 is scores and 5 is help. init, update, paint, keyPressed and release all dispatch on
 * that same value. init loads the images and data for the current view and release drops them. In
 * the score and help views, the confirm keys set game.pendingState to 1. Scores come from up to
 * ten stored records and are shown five at a time across two pages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainScreen implements Screen {
    GameScreen game;
    /**
     * getInstance builds the instance once; on later calls the game argument is ignored and the
     * instance keeps its original game.
     */
    static MainScreen instance = null;
    String[] names;
    int[] scores;
    RmsStore records;
    /**
     * helpLines and helpScroll are static and are built on the first help paint; releaseHelp does
     * not clear them, so they persist between visits.
     */
    static String[] helpLines = null;
    static int helpScroll;
    Vector textLines;
    int textPos = 0;
    Image loadingImage;
    Image backgroundImage;
    Image okImage;
    byte selection;
    int tick = 0;
    Image selectionImage;
    byte page = 0;
    Image menuImage = null;

    public static MainScreen getInstance(GameScreen game) {
        if(instance == null) {
            instance = new MainScreen(game);
        }
        return instance;
    }

    public MainScreen(GameScreen game) {
        this.game = game;
    }

    /**
     * Because this dispatches on game.state, it frees the set of resources that init loaded only
     * if it runs before the state changes.
     */
    public void release() {
        switch(game.state) {
            case 3:
                releaseScores();
                break;
            case 5:
                releaseHelp();
                break;
            default:
                break;
        }
        // Common cleanup
        okImage = null;
        System.gc();
    }

    void releaseHelp() {
        menuImage = null;
        textLines = null;
        game.currentText = "";
        backgroundImage = null;
        System.gc();
    }

    void releaseScores() {
        names = null;
        scores = null;
        records = null;
        backgroundImage = null;
        System.gc();
    }

    public void init() {
        switch(game.state) {
            case 2:
                loadLoadingScreen();
                break;
            case 3:
                loadScores();
                break;
            case 5:
                loadHelp();
                break;
            default:
                break;
        }
    }

    void loadLoadingScreen() {
        loadingImage = game.midlet.loadImage(loadingImage, "/loading.png");
    }

    void loadHelp() {
        menuImage = game.midlet.loadImage(menuImage, "/mainMenu.png");
        okImage = game.midlet.loadImage(okImage, "/ok.png");
        backgroundImage = game.midlet.loadImage(backgroundImage, "/helpbg.png");
        selectionImage = game.midlet.loadImage(selectionImage, "/menusel.png");
        textLines = GameMidlet.wrapText(game.currentText, 140, GameScreen.font);
        textPos = 0;
    }

    /**
     * Slots at or beyond the stored record count get a fixed placeholder name and a score of 0.
     */
    void loadScores() {
        okImage = game.midlet.loadImage(okImage, "/ok.png");
        selectionImage = game.midlet.loadImage(selectionImage, "/menusel.png");
        records = new RmsStore(RecordConstants.RECORD_SCORE);
        names = new String[10];
        scores = new int[10];
        int recordCount = records.getRecordCount();
        String scoreStr = "";
        int colonPos;
        int startPos;
        selection = 0;
        for(int i = 0; i < 10; i++) {
            if(i > recordCount - 1) {
                names[i] = "\u041f\u0443\u0441\u0442\u043e";
                scores[i] = 0;
            } else {
                scoreStr = records.readRecord(i);
                startPos = 0;
                colonPos = 0;
                String result = "";
                // Name is the last field before the final "&", score follows it
                do {
                    colonPos = scoreStr.indexOf("&", colonPos);
                    if(colonPos != -1) {
                        result = scoreStr.substring(startPos, colonPos);
                        startPos = colonPos + 1;
                        colonPos = startPos;
                    }
                } while(colonPos != -1);

                names[i] = result;
                scores[i] = Integer.parseInt(scoreStr.substring(startPos, scoreStr.length()));
            }
        }
        records.close();
        backgroundImage = game.midlet.loadImage(backgroundImage, "/helpbg.png");
    }

    public void update() {
        // tick goes back to 0 once it passes 1000, which keeps it small; it only drives the
        // blinking of the arrows.
        tick++;
        if(tick > 1000) {
            tick = 0;
        }
        switch(game.state) {
            case 3:
                // The page shown follows selection, so key presses take effect on the next update
                // rather than immediately.
                if(page != selection) {
                    page = selection;
                }
                break;
            default:
                break;
        }
    }

    public void paint(Graphics g) {
        switch(game.state) {
            case 2:
                paintLoading(g);
                break;
            case 3:
                paintScores(g);
                break;
            case 5:
                paintHelp(g);
                break;
            default:
                break;
        }
    }

    void paintHelp(Graphics g) {
        // The panel is inset by 5 pixels on every side, so clipX and clipY both come out as 5.
        int clipHeight = game.getHeight() - 10;
        int clipWidth = game.getWidth() - 10;
        int clipX = (game.getWidth() - clipWidth) >> 1;
        int clipY = (game.getHeight() - clipHeight) >> 1;
        
        int lineHeight = GameScreen.font.getHeight();
        
        // Draw panel
        GameScreen2.drawPanel(g, clipX, clipY, clipWidth, clipHeight, 100, 0, 0, 200, 0xFFFFFFFF, 0xFFFFFFFF, 3, 2, true);
        
        // Initialize help lines if needed
        if(helpLines == null) {
            // Lines are wrapped to the panel width minus 10, which leaves room for the 5-pixel
            // text margin used below.
            helpLines = GameScreen2.wrapText(GameScreen2.infoText, clipWidth - 10);
            helpScroll = 0;
        }
        
        // Draw scroll indicators
        if(helpScroll > 0) {
            // tick / 6 % 2 alternates between 0 and 1 every 6 ticks, making the arrow bob by 1
            // pixel.
            GameMidlet.drawFrame(g, GameScreen2.imgUpDown, clipX + ((clipWidth - 14) >> 1), clipY + tick / 6 % 2, 14, 8, 0);
        }
        if(helpScroll < helpLines.length - 1) {
            GameMidlet.drawFrame(g, GameScreen2.imgUpDown, clipX + ((clipWidth - 14) >> 1), 
                (clipY + clipHeight) - 8 - tick / 6 % 2, 14, 8, 1);
        }
        
        // Draw text lines
        int availableHeight = clipHeight - 3;
        // Any leftover space is split so that half of it sits above the text. For example, with
        // clipHeight 310 and lineHeight 14, 307 / 14 gives 21 lines with 7 pixels to spare, so the
        // text shifts down by 3.
        int visibleLines = availableHeight / lineHeight;
        int leftoverSpace = availableHeight - visibleLines * lineHeight;
        
        for(int i = 0; i < visibleLines; i++) {
            // This check stops the loop from reading past the end of helpLines when the view is
            // scrolled near the last line.
            if(helpScroll + i < helpLines.length) {
                GameScreen2.drawText(g, helpLines[helpScroll + i], clipX + 5, clipY + 3 + i * lineHeight + (leftoverSpace / 2));
            }
        }
        
        GameScreen2.resetClip(g, true, true);
    }

    void paintScores(Graphics g) {
        int bgX = (game.getWidth() - backgroundImage.getWidth()) >> 1;
        int bgY = (game.getHeight() - backgroundImage.getHeight()) >> 1;
        
        // Draw background
        g.drawImage(backgroundImage, bgX, bgY, 0);
        
        // Draw records
        int currentY = bgY + 30;
        // Page 0 draws entries 0 to 4 and page 1 draws entries 5 to 9, which covers the ten-slot
        // arrays exactly.
        for(int i = 5 * page; i < 5 + page * 5; i++) {
            // Draw rank number
            GameMidlet.drawOutlinedText(g, "" + (i + 1) + " .", 0, bgX + 10, currentY);
            
            // Draw player name
            GameMidlet.drawOutlinedText(g, names[i], 0, bgX + 30, currentY);
            
            // Draw score
            GameMidlet.drawOutlinedText(g, String.valueOf(scores[i]), 0, bgX + 115, currentY);

            currentY += 25;
        }
        
        // Draw navigation arrows
        GameMidlet.drawFrame(g, selectionImage, (game.getWidth() - 13) >> 1, bgY + 10 - tick / 4 % 2 * 3, 13, 9, 0);

        GameMidlet.drawFrame(g, selectionImage, (game.getWidth() - 13) >> 1, bgY + backgroundImage.getHeight() - 10 + tick / 4 % 2 * 3, 13, 9, 1);

        
        // Draw OK button
        g.drawImage(okImage, 0, game.getHeight() - okImage.getHeight(), 0);
    }

    void paintLoading(Graphics g) {
        g.drawImage(loadingImage, (game.getWidth() - loadingImage.getWidth()) >> 1, (game.getHeight() - loadingImage.getHeight()) >> 1, 0);
    }

    public void keyPressed(int keyCode) {
        switch(game.state) {
            case 3:
                handleScoresKey(keyCode);
                break;
            case 5:
                handleHelpKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * The keys -5, -6, -7 and '5' leave the help view. The keys -2 and '8' scroll forward one
     * line, wrapping from the last line to the first, and -1 and '2' scroll back, wrapping from
     * the first line to the last.
     */
    void handleHelpKey(int keyCode) {
        switch(keyCode) {
            case -7:
            case -6:
            case -5:
            case 53: // '5'
                game.pendingState = 1;
                break;
            case -2:
            case 56: // '8'
                // helpLines stays null until the help view has been painted once, so scroll keys
                // pressed before then do nothing.
                if(helpLines == null) {
                    return;
                }
                helpScroll++;
                if(helpScroll > helpLines.length - 1) {
                    helpScroll = 0;
                }
                break;
            case -1:
            case 50: // '2'
                if(helpLines == null) {
                    return;
                }
                helpScroll--;
                if(helpScroll < 0) {
                    helpScroll = helpLines.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * selection switches between 0 and 1 in either direction, and update then copies it into page.
     */
    void handleScoresKey(int keyCode) {
        switch(keyCode) {
            case -7:
            case -6:
            case -5:
            case 53: // '5'
                game.pendingState = 1;
                break;
            case -2:
            case 56: // '8'
                selection++;
                if(selection > 1) {
                    selection = 0;
                }
                break;
            case -1:
            case 50: // '2'
                selection--;
                if(selection < 0) {
                    selection = 1;
                }
                break;
            default:
                break;
        }
    }

    public void keyReleased(int keyCode) {
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
