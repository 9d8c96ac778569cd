/*
 * One animation frame: a display duration, a list of parts all drawn at the same origin, and a
 * table of boxes. Each box is an id, x, y, width and height held in parallel arrays. read fills
 * every field from the stream in a fixed order, so the file layout must match it exactly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimationFrame
{
    public AnimFrame[] parts;
    /**
     * Index i of boxIds, xs, ys, widths and heights together describe one box.
     */
    public byte[] boxIds;
    public short[] xs;
    public short[] ys;
    public byte[] widths;
    public byte[] heights;
    public short duration;
    
    /**
     * Parts are drawn in array order, so later parts paint over earlier ones.
     */
    public final void draw(Graphics g, int x, int y)
    {
        int i = 0;
        while (i < parts.length)
        {
            parts[i].draw(g, x, y);
            i += 1;
        }
    }
    
    public final void read(DataInputStream dis)
            throws IOException
    {
        // Milliseconds; Animation.play compares it with differences of System.currentTimeMillis.
        duration = dis.readShort();
        int partCount = dis.readByte();
        parts = new AnimFrame[partCount];
        int i = 0;
        while (i < parts.length)
        {
            parts[i] = new AnimFrame();
            parts[i].read(dis);
            i += 1;
        }
        // partCount is reused here to hold the box count.
        partCount = dis.readByte();
        boxIds = new byte[partCount];
        xs = new short[partCount];
        ys = new short[partCount];
        widths = new byte[partCount];
        heights = new byte[partCount];
        i = 0;
        while (i < partCount)
        {
            boxIds[i] = dis.readByte();
            xs[i] = dis.readShort();
            ys[i] = dis.readShort();
            widths[i] = dis.readByte();
            heights[i] = dis.readByte();
            i += 1;
        }
    }
    
    public final void release()
    {
        int i = 0;
        while (i < parts.length)
        {
            parts[i].release();
            i += 1;
        }
    }
}
