/*
 * Holds item ids read from a stream with an inclusive tile rectangle, and picks one id at random
 * for a tile inside it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DropTable
{
  private byte minX;
  private byte minY;
  private byte maxX;
  private byte maxY;
  private short[] items;

  /**
   * Reads minX, minY, maxX, maxY, a signed byte count and that many shorts; a read failure only
   * prints the stack trace.
   */
  public DropTable( DataInputStream stream ) {
    try {
      this.minX = stream.readByte();
      this.minY = stream.readByte();
      this.maxX = stream.readByte();
      this.maxY = stream.readByte();

      byte count = stream.readByte();
      this.items = new short[count];
      for( int i = 0; i < count; ++i ) {
        this.items[i] = stream.readShort();
      }
    } catch( IOException e ) {
      e.printStackTrace();
    }

  }

  public final short pickItem(int tileX, int tileY) {
    if( tileX >= this.minX
        && tileX <= this.maxX
        && tileY >= this.minY
        && tileY <= this.maxY) {
      int index = GraphicsUtil.randomInRange( 0, this.items.length - 1 );
      return this.items[index];
    }
		else
    {
      // Outside the rectangle the result is -1.
      return -1;
    }
  }

}
