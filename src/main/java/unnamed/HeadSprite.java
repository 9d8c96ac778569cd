/*
 * Draws a character portrait loaded from the packed image "/head/<id>" and the layout file
 * "/head/<id>.bin". When the stored width is positive, the layout gives a clip size, a draw
 * offset, part positions and, for each face entry, source rectangles for every part. draw then
 * paints the base image and overlays the parts of the entry whose stored value matches frameId. A
 * non-positive width marks a plain image that is drawn whole.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HeadSprite {

  /** 头像的唯一标识ID */
  public byte      headId;

  /** 头像图像数据 */
  private Image    image;

  /** 头像的图像框值 */
  private byte[] frameStates;

  /** 每个脸部组成部位的位移 */
  public short[]     partX;
  public short[]     partY;
  public short[][] srcX;
  public short[][] srcY;
  public short[][] srcWidth;
  public short[][] srcHeight;
  public short     width;
  public short     height;

  /** 绘制偏移 */
  public short     offsetX;
  public short     offsetY;

  /**
   * 创建角色头像。
   * @param headId byte
   */
  public HeadSprite(byte headId) {
    this.headId = headId;
    // 创建图像
    StringBuffer sb = new StringBuffer();
    sb.append("/head/");
    sb.append(headId);
    image = GraphicsUtil.loadPackedImage(sb.toString());
    sb.delete(0, sb.length()); // 加载数据信息
    sb.append("/head/");
    sb.append(headId);
    sb.append(".bin");
    DataInputStream dis = new DataInputStream( (new String()).getClass()
                                              .getResourceAsStream(sb.
        toString()));
    try {
      width = dis.readShort();
      if (width > 0) {
        height = dis.readShort();
        offsetX = dis.readShort();
        offsetY = dis.readShort();

        byte partCount = dis.readByte();
        partX = new short[partCount];
        partY = new short[partCount];
        for (int i = 0; i < partCount; i++) {
          partX[i] = dis.readShort();
          partY[i] = dis.readShort();
        }
        byte faceCount = dis.readByte();
        srcX = new short[faceCount][partCount];
        srcY = new short[faceCount][partCount];
        srcWidth = new short[faceCount][partCount];
        srcHeight = new short[faceCount][partCount];
        frameStates = new byte[faceCount];
        for (int i = 0; i < faceCount; i++) {
          frameStates[i] = dis.readByte();
          for (int j = 0; j < partCount; j++) {
            srcX[i][j] = dis.readShort();
            srcY[i][j] = dis.readShort();
            srcWidth[i][j] = dis.readShort();
            srcHeight[i][j] = dis.readShort();
          }
        }
      } else {
        // In this case width keeps the value read from the file, and the part arrays stay null,
        // which draw handles by taking its plain-image branch.
        this.height = (short) image.getHeight();
        this.offsetX = 0;
        this.offsetY = 0;
      }
      dis.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 绘制位于(x,y)的头像。
   *
   * @param g Graphics 用于绘图的Graphics对象。
   * @param x int 绘制位置的x坐标。
   * @param y int 绘制位置的y坐标。
   * @param frameId int 要绘制的图像框的值。
   */
  public final void draw(Graphics g, int x, int y, int frameId) {
    if (width > 0) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - offsetX, y - offsetY, 0);
      if (frameId < 0 || frameId > frameStates.length - 1) {
        return;
      }
      int frameIndex = 0;
      for (int i = 0; i < frameStates.length; i++) {
        if (frameStates[i] == frameId) {
          frameIndex = i;
          break;
        }
      }
      // Each part is drawn through drawImageRegionRotated, which clips to that part's rectangle
      // and then restores the portrait's clip.
      for (int i = 0; i < srcX[frameIndex].length; i++) {
        GraphicsUtil.drawImageRegionRotated(g, image,
            x + partX[i] - offsetX, y + partY[i] - offsetY,
            srcX[frameIndex][i], srcY[frameIndex][i],
            srcWidth[frameIndex][i], srcHeight[frameIndex][i],
            Sprite.TRANS_NONE);
      }
    } else {
      g.setClip(x, y, image.getWidth(), image.getHeight());
      g.drawImage(image, x, y, 0);
    }
  }

}
