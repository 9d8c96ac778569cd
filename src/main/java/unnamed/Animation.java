/*
 * Loads a frame-based animation from the "/ani/<id>.act" resource, steps through its frames by
 * elapsed wall-clock time, and draws the current frame. The constructor skips a leading short,
 * then reads a frame count and each AnimationFrame in turn. play is meant to be called on every
 * tick: the first call starts playback, and later calls advance one frame once the current frame's
 * duration has passed. isStopped reports when the loop count has run out. The box getters read
 * hit-box data from the frame after the current one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
    public static Hashtable sheetImages = new Hashtable();
    public static Hashtable sheetRegions = new Hashtable();
    public static Hashtable sheetRefCounts = new Hashtable();
    public short id;
    public AnimationFrame[] frames;
    public int frameIndex;
    public boolean playing = false;
    /**
     * Loops left to play. It drops by one each time the last frame is passed, and playback ends
     * when it reaches zero. A negative count moves away from zero, so it does not stop by counting
     * down.
     */
    public int loops = 0;
    /**
     * Time in milliseconds at which the current frame began showing. play measures the frame's
     * duration against it.
     */
    public long startTime;
    
    public Animation(int animId)
    {
        id = (short)animId;
        StringBuffer path = new StringBuffer();
        path.append("/ani/");
        path.append(id);
        path.append(".act");
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream(path.toString()));
            // The leading short is read only to skip it; the frame data follows it.
            dis.readShort();
            readFrames(dis);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null) {
                    dis.close();
                }
            }
            catch (Exception e) {}
        }
    }
    
    private void readFrames(DataInputStream dis)
            throws IOException
    {
        // The count is a signed byte, so a file can describe at most 127 frames.
        int frameCount = dis.readByte();
        frames = new AnimationFrame[frameCount];
        int i = 0;
        while (i < frames.length)
        {
            frames[i] = new AnimationFrame();
            frames[i].read(dis);
            i += 1;
        }
    }
    
    /**
     * Calling with a loopCount of 0 while stopped does nothing. Once playing, loopCount is
     * ignored, and each call advances at most one frame, and only after the current frame's
     * duration has elapsed.
     */
    public final synchronized void play(int loopCount)
    {
        if (!playing)
        {
            if (loopCount == 0)
            {
                return;
            }
            loops = loopCount;
            playing = true;
            frameIndex = 0;
            startTime = System.currentTimeMillis();
        }
        else if (System.currentTimeMillis() - startTime >= frames[frameIndex].duration)
        {
            // The timer restarts at the current time rather than moving forward by the duration,
            // so a late call stretches the frame instead of being caught up.
            startTime = System.currentTimeMillis();
            // The post-increment compares the old index, so the loop completes when the frame that
            // just finished was the last one. Example: with 3 frames, frameIndex 2 becomes 3, and
            // since 2 >= 2 one loop is counted.
            if (frameIndex++ >= frames.length - 1)
            {
                loops -= 1;
                if (loops == 0)
                {
                    // Stepping back leaves frameIndex on the last frame, so draw keeps showing the
                    // final frame after playback ends.
                    frameIndex -= 1;
                    playing = false;
                    return;
                }
                frameIndex = 0;
            }
        }
    }
    
    public final void draw(Graphics g, int x, int y)
    {
        frames[frameIndex].draw(g, x, y);
    }
    
    public final boolean isStopped()
    {
        if (playing)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Looks ahead to the next frame, wrapping to frame 0 from the last frame. Returns the x of the
     * first box whose id matches, or 0 if none matches. Example: with 4 frames and frameIndex 3,
     * it reads frame 0.
     */
    public final short getBoxX(int id)
    {
        int idx = frameIndex + 1 > frames.length - 1 ? 0 : frameIndex + 1;
        int i = 0;
        for (i = 0; i < frames[idx].boxIds.length; i++)
        {
            if (frames[idx].boxIds[i] == id)
            {
                return frames[idx].xs[i];
            }
        }
        return 0;
    }
    
    /**
     * Same next-frame choice and search as getBoxX, but returns the box's y.
     */
    public final short getBoxY(int id)
    {
        int idx = frameIndex + 1 > frames.length - 1 ? 0 : frameIndex + 1;
        int i = 0;
        for (i = 0; i < frames[idx].boxIds.length; i++)
        {
            if (frames[idx].boxIds[i] == id)
            {
                return frames[idx].ys[i];
            }
        }
        return 0;
    }
    
    public final byte getBoxWidth(int id)
    {
        int idx = frameIndex + 1 > frames.length - 1 ? 0 : frameIndex + 1;
        int i = 0;
        for (i = 0; i < frames[idx].boxIds.length; i++)
        {
            if (frames[idx].boxIds[i] == id)
            {
                return frames[idx].widths[i];
            }
        }
        return 0;
    }
    
    public final byte getBoxHeight(int id)
    {
        int idx = frameIndex + 1 > frames.length - 1 ? 0 : frameIndex + 1;
        int i = 0;
        for (i = 0; i < frames[idx].boxIds.length; i++)
        {
            if (frames[idx].boxIds[i] == id)
            {
                return frames[idx].heights[i];
            }
        }
        return 0;
    }
    
    /**
     * Steps exactly one frame, ignoring elapsed time and leaving startTime unchanged. It uses the
     * same loop counting as play.
     */
    public final void advanceFrame()
    {
        if (frameIndex++ >= frames.length - 1)
        {
            loops -= 1;
            if (loops == 0)
            {
                frameIndex -= 1;
                playing = false;
                return;
            }
            frameIndex = 0;
        }
    }
    
    /**
     * Any exception is swallowed, for example when frames is still null after a failed load, so
     * release can be called without checks.
     */
    public final void release()
    {
        try
        {
            int i = 0;
            while (i < frames.length)
            {
                frames[i].release();
                i += 1;
            }
        }
        catch (Exception e) {}
    }
}
