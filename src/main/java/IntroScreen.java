/*
 * Shows an intro (game state 7) or an end-of-game credits screen (state 8) as a header image above
 * text that scrolls upward, then requests the next state. GameScreen drives it through the Screen
 * calls: init loads the image and wraps game.currentText into lines, update advances scrollY by
 * one per tick, paint draws and detects when the last line has scrolled off, and release drops the
 * resources. Each call branches on game.state, so the state has to stay the same between init and
 * release. scrollY is shared between paint and update, and -1 marks the scroll as finished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen implements Screen {
    GameScreen game;
    /**
     * Cached instance, so the game argument to getInstance is used only on the first call.
     */
    static IntroScreen instance = null;
    Image introImage;
    Vector introLines;
    int scrollY = 0;
    Image creditsImage;
    Vector creditsLines;

    public static IntroScreen getInstance(GameScreen game) {
        if(instance == null) {
            instance = new IntroScreen(game);
        }
        return instance;
    }

    public IntroScreen(GameScreen game) {
        this.game = game;
    }

    public void release() {
        switch(game.state) {
            case 7:
                releaseIntro();
                break;
            case 8:
                releaseCredits();
                break;
            default:
                break;
        }
    }

    void releaseCredits() {
        creditsImage = null;
        creditsLines = null;
    }

    void releaseIntro() {
        introImage = null;
        introLines = null;
        // Requests a collection right after dropping the intro image and lines, so their memory
        // can be reclaimed.
        System.gc();
    }

    public void init() {
        switch(game.state) {
            case 7:
                loadIntro();
                break;
            case 8:
                loadCredits();
                break;
            default:
                break;
        }
    }

    void loadCredits() {
        creditsImage = game.midlet.loadImage(creditsImage, "/congratuation.png");
        // Wraps to the screen width minus 10, which leaves room for the 5-pixel x offset used when
        // each line is drawn.
        creditsLines = GameMidlet.wrapText(game.currentText, game.getWidth() - 10, GameScreen.font);
        // Resets the scroll so the new text starts again from the bottom of the text area.
        scrollY = 0;
    }

    void loadIntro() {
        introImage = game.midlet.loadImage(introImage, "/gameintro.png");
        introLines = GameMidlet.wrapText(game.currentText, game.getWidth() - 10, GameScreen.font);
        scrollY = 0;
    }

    public void update() {
        switch(game.state) {
            case 7:
                updateIntro();
                break;
            case 8:
                updateCredits();
                break;
            default:
                break;
        }
    }

    void updateCredits() {
        if(scrollY != -1) {
            scrollY++;
        } else {
            // Runs on each update while scrollY stays -1: state 6 is requested when the score
            // qualifies as a high score, otherwise state 1.
            if(GameMidlet.isHighScore(game.score)) {
                game.pendingState = 6;
            } else {
                game.pendingState = 1;
            }
            if(game.midlet.soundEnabled) {
                game.resources.playSound((byte)1);
            }
        }
    }

    void updateIntro() {
        if(scrollY != -1) {
            scrollY++;
        } else {
            game.pendingState = 0;
        }
    }

    public void paint(Graphics g) {
        switch(game.state) {
            case 7:
                paintIntro(g);
                break;
            case 8:
                paintCredits(g);
                break;
            default:
                break;
        }
    }

    void paintCredits(Graphics g) {
        int previousColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, game.getWidth(), game.getHeight());
        g.drawImage(creditsImage, (game.getWidth() - creditsImage.getWidth()) >> 1, 10, 0);
        g.setColor(255, 255, 255);
        g.setClip(0, creditsImage.getHeight() + 10, game.getWidth(), game.getHeight());
        int maxY = 190;
        int lineHeight = 18;
        int linesDrawn = creditsLines.size();
        // The first line starts at y 190 and moves up one pixel per update, and each later line
        // sits 18 pixels lower.
        int currentY = maxY - scrollY;
        for(int i = 0; i < linesDrawn; i++) {
            // Lines above y 70 are skipped. When the last one is skipped, the scroll is finished.
            // With 3 lines at scrollY 157, the lines fall at 33, 51 and 69, so all are skipped and
            // scrollY becomes -1.
            if(currentY < 70) {
                currentY += lineHeight;
                if(i == linesDrawn - 1) {
                    scrollY = -1;
                }
            } else {
                g.drawString((String)creditsLines.elementAt(i), 5, currentY, 0);
                currentY += lineHeight;
                // Stops after a line is placed below y 190, so at scrollY 0 only the first line,
                // at 190, is drawn.
                if(currentY > 190) {
                    break;
                }
            }
        }
        // Restores the full-screen clip and the caller's colour so later painting is not cut off.
        g.setClip(0, 0, game.getWidth(), game.getHeight());
        g.setColor(previousColor);
    }

    void paintIntro(Graphics g) {
        int previousColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, game.getWidth(), game.getHeight());
        g.drawImage(introImage, (game.getWidth() - introImage.getWidth()) >> 1, 10, 0);
        g.setColor(255, 255, 255);
        g.setClip(0, introImage.getHeight() + 10, game.getWidth(), game.getHeight());
        int maxY = 190;
        int lineHeight = 18;
        int linesDrawn = introLines.size();
        int currentY = maxY - scrollY;
        for(int i = 0; i < linesDrawn; i++) {
            if(currentY < 70) {
                currentY += lineHeight;
                if(i == linesDrawn - 1) {
                    scrollY = -1;
                }
            } else {
                g.drawString((String)introLines.elementAt(i), 5, currentY, 0);
                currentY += lineHeight;
                if(currentY > 190) {
                    break;
                }
            }
        }
        g.setClip(0, 0, game.getWidth(), game.getHeight());
        g.setColor(previousColor);
    }

    public void keyPressed(int keyCode) {
        switch(game.state) {
            case 7:
                handleIntroKey(keyCode);
                break;
            case 8:
                handleCreditsKey(keyCode);
                break;
            default:
                break;
        }
    }

    void handleCreditsKey(int keyCode) {
        // Ends the credits scroll at once, so the next update takes the same exit as a finished
        // scroll, sound included.
        scrollY = -1;
    }

    void handleIntroKey(int keyCode) {
        // A key in the intro skips the scroll and requests state 0 directly.
        game.pendingState = 0;
    }

    public void keyReleased(int i) {
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
