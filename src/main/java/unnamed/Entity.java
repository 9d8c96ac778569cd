/*
 * Base for objects placed on the map. It keeps a pixel position and turns it into tile coordinates
 * by integer division by the current map's tile size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Entity {

    public int posX;
    public int posY;

    public abstract void update();

    public abstract void draw(Graphics g);

    public final int getTileX() {
        return posX / Session.map.tileSize;
    }

    public final int getTileY() {
        return posY / Session.map.tileSize;
    }
}
