/*
 * Holds one drawable animation frame. read() takes a sheet id, region id, draw offsets and a
 * transform from a stream. It fetches the sheet image and the sheet's region table through static
 * tables on Animation, then copies the matching region's source rectangle into the public fields.
 * Sheet images are reference counted: each read() adds one reference and release() drops one, so
 * frames that share a sheet share one Image. draw() blits that region at the given point plus the
 * stored offsets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimFrame {

    private int spriteId; // id of the sprite sheet
    private byte regionId; // id of the region in the sheet
    public short srcX;
    public short srcY;
    public short srcW;
    public short srcH;
    public short offsetX; // draw offset from the given x
    public short offsetY; // draw offset from the given y
    public byte transform;
    private Image image;

    public final void draw(Graphics graphics, int x, int y) {
        // A frame with no image draws nothing. This is the case before read(), or when the sheet
        // lookup gave null.
        if (image != null) {
            GraphicsUtil.drawImageRegionRotated(
               graphics,
                image,
                x + offsetX,
                y + offsetY,
                srcX,
                srcY,
                srcW,
               srcH,
               transform);
        }
    }

    public final void read(DataInputStream dataStream) throws IOException {
        spriteId = dataStream.readUnsignedByte();
        // The sheet id must be stored before applyRegion, which looks up the region table by
        // spriteId. The image lookup here is also the step that counts this frame as a user of the
        // sheet.
        image = getCachedImage(new Integer(spriteId));
        regionId = dataStream.readByte();
        applyRegion(regionId);
        offsetX = dataStream.readShort();
        offsetY = dataStream.readShort();
        transform = dataStream.readByte();
    }


    // sheets are shared and reference counted
    private static Image getCachedImage(Integer imageKey) {
        Image obj = null;
       // On a hit the count goes up by one, so a sheet read by three frames ends at 3. On a miss
       // the image loads from /ani/<key> and the count starts at 1.
       if (Animation.sheetImages.containsKey(imageKey)) {
            obj = (Image)Animation.sheetImages.get(imageKey);
            int refCount = ((Integer)Animation.sheetRefCounts.get(imageKey)).intValue();
            Animation.sheetRefCounts.put(imageKey, new Integer(++refCount));
        } else {
            StringBuffer pathBuilder = new StringBuffer();
            pathBuilder.append("/ani/");
            pathBuilder.append(imageKey.intValue());
            obj = GraphicsUtil.loadPackedImage(pathBuilder.toString());
            Animation.sheetImages.put(imageKey, obj);
            Animation.sheetRefCounts.put(imageKey, new Integer(1));
        }
        return obj;
    }

    // each row: region id, x, y, width, height
    private static int[][] getCachedRegions(Integer resourceKey) {
        int[][] obj = null;
        // The region table is loaded from /ani/<key>.bin: a skipped short and a signed count byte,
        // then for each row a signed id byte, signed short x and y, and unsigned byte width and
        // height. On IOException nothing is cached and null is returned, so a later call tries
        // again.
        if (!Animation.sheetRegions.containsKey(resourceKey)) {
            try {
                StringBuffer pathBuilder = new StringBuffer();
                pathBuilder.append("/ani/");
                pathBuilder.append(resourceKey.intValue());
                pathBuilder.append(".bin");
                DataInputStream frameStream = new DataInputStream(
                      "".getClass().getResourceAsStream(pathBuilder.toString()));
                frameStream.readShort();
                byte frameCount = frameStream.readByte();
                obj = new int[frameCount][5];
                for (int i = 0; i < frameCount; i++) {
                    obj[i][0] = frameStream.readByte();
                    obj[i][1] = frameStream.readShort();
                    obj[i][2] = frameStream.readShort();
                    obj[i][3] = frameStream.readUnsignedByte();
                    obj[i][4] = frameStream.readUnsignedByte();
                }
                frameStream.close();
               Animation.sheetRegions.put(resourceKey, obj);
            } catch (IOException ioexception) {
               ioexception.printStackTrace();
               return null;
            }
        } else {
            obj =  (int[][])Animation.sheetRegions.get(resourceKey);
        }
        return obj;
   }

    private void applyRegion(byte type) throws IOException {
        int[][] frames = getCachedRegions(new Integer(spriteId));
        int i = 0;
        // A linear search stops at the first row whose id equals type. If no row matches, the src
        // fields keep whatever values they had.
        do {
            if (i >= frames.length) {
                break;
            }
            if (frames[i][0] == type) {
                srcX = (short) frames[i][1];
                srcY = (short) frames[i][2];
                srcW = (short) frames[i][3];
                srcH = (short) frames[i][4];
                break;
            }
            i++;
        } while (true);
    }


    public final void release() {
        Integer animKey = new Integer(spriteId);
        // The key must still be counted here, so each release() has to pair with one earlier
        // read() of the same sheet.
        int newRefCount = ((Integer)Animation.sheetRefCounts.get(animKey)).intValue();
        // When the last user goes, the region table is dropped along with the image, so the next
        // read() of that sheet reloads both from resources.
        if (--newRefCount <= 0) {
            Animation.sheetRefCounts.remove(animKey);
            Animation.sheetImages.remove(animKey);
            Animation.sheetRegions.remove(animKey);
        } else {
            Animation.sheetRefCounts.put(animKey, new Integer(newRefCount));
        }
    }

}
