/**
 * Falls 4 pixels per call, then rests on the solid tile below. State 5 means falling and -2 means
 * landed.
 */
public class Chaser extends Rect {
    GameScreen2 map;
    byte kind;
    boolean active;
    byte state = -1;

    public Chaser(GameScreen2 map, int x, int y, byte kind) {
        this.map = map;
        left = x;
        top = y;
        width = 16;
        height = 16;
        this.kind = kind;
        active = true;
    }

    public void drop() {
        state = 5;
    }

    public boolean isDropped() {
        return state == 5 || state == -2;
    }

    /**
     * Does nothing unless falling, so landed chasers stay put.
     */
    public void fall() {
        if(state == 5) {
            top += 4;
            switch(map.collideSolid(left, top, state, (byte)1)) {
                case 1:
                    // Snaps to one pixel above the 16-pixel row, e.g. top 37 becomes 31.
                    top = top / 16 * 16 - 1;
                    state = -2;
                    break;
            }
        }
    }
}
