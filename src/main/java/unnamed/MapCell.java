package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapCell {

	private byte tileIndex;
	private byte frame;
	private byte tileCol;
	private byte tileRow;
	private byte layer;

	public MapCell(byte tileIndex, byte frame, byte layer, byte extraSet) {
		this.tileIndex = tileIndex;
		this.frame = frame;
		this.layer = layer;

		if (this.tileIndex < 0) {
			tileCol = 0;
			tileRow = 0;
			return;
		}
		int colCount = GameWorld.map.tileImages[this.tileIndex].getWidth() / GameWorld.map.tileSize;
		tileCol = (byte) ((frame - 1) % colCount);
		tileRow = (byte) ((frame - 1) / colCount);
	}


	public final void draw(Graphics g, int dx, int dy) {
		if (tileIndex < 0 || frame < 1) return;

		GameUtil.drawImageRegionRotated(g, GameWorld.map.tileImages[tileIndex],
				dx, dy,
				GameWorld.map.tileSize * tileCol, GameWorld.map.tileSize * tileRow,
				GameWorld.map.tileSize, GameWorld.map.tileSize,
				layer);
	}

}
