package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DropTable
{
  private byte minLevel;
  private byte minRoll;
  private byte maxLevel;
  private byte maxRoll;
  private short[] items;

  public DropTable( DataInputStream stream ) {
    try {
      this.minLevel = stream.readByte();
      this.minRoll = stream.readByte();
      this.maxLevel = stream.readByte();
      this.maxRoll = stream.readByte();

      byte count = stream.readByte();
      this.items = new short[count];
      for( int i = 0; i < count; ++i ) {
        this.items[i] = stream.readShort();
      }
    } catch( IOException e ) {
      e.printStackTrace();
    }

  }

  public final short pickItem(int level, int roll) {
    if( level >= this.minLevel
        && level <= this.maxLevel
        && roll >= this.minRoll
        && roll <= this.maxRoll) {
      int index = GraphicsUtil.randomInRange( 0, this.items.length - 1 );
      return this.items[index];
    }
		else
    {
      return -1;
    }
  }

}
