public class Chaser extends Rect {
    GameScreen2 map;
    byte speed;
    boolean active;
    byte state = -1;

    public Chaser(GameScreen2 map, int x, int y, byte speed) {
        this.map = map;
        left = x;
        top = y;
        width = 16;
        height = 16;
        this.speed = speed;
        active = true;
    }

    public void init() {
        state = 5;
    }

    public boolean isActive() {
        return state == 5 || state == -2;
    }

    public void move() {
        if(state == 5) {
            top += 4;
            switch(map.collideSolid(left, top, state, (byte)1)) {
                case 1:
                    top = top / 16 * 16 - 1;
                    state = -2;
                    break;
            }
        }
    }
}
