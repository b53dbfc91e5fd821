import javax.microedition.lcdui.Image;

public class HoverMonster extends Creature {
    byte ceiling = 20;
    byte floor = 10;

    // Constructor
    public HoverMonster(GameScreen2 map, byte initialPosition, int spawnX, int spawnY, 
                       Image[] sprite, byte width, byte height, byte animationInterval, 
                       byte velocity, byte gravity, byte health) {
        super(map, initialPosition, spawnX, spawnY, sprite, width, height, 
             animationInterval, velocity, health);
        this.floor = gravity;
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
        ceiling--;
        if(ceiling <= 0) {
            ceiling = 20;
        }
        switch(direction) {
            case 0:
                left += stepSize;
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

        if(ceiling > 10 && ceiling <= 20) {
            top += floor;
        } else {
            top -= floor;
        }
    }
}
