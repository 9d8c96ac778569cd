package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Entity {

    public int posX;
    public int posY;

    public abstract void update();

    public abstract void draw(Graphics g);

    public final int getTileX() {
        return posX / GameScreen2.map.tileSize;
    }

    public final int getTileY() {
        return posY / GameScreen2.map.tileSize;
    }
}
