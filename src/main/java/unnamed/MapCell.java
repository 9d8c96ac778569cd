/*
 * A single map cell: which tile sheet it uses, which frame of that sheet and which transform,
 * drawn into the map buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapCell {

	private byte tileIndex;
	private byte frame;
	private byte tileCol;
	private byte tileRow;
	private byte transform;

	public MapCell(byte tileIndex, byte frame, byte transform, byte extraSet) {
		this.tileIndex = tileIndex;
		this.frame = frame;
		this.transform = transform;

		if (this.tileIndex < 0) {
			tileCol = 0;
			tileRow = 0;
			return;
		}
		int colCount = Session.map.tileImages[this.tileIndex].getWidth() / Session.map.tileSize;
		// Frames count from 1 in row-major order across the sheet. With 4 columns, frame 6 gives
		// (6-1)%4 = column 1 and (6-1)/4 = row 1.
		tileCol = (byte) ((frame - 1) % colCount);
		tileRow = (byte) ((frame - 1) / colCount);
	}


	public final void draw(Graphics g, int dx, int dy) {
		// A negative tile index or a frame below 1 marks an empty cell, which draws nothing.
		if (tileIndex < 0 || frame < 1) return;

		GraphicsUtil.drawImageRegionRotated(g, Session.map.tileImages[tileIndex],
				dx, dy,
				Session.map.tileSize * tileCol, Session.map.tileSize * tileRow,
				Session.map.tileSize, Session.map.tileSize,
				transform);
	}

}
