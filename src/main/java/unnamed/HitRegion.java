package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A rectangular region with an assigned value.
 * <p>
 * Coordinates are stored as bytes.
 */
public final class HitRegion {

	private byte minX;
	private byte minY;

	/**
	 * Inclusive maximum X/Y bounds 
	 */
	private byte maxX, maxY;

	/**
	 * Value assigned to this region.
	 */
	private byte value;

	/**
	 * Creates a region from a stream containing five bytes:
	 * {@code minX, minY, maxX, maxY, value}.
	 */
	public HitRegion(DataInputStream source) {
		try {
			// Read order is minX, minY, maxX, maxY, value. Bytes are signed, so bounds range from
			// -128 to 127.
			minX = source.readByte();
			minY = source.readByte();
			maxX = source.readByte();
			maxY = source.readByte();
			value = source.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns {@link #value} if {@code (x,y)} lies within this region; otherwise {@code -1}.
	 * Bounds are inclusive
	 */
	public final int valueAt(int x, int y) {
		// Example: minX 0 and maxX 10 accept x = 10 but not 11. A stored value of -1 cannot be
		// told apart from a miss.
		if (x < minX || x > maxX || y < minY || y > maxY) {
			return -1;
		} else {
			return value;
		}
	}
}
