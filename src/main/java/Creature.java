/*
 * Gives a walking enemy its per-tick behaviour through update(): while active it either counts
 * down a death timer, walks sideways in state 1, or falls in state 5 until collideVertical reports
 * ground. It starts in state 5, so a new creature first drops from its spawn point. Once the death
 * timer runs out it goes inactive, waits just over 100 updates, then reappears at its spawn height
 * in the falling state. The end of a death also raises world.levelEnding, but only while
 * world.inCombat is set.
 */
import javax.microedition.lcdui.Image;

public class Creature extends Rect {
    GameScreen2 world;
    byte kind;
    byte direction = 0;
    byte state = 1;
    int idleTicks;
    byte stepSize;
    Image[] frames;
    byte frameCount;
    int life;
    int originY;
    byte frameWidth;
    byte frameHeight;
    boolean active = true;
    boolean dying = false;
    byte deadCount = 4;
    int resetY;

    /**
     * resetY keeps the spawn height so a respawn can return to it; deadCount is set to 3 here,
     * replacing the field's initial 4.
     */
    public Creature(GameScreen2 world, byte direction, int spawnX, int spawnY, 
                   Image[] sprite, byte width, byte height, byte frameCount, 
                   byte velocity, byte kind) {
        this.world = world;
        left = spawnX;
        top = spawnY;
        resetY = top;
        this.width = width;
        this.height = height;
        frames = sprite;
        this.direction = direction;
        frameWidth = width;
        frameHeight = height;
        this.frameCount = frameCount;
        dying = false;
        deadCount = 3;
        stepSize = velocity;
        state = 5;
        this.kind = kind;
    }

    /**
     * With deadCount at 6, update decrements to 5, 4, 3, 2, 1, 0 and then -1, so the creature
     * deactivates on the seventh dying update.
     */
    public void die() {
        dying = true;
        deadCount = 6;
    }

    public void update() {
        if(active) {
            if(dying) {
                deadCount--;
                if(deadCount < 0) {
                    // The levelEnding check keeps the flag from being set again once it is already
                    // true.
                    if(world.inCombat && !world.levelEnding) {
                        world.levelEnding = true;
                    }
                    dying = false;
                    active = false;
                    // Restarting idleTicks at zero starts the respawn wait from this update.
                    resetIdle();
                }
            } else {
                switch(state) {
                    case 1:
                        patrol();
                        break;
                    case 5:
                        // Falling behavior
                        top += 4;
                        switch(world.collideVertical(left, top, direction, width, height)) {
                            case 0:
                                break;
                            default:
                                // Snaps top to one pixel above the 16-pixel boundary at or below
                                // it; for example, 37 becomes 37 / 16 * 16 - 1 = 31.
                                top = top / 16 * 16 - 1;
                                state = 1;
                                break;
                        }
                        break;
                }
            }
        } else {
            // idleTicks counts up from the zero set by resetIdle, so the respawn branch runs on
            // the 101st inactive update.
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

    /**
     * Direction 0 adds stepSize to left and direction 1 subtracts it. A wall hit (collideWall
     * returns 1) or a collideSolid result of 3 flips direction and returns; the step already taken
     * is not undone.
     */
    void patrol() {
        switch(direction) {
            case 0:
                left += stepSize;
                break;
            case 1:
                left -= stepSize;
                break;
        }

        switch(world.collideWall(left, top, false, (byte)0, (byte)20, direction)) {
            case 1:
                direction = (byte)(direction == 1 ? 0 : 1);
                return;
        }

        switch(world.collideSolid(left, top, (byte)1, direction)) {
            case 3:
                direction = (byte)(direction == 1 ? 0 : 1);
                return;
        }

    }

    void resetIdle() {
        idleTicks = 0;
    }

    /**
     * life is never assigned in this class, so unless it is set elsewhere it starts at 0 and the
     * first hit takes it to -3 and calls die().
     */
    public void takeHit() {
        life -= 3;
        if(life <= 0) {
            die();
        }
    }
}
