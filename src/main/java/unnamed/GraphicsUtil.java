package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GraphicsUtil {

  /**
   * The only random source; every random call in this class goes through nextRandom.
   */
  private static Random random = new Random();

  /** PNG文件头 */
  public static final byte[] pngHeader = {
      // PNG标识符
      (byte) 137, 80, 78, 71, 13, 10, 26, 10,
      // IHDR大小
      0, 0, 0, 13,
      // IHDR数据块
      73, 72, 68, 82};

  /** PNG文件尾 */
  public static final byte[] pngTrailer = {
      // 用4字节表示IEND块大小，其值为0
      0, 0, 0, 0,
      // IEND块数据
      73, 69, 78, 68,
      // CRC
      (byte) 174, 66, 96, (byte) 130};

  /**
   * Adds ".png" only when that text appears nowhere in the name. Returns null if loading fails,
   * because the exception is only printed.
   */
  public static Image loadPngImage(String name) {
    Image img = null;
    try {
      if (name.indexOf(".png") == -1) {
        name = name + ".png";
      }
      img = Image.createImage(name);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return img;
  }

  /**
   * 从自制的图像文件中加载Image对象。
   *
   * @param path String 文件名。
   * @return 加载得到的Image对象。
   */
  public static Image loadPackedImage(String path) {
    Image img = null;
    try {
      // 读取自行封装的图像文件：先是数据长度，其后为PNG文件头尾之间的数据。
      DataInputStream dis = new DataInputStream(
          (new String()).getClass().getResourceAsStream(path));
      byte[] data = new byte[dis.readInt()];
      for (int i = 0; i < data.length; i++) {
        data[i] = dis.readByte();
      }
      dis.close();
      // 合成PNG文件。
      byte[] imageData = new byte[pngHeader.length
          + data.length
          + pngTrailer.length];
      int idx = 0;
      for (int i = 0; i < pngHeader.length; i++) {
        imageData[idx + i] = pngHeader[i];
      }
      idx += pngHeader.length;
      for (int i = 0; i < data.length; i++) {
        imageData[idx + i] = data[i];
      }
      idx += data.length;
      for (int i = 0; i < pngTrailer.length; i++) {
        imageData[idx + i] = pngTrailer[i];
      }
      // 从PNG文件数据中创建图像。
      img = Image.createImage(imageData, 0, imageData.length);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return img;
  }

  /**
   * 将一个字符串分割为多个子串。必须保证字体对象已经设定好正确的字号。
   *
   * @param f Font 要分割的字符串所使用的字体。
   * @param s String 要分割的字符串。
   * @param width int 子串最大宽度。
   * @return String[] 分割结果。
   */
  public static String[] wrapText(Font f, String s, int width) {
    String[] result = null;
    Vector vector = new Vector();
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < s.length(); i++) {
      String str = sb.toString() + s.charAt(i);
      if (f.stringWidth(str) > width || s.charAt(i) == '|') {
        vector.addElement(sb.toString());
        sb.delete(0, sb.toString().length());
        if (s.charAt(i) != '|') {
          sb.append(s.charAt(i));
        }
      } else {
        sb.append(s.charAt(i));
      }
    }

    vector.addElement(sb.toString());
    result = new String[vector.size()];
    vector.copyInto(result);
    return result;
  }

  /**
   * 保存一条记录到数据库。
   *
   * @param data byte[] 要保存的数据。
   * @param storeName String 数据库名。
   * @param recordID int 数据库的id。
   */
  public static void saveRecord(byte[] data, String storeName, int recordID) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(storeName, true);
      if (rs.getNextRecordID() <= recordID) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(recordID, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  /**
   * 载入记录。
   *
   * @param storeName String 数据库名。
   * @param recordID int 数据库的id。
   * @return byte[] 记录的数据。
   */
  public static byte[] loadRecord(String storeName, int recordID) {
    byte[] output = null;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(storeName, false);
      output = rs.getRecord(recordID);
      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return output;
  }

  /**
   * 确定指定名字的数据库是否存在。
   *
   * @param storeName String 数据库的名字。
   * @return boolean true - 数据库存在; false - 不存在。
   */
  public static boolean recordStoreExists(String storeName) {
    boolean found = false;
    // listRecordStores returns null when the suite owns no stores, which is handled by returning
    // false before the scan.
    String recordStores[] = RecordStore.listRecordStores();
    if (recordStores == null) {
      return false;
    }
    for (int i = recordStores.length; --i >= 0;) {
      if (recordStores[i].equals(storeName)) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * 用指定的字边和填充颜色绘制字符串。
   *
   * @param g Graphics 用于绘图的Graphics对象。
   * @param s String 要绘制的字符串。
   * @param x int 绘制位置的x坐标。
   * @param y int 绘制位置的y坐标。
   * @param anchor int 绘制位置的锚点。
   * @param outlineColor int 字边的颜色。
   * @param fillColor int 填充的颜色。
   */
  public static void drawOutlinedString(Graphics g,
                                        String s,
                                        int x,
                                        int y,
                                        int anchor,
                                        int outlineColor,
                                        int fillColor) {
    // The four copies shifted by one pixel form the outline, and the fill colour is drawn last so
    // it sits on top of them.
    g.setColor(outlineColor);
    g.drawString(s, x - 1, y, anchor);
    g.drawString(s, x + 1, y, anchor);
    g.drawString(s, x, y - 1, anchor);
    g.drawString(s, x, y + 1, anchor);
    g.setColor(fillColor);
    g.drawString(s, x, y, anchor);
  }

  /**
   * 将图像区域变换后绘制到目标位置。
   *
   * @param g Graphics 用于绘图的Graphics对象。
   * @param img Image 源图像。
   * @param x int 目标位置的x坐标。
   * @param y int 目标位置的y坐标。
   * @param x_src int 源区域的x坐标。
   * @param y_src int 源区域的y坐标。
   * @param w int 源区域的宽度。
   * @param h int 源区域的高度。
   * @param transform int 变换模式，见 Sprite 类中的常量；无效值按不变换处理。
   */
  public static void drawImageRegionRotated(Graphics g,
                                            Image img,
                                            int x,
                                            int y,
                                            int x_src,
                                            int y_src,
                                            int w,
                                            int h,
                                            int transform) {
    try {
      if (transform > Sprite.TRANS_MIRROR_ROT90) {
        transform = Sprite.TRANS_NONE;
      }
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      // 模式4~7会交换宽高
      if (transform < Sprite.TRANS_MIRROR_ROT270) {
        g.setClip(x, y, w, h);
      } else {
        g.setClip(x, y, h, w);
      }
      g.drawRegion(img, x_src, y_src, w, h, transform, x, y, 0);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 产生一个随机数。
   *
   * @return int 随机数。
   */
  private static int nextRandom() {
    // Shifting left and then unsigned right clears the sign bit, giving 0 to Integer.MAX_VALUE; -1
    // becomes 0x7FFFFFFF.
    return random.nextInt() << 1 >>> 1;
  }

  /**
   * 返回一个指定范围内的随机整数。
   *
   * @param minVal int 指定范围的下界。
   * @param maxVal int 指定范围的上界。
   * @return int 返回的整数。
   */
  public static int randomInRange(int minVal, int maxVal) {
    if (minVal >= maxVal) {
      return minVal;
    }
    // Both bounds are inclusive: for 1 to 100, the value is nextRandom() % 100 + 1. A range wider
    // than int overflows the span.
    return nextRandom() % (maxVal - minVal + 1) + minVal;
  }

  /**
   * 根据百分比模拟一次几率判定。
   *
   * @param rate int 1~100，百分率。
   * @return boolean 判定是否通过。
   */
  public static boolean rollPercent(int rate) {
    // Passes when the roll is at most rate: rate 30 passes on 30 of the 100 values, 0 never
    // passes, and 100 or more always passes.
    if (randomInRange(1, 100) > rate) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Reads an unsigned short count, then that many 2-byte chars.
   */
  public static String readCharString(DataInputStream dis) throws Exception {
    int len = dis.readUnsignedShort();
    StringBuffer sb = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      sb.append(dis.readChar());
    }
    return sb.toString();
  }

  /**
   * The char at offset holds the length, and the text follows it: a length of 3 at offset 5 reads
   * chars 6, 7 and 8.
   */
  public static String readPrefixedString(String src, int offset) {
    short length = (short) src.charAt(offset);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < length; i++) {
      sb.append(src.charAt(offset + i + 1));
    }
    return sb.toString();
  }

  /**
   * Reads a signed short byte count followed by UTF-8 bytes. Any failure, including a negative
   * count, returns an empty string instead of throwing.
   */
  public static String readUtf8String(DataInputStream dis) {
    try {
      short length = dis.readShort();
      byte[] data = new byte[length];
      for (int i = 0; i < data.length; i++) {
        data[i] = dis.readByte();
      }
      return new String(data, "UTF-8");
    } catch (Exception ex) {
    }
    return new String("");
  }

  /**
   * 用长方形检测法判定两个矩形区域是否重叠。
   */
  public static boolean rectsOverlap(int r1x,
                                     int r1y,
                                     int r1width,
                                     int r1height,
                                     int r2x,
                                     int r2y,
                                     int r2width,
                                     int r2height) {
    // Compares the distance between centres with half the summed sizes, so edges that touch count
    // as overlapping: (0,0,10,10) and (10,0,10,10) have dx 10 and a limit of 10, so the result is
    // true. The halving shifts round down.
    int dx = Math.abs(r1x + (r1width >> 1) - (r2x + (r2width >> 1)));
    int dy = Math.abs(r1y + (r1height >> 1) - (r2y + (r2height >> 1)));

    return (dx <= (r1width + r2width) >> 1 && dy <= (r1height + r2height) >>
            1);
  }

  /**
   * 绘制一个圆角矩形面板。
   *
   * @param g Graphics 用于绘图的Graphics对象。
   * @param x int 左上角x坐标。
   * @param y int 左上角y坐标。
   * @param w int 宽度。
   * @param h int 高度。
   * @param type int 类型，0与其他值使用不同的配色；只有0绘制角端图像。
   */
  public static void drawPanel(Graphics g,
                               int x,
                               int y,
                               int w,
                               int h,
                               int type) {
    g.setClip(0, 0, 320, 240);
    // 绘制圆角边框
    // 边框的轮廓色
    if (type == 0) {
      g.setColor(0x3A517D);
    } else {
      g.setColor(0x004550);
    }
    g.drawLine(x + 9, y, x + w - 9, y);
    g.drawLine(x, y + 9, x, y + h - 9);
    g.drawLine(x + w - 1, y + 9, x + w - 1, y + h - 9);
    g.drawLine(x + 9, y + h - 1, x + w - 9, y + h - 1);
    // 边框的亮光色
    if (type == 0) {
      g.setColor(0x80EBF6);
    } else {
      g.setColor(0xEA8624);
    }
    g.drawRect(x + 9, y + 1, w - 18, 1);
    g.drawRect(x + 1, y + 9, 1, h - 18);
    g.drawRect(x + w - 3, y + 9, 1, h - 18);
    g.drawRect(x + 9, y + h - 3, w - 18, 1);

    if (type == 0) {
      g.setColor(0x3A517D);
    } else {
      g.setColor(0x004550);
    }
    g.drawLine(x + 9, y + 3, x + w - 9, y + 3);
    g.drawLine(x + 3, y + 9, x + 3, y + h - 9);
    g.drawLine(x + w - 4, y + 9, x + w - 4, y + h - 9);
    g.drawLine(x + 9, y + h - 4, x + w - 9, y + h - 4);

    // 边框内容
    if (type == 0) {
      g.setColor(0xC2EAF6);
    } else {
      g.setColor(0x098595);
    }
    g.fillRect(x + 4, y + 4, w - 8, h - 8);

    // 绘制角端
    if (type == 0) {
      GraphicsUtil.drawImageRegionRotated(g, GameEngine.cornerImage,
                                          x, y, 0, 0, 9, 9, Sprite.TRANS_NONE);
      GraphicsUtil.drawImageRegionRotated(g, GameEngine.cornerImage,
                                          x + w - 9, y, 0, 0, 9, 9,
                                          Sprite.TRANS_ROT90);
      GraphicsUtil.drawImageRegionRotated(g, GameEngine.cornerImage,
                                          x, y + h - 9, 0, 0, 9, 9,
                                          Sprite.TRANS_MIRROR_ROT180);
      GraphicsUtil.drawImageRegionRotated(g, GameEngine.cornerImage,
                                          x + w - 9, y + h - 9, 0, 0, 9, 9,
                                          Sprite.
          TRANS_MIRROR_ROT90);
    }

    g.setClip(0, 0, 320, 240);
  }

  /**
   * Each key may be a String or an Image, and any other type is ignored. Both are anchored at the
   * bottom, at y 235. lineType 1 draws them at inset positions, and any other value draws them
   * near the screen edges.
   */
  public static void drawSoftKeys(Graphics g,
                                  Object leftKey,
                                  Object rightKey,
                                  int lineType) {
    int leftX, leftY, rightX, rightY;
    if (lineType == 1) {
      leftX = 33 + 4;
      leftY = 235;
      rightX = 197 + 4;
      rightY = 235;
    } else {
      leftX = 5;
      leftY = 235;
      rightX = 315;
      rightY = 235;
    }
    g.setClip(0, 0, 320, 240);
    if (rightKey != null) {
      if (rightKey instanceof String) {
        g.drawString(rightKey.toString(), rightX, rightY,
                     Graphics.BOTTOM | Graphics.RIGHT);
      } else if (rightKey instanceof Image) {
        g.drawImage( (Image) rightKey, rightX, rightY,
                    Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
    if (leftKey != null) {
      if (leftKey instanceof String) {
        g.drawString(leftKey.toString(), leftX, leftY,
                     Graphics.BOTTOM | Graphics.LEFT);
      } else if (leftKey instanceof Image) {
        g.drawImage( (Image) leftKey, leftX, leftY,
                    Graphics.BOTTOM | Graphics.LEFT);
      }
    }
  }

  /**
   * 用指定的颜色涂满整个屏幕。
   *
   * @param color int 颜色。
   * @param g Graphics 用于绘图的Graphics对象。
   */
  public static void fillBackground(int color, Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.setColor(color);
    g.fillRect(0, 0, 320, 240);
  }

  /**
   * 绘制一个渐变，用startColor和endColor进行插值。
   *
   * @param g Graphics 绘图用的对象。
   * @param startColor int 源颜色。
   * @param endColor int 目标颜色。
   * @param x int x坐标。
   * @param y int y坐标。
   * @param w int 宽度。
   * @param h int 高度。
   * @param horizontal boolean true-水平方向渐变；false-垂直方向渐变。
   */
  private static void drawGradientStrip(Graphics g,
                                        int startColor,
                                        int endColor,
                                        int x,
                                        int y,
                                        int w,
                                        int h,
                                        boolean horizontal) {
    int startR = startColor / 256 / 256, startG = startColor / 256 % 256,
        startB = startColor & 0xff;
    int stopR = endColor / 256 / 256, stopG = endColor / 256 % 256,
        stopB = endColor & 0xff;

    if (horizontal) {
      int deltaR = ( (stopR - startR) * 100) / w, deltaG = ( (stopG -
          startG) *      100) / w, deltaB = ( (stopB - startB) * 100) / w;
      for (int i = 0; i < w; i++) {
        g.setColor(startR + deltaR * i / 100, startG + deltaG * i / 100,
                   startB + deltaB * i / 100);
        // Each pass outlines a rectangle from column x+i to the right edge, so later passes draw
        // over the earlier ones from the left.
        g.drawRect(x + i, y, w - i, h);
      }
    } else {
      int deltaR = ( (stopR - startR) * 100) / h, deltaG = ( (stopG -
          startG) *      100) / h, deltaB = ( (stopB - startB) * 100) / h;
      for (int i = 0; i < h; i++) {
        g.setColor(startR + deltaR * i / 100, startG + deltaG * i / 100,
                   startB + deltaB * i / 100);
        g.drawRect(x, y + i, w, h - i);
      }
    }
  }

  /**
   * 绘制一个渐变，用startColor和endColor进行插值。
   *
   * @param g Graphics 绘图用的对象。
   * @param startColor int 源颜色。
   * @param endColor int 目标颜色。
   * @param x int x坐标。
   * @param y int y坐标。
   * @param w int 宽度。
   * @param h int 高度。
   * @param gradientType int 0-水平渐变；1-水平逆渐变；2-垂直渐变；3-垂直逆渐变。
   */
  public static void drawGradientMode(Graphics g,
                                      int startColor,
                                      int endColor,
                                      int x,
                                      int y,
                                      int w,
                                      int h,
                                      int gradientType) {
    // Types 1 and 3 swap the two colours to reverse the direction. Any other value draws nothing.
    switch (gradientType) {
      case 0:
        drawGradientStrip(g, startColor, endColor, x, y, w, h, true);
        break;
      case 1:
        drawGradientStrip(g, endColor, startColor, x, y, w, h, true);
        break;
      case 2:
        drawGradientStrip(g, startColor, endColor, x, y, w, h, false);
        break;
      case 3:
        drawGradientStrip(g, endColor, startColor, x, y, w, h, false);
        break;
    }
  }
}
