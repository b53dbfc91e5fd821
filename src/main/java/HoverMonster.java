/*
 * Builds a flying Creature variant: its update keeps the inherited death countdown and respawn
 * wait but replaces walking and falling with patrol(). Each patrol call moves the monster
 * horizontally toward the player's posX and bobs it vertically on a 20-call cycle. Respawn still
 * sets state to 5, but this update never reads state, so no fall follows.
 */
import javax.microedition.lcdui.Image;

public class HoverMonster extends Creature {
    /**
     * hoverTick counts down once per patrol call and is reset to 20 when it reaches 0.
     */
    byte hoverTick = 20;
    byte hoverStep = 10;

    // Constructor
    public HoverMonster(GameScreen2 map, byte direction, int spawnX, int spawnY, 
                       Image[] sprite, byte width, byte height, byte frameCount, 
                       byte velocity, byte hoverStep, byte kind) {
        super(map, direction, spawnX, spawnY, sprite, width, height, 
             frameCount, velocity, kind);
        this.hoverStep = hoverStep;
    }

    // Update hover monster state
    public void update() {
        if(active) {
            if(dying) {
                deadCount--;
                if(deadCount < 0) {
                    if(world.inCombat && !world.levelEnding) {
                        world.levelEnding = true;
                    }
                    dying = false;
                    active = false;
                    resetIdle();
                }
            } else {
                patrol();
            }
        } else {
            idleTicks++;
            if(idleTicks > 100) {
                top = resetY;
                state = 5;
                active = true;
                dying = false;
                deadCount = 3;
            }
        }
    }

    // Movement behavior for hover monster
    void patrol() {
        hoverTick--;
        if(hoverTick <= 0) {
            hoverTick = 20;
        }
        switch(direction) {
            case 0:
                left += stepSize;
                // The direction flips only after the monster has passed the player's x, so it
                // keeps swinging back and forth across the player.
                if(left > world.player.posX) {
                    direction = 1;
                }
                break;
            case 1:
                left -= stepSize;
                if(left < world.player.posX) {
                    direction = 0;
                }
                break;
        }

        // Tracing one cycle from 20: the values 19 down to 11 and the reset value 20 give ten
        // steps of +hoverStep, and the values 10 down to 1 give ten steps of -hoverStep. The
        // vertical position therefore returns to where it started every 20 calls.
        if(hoverTick > 10 && hoverTick <= 20) {
            top += hoverStep;
        } else {
            top -= hoverStep;
        }
    }
}
