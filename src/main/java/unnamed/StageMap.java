/*
 * Loads a stage map from resources and draws it through an off-screen tile buffer that wraps like
 * a ring, so scrolling repaints only newly exposed rows and columns. loadMap fills cells, tile
 * images, objects and the collision grid, then initBuffer paints the first view. render clamps the
 * scroll, paints the new strips with drawCells and copies the buffer to the screen in up to four
 * pieces. followTarget eases the scroll toward a Mover. saveState and loadState keep the map id,
 * scroll and player tile in a saved slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图系统 - 地块拼接 管理 渲染
 * 优化: 背景静态不变动，缓存在缓冲区，增量刷新。
 */
public final class StageMap {

	public int pixelWidth;
	public int pixelHeight;

	public int rowCount;
	public int colCount;
	public int gridWidth;
	public int gridHeight;

	/**
	 * Indexed [y][x] in detail cells that are detailScale pixels square. Mover.advance treats
	 * values of 1 or more as walls.
	 */
	public byte[][] collisionGrid;
	public MapCell[][] cells;
	public Image[] tileImages;
	public int tileSize;
	public int detailScale;
	public int detailSize;

	public int scrollX;
	public int scrollY;

	/**
	 * Pixel distances from the view's top, bottom and sides that followTarget keeps between the
	 * target and the edge it is heading toward.
	 */
	public int marginTop;
	public int marginBottom;
	public int marginSide;

	public String mapName = "NoName";
	public int mapId;

	private Image buffer;
	private Graphics bufferGraphics;
	/** 缓冲区大小 */
	private int viewWidth;
	public int viewHeight;
	/**
	 * Tile range currently painted into the buffer; render compares each new range with these to
	 * find the strips it must repaint.
	 */
	private int firstCol;
	private int firstRow;

	public int lastCol;
	public int lastRow;

	private DropTable[] digEvents;
	private HitRegion[] enemyGroups;

	/**
	 * Writes seven ints in the order loadState reads them: map id, scroll x, scroll y, player tile
	 * x, player tile y, facing and last town id.
	 */
	public final void saveState(int slot) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(mapId);
		dos.writeInt(scrollX);
		dos.writeInt(scrollY);
		dos.writeInt(Session.player.getTileX());
		dos.writeInt(Session.player.getTileY());
		dos.writeInt(Session.player.direction);
		dos.writeInt(Session.lastTownId);

		GraphicsUtil.saveRecord(baos.toByteArray(), "map", slot);
	}

	/**
	 * Does not load the map itself: it leaves the first six values in Session.mapData and restores
	 * Session.lastTownId. A missing slot throws a plain Exception.
	 */
	public static void loadState(int slot) throws Exception {
		byte[] data = GraphicsUtil.loadRecord("map", slot);
		if (data == null) throw new Exception();

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

		int mapId = dis.readInt();
		int posX = dis.readInt();
		int posY = dis.readInt();
		int battleX = dis.readInt();
		int battleY = dis.readInt();
		int facing = dis.readInt();
        Session.mapData = new int[]{mapId, posX, posY, battleX, battleY, facing}; // 加载时使用

		Session.lastTownId = dis.readInt();
	}

	/**
	 * Rounds the 320x240 view up to whole tiles and makes the buffer one tile larger on each axis.
	 * With tileSize 24, the width becomes 312+24 = 336 and the buffer 360. The buffer is created
	 * only on the first call and is cleared to black and fully repainted each time.
	 */
	private void initBuffer() {
		scrollX = 0;
		scrollY = 0;
        if (320 % tileSize  == 0) {
			viewWidth = 320;
		} else {
			viewWidth = (320 / tileSize * tileSize) + tileSize;
		}
        if (240 % tileSize == 0) {
			viewHeight = 240;
		} else {
			viewHeight = (240 / tileSize * tileSize) + tileSize;
		}
		if (buffer == null) {
			buffer = Image.createImage(viewWidth + tileSize, viewHeight + tileSize);
			bufferGraphics = buffer.getGraphics();
		}

		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

		refreshView();
	}

	public final void releaseResources() {
		cells = null;
		collisionGrid = null;
		tileImages = null;
		digEvents = null;
		enemyGroups = null;
	}

	/**
	 * Ids above 100 share the file of id % 100, so map 103 reads /map/3.map, while the dig and
	 * encounter files use the full id.
	 */
	public final void loadMap(int mapId) {
		this.mapId = mapId;
		releaseResources();
		marginTop = 160;
		marginSide = 213;
		marginBottom = marginTop - 30;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("/map/");
			if (this.mapId > 100) {
				sb.append(this.mapId % 100);
			} else {
				sb.append(mapId);
			}
			sb.append(".map");
			DataInputStream ds = new DataInputStream(this.getClass().getResourceAsStream(sb.toString()));
			mapName = ds.readUTF();
			colCount = ds.readShort();
			rowCount = ds.readShort();
			// Two bytes are stored for the tile size and two for the detail scale; only the second
			// of each is kept.
			tileSize = ds.readByte();
			tileSize = ds.readByte();
			detailScale = ds.readByte();
			detailScale = ds.readByte();
			detailSize = tileSize / detailScale;

			ds.readByte();
			int size = ds.readByte();
			tileImages = new Image[size];
			for (int i = 0; i < tileImages.length; i++) {
				sb.delete(0, sb.length());
				sb.append("/mapblock/");
				sb.append(ds.readByte());
				tileImages[i] = GraphicsUtil.loadPackedImage(sb.toString());
			}
			cells = new MapCell[rowCount][colCount];
			// Cells are stored column by column, four bytes each, while the array is indexed
			// [row][col].
			for (int x = 0; x < colCount; x++) {
				for (int y = 0; y < rowCount; y++) {
					byte tileIndex = ds.readByte();
					byte frame = ds.readByte();
					byte transform = ds.readByte();
					byte extraSet = ds.readByte();

					cells[y][x] = new MapCell(tileIndex, frame, transform, extraSet);
				}
			}

			// Tile events are collected here and fired only after the rest of the stream has been
			// read and closed.
			short len = ds.readShort();
			int[][] tileEvents = new int[len][3];
			for (int i = 0; i < len; i++) {
				short eventId = ds.readShort();
				short tx = ds.readShort();
				short ty = ds.readShort();
				tileEvents[i][0] = eventId;
				tileEvents[i][1] = tx;
				tileEvents[i][2] = ty;
			}

			short len2 = ds.readShort();
			for (int i = 0; i < len2; i++) {
				short type = ds.readShort();
				byte skin = ds.readByte();
				byte dir = ds.readByte();
				byte layer = ds.readByte();
				short col = ds.readShort();
				short row = ds.readShort();
				short extra1 = ds.readShort();
				short extra2 = ds.readShort();

				MapObject.addToLayer(type, col, row, skin, dir, layer, (short) i, extra1, extra2);
			}

			pixelWidth = colCount * tileSize;
			pixelHeight = rowCount * tileSize;
			gridWidth = pixelWidth / detailScale;
			gridHeight = pixelHeight / detailScale;
			// The collision grid is also stored column by column; its size is the map's pixel size
			// divided by detailScale.
			collisionGrid = new byte[gridHeight][gridWidth];
			for (int x = 0; x < gridWidth; x++) {
				for (int y = 0; y < gridHeight; y++) {
					collisionGrid[y][x] = ds.readByte();
				}
			}

			ds.close();

			for (int i = 0; i < tileEvents.length; i++) {
				onTileEvent(tileEvents[i][0], tileEvents[i][1], tileEvents[i][2]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		initBuffer();

		loadDigEvents();
		loadEnemyGroups();

		// Maps 1 to 6 store their id as Session.lastTownId.
		switch (this.mapId) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				Session.lastTownId = this.mapId;
				break;
		}
	}

	/**
	 * Reads a byte count followed by that many DropTable entries. Any failure, including a missing
	 * resource, leaves digEvents null, which findDigEvent treats as no digging.
	 */
	private void loadDigEvents() {
		StringBuffer sb = new StringBuffer();
		sb.append("/map/");
		sb.append(mapId);
		sb.append(".dig");

		DataInputStream ds = new DataInputStream(this.getClass().getResourceAsStream(sb.toString()));
		try {
			int len = ds.readByte();
			digEvents = new DropTable[len];
			for (int i = 0; i < digEvents.length; i++) {
				digEvents[i] = new DropTable(ds);
			}
			ds.close();
		} catch (Exception e) {
			digEvents = null;
		}
	}

	/**
	 * Same layout as the dig resource, read into HitRegion entries; a failure leaves enemyGroups
	 * null, which turns off encounters.
	 */
	private void loadEnemyGroups() {
		StringBuffer sb = new StringBuffer();
		sb.append("/map/");
		sb.append(mapId);
		sb.append(".en");

		DataInputStream ds = new DataInputStream(this.getClass().getResourceAsStream(sb.toString()));
		try {
			int len = ds.readByte();
			enemyGroups = new HitRegion[len];
			for (int i = 0; i < enemyGroups.length; i++) {
				enemyGroups[i] = new HitRegion(ds);
			}
			ds.close();
		} catch (Exception e) {
			enemyGroups = null;
		}
	}

	/**
	 * Event coordinates arrive in pixels and are converted to tiles before each event id spawns
	 * its NPC.
	 */
	private void onTileEvent(int eventId, int tx, int ty) {
		tx = tx / tileSize;
		ty = ty / tileSize;
		switch (eventId) {
			case 1:
				GameEngine.gameScene.spawnNpc(33, tx, ty, 1, "");
				break;

			case 2:
				GameEngine.gameScene.spawnNpc(34, tx, ty, 1, "");
				break;

			case 3:
				GameEngine.gameScene.spawnNpc(35, tx, ty, 10, "");
				break;

			case 4:
				GameEngine.gameScene.spawnNpc(36, tx, ty, 10, "");
				break;

			case 5:
				GameEngine.gameScene.spawnNpc(37, tx, ty, 10, "");
				break;

			case 6:
				GameEngine.gameScene.spawnNpc(38, tx, ty, 10, "");
				break;

			case 7:
				GameEngine.gameScene.spawnNpc(39, tx, ty, 10, "");
				break;

			case 8:
				GameEngine.gameScene.spawnNpc(40, tx, ty, 10, "");
				break;

			case 9:
				GameEngine.gameScene.spawnNpc(42, tx, ty, 50, "");
				break;

			case 10:
				GameEngine.gameScene.spawnNpc(41, tx, ty, 50, "");
				break;
		}
	}

	/**
	 * Returns -1 when register 10 is zero, when no dig table is loaded or when the 50% roll fails.
	 * Otherwise the first table that yields a positive id at the tile wins; if none does, the last
	 * table's result is returned.
	 */
	public final short findDigEvent(int tileX, int tileY) {
		if (GameEngine.scriptRunner.registers[10] == 0) return -1;
		if (digEvents == null) return -1;
		if (!GraphicsUtil.rollPercent(50)) {
			return -1;
		}

		short dropId = -1;
		for (int i = 0; i < digEvents.length; i++) {
			dropId = digEvents[i].pickItem(tileX, tileY);
			if (dropId > 0) break;
		}
		return dropId;
	}

	/**
	 * 渲染地图
	 */
	public final synchronized void render(Graphics g) {
		if (MainCanvas.rendering) return;

		// The scroll is clamped to the map's edges; with a letterbox, the visible height shrinks
		// by two bar heights.
		if (scrollX < 0) {
			scrollX = 0;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}

		if (scrollX > pixelWidth - 320) {
			scrollX = pixelWidth - 320;
		}
		if (MainCanvas.letterboxHeight > 0) {
			if (scrollY > pixelHeight - (240 - MainCanvas.letterboxHeight * 2)) {
				scrollY = pixelHeight - (240 - MainCanvas.letterboxHeight * 2);
			}
		} else {
			if (scrollY > pixelHeight - 240) {
				scrollY = pixelHeight - 240;
			}
		}

		// The last index can pass the map's size; drawCells skips anything beyond it.
		int newFirstCol = scrollX / tileSize;
		int newFirstRow = scrollY / tileSize;
		int newLastCol = (scrollX + viewWidth) / tileSize;
		int newLastRow = (scrollY + viewHeight) / tileSize;

		// Only the strip that came into view is painted, from one past the old edge to the new
		// one, and the other tiles stay in the buffer. Scrolling right from lastCol 13 to 14
		// repaints only column 14.
		if (newFirstCol != firstCol || newLastCol != lastCol) {
			if (newLastCol > lastCol) {
				drawCells(lastCol + 1, newFirstRow, newLastCol, newLastRow);
			} else if (newFirstCol < firstCol) {
				drawCells(newFirstCol, newFirstRow, firstCol - 1, newLastRow);
			}
			firstCol = newFirstCol;
			lastCol = newLastCol;
		}

		if (newFirstRow != firstRow || newLastRow != lastRow) {

			if (newLastRow > lastRow) {
				drawCells(newFirstCol, lastRow + 1, newLastCol, newLastRow);
			} else if (newFirstRow < firstRow) {
				drawCells(newFirstCol, newFirstRow, newLastCol, firstRow - 1);
			}
			firstRow = newFirstRow;
			lastRow = newLastRow;

		}

		int canvasW = buffer.getWidth();
		int canvasH = buffer.getHeight();

		// 缓冲区循环使用，视口跨越边界时分块绘制
		int startX = scrollX % canvasW;
		int startY = scrollY % canvasH;

		int endX = (scrollX + viewWidth) % canvasW;
		int endY = (scrollY + viewHeight) % canvasH;

		// An end offset smaller than the start means the view wraps past the buffer's edge on that
		// axis. With a 360-wide buffer, a 336 view and scrollX 100, start is 100 and end is 76, so
		// 260 pixels come from buffer x 100 and the remaining 76 from x 0.
		boolean isValidX = startX <= endX;
		boolean isValidY = startY <= endY;

		if (isValidX && isValidY) {
			drawTileRegion(g, startX, startY, viewWidth, viewHeight, 0, 0);
			return;
		}

		if (isValidY) {
			int w1 = canvasW - startX;
			drawTileRegion(g, startX, startY, w1, viewHeight, 0, 0);
			drawTileRegion(g, 0, startY, endX, viewHeight, w1, 0);
		} else if (isValidX) {
			int h1 = canvasH - startY;
			drawTileRegion(g, startX, startY, viewWidth, h1, 0, 0);
			drawTileRegion(g, startX, 0, viewWidth, endY, 0, h1);
		} else {
			int w1 = canvasW - startX;
			int h1 = canvasH - startY;
			drawTileRegion(g, startX, startY, w1, h1, 0, 0);
			drawTileRegion(g, 0, startY, endX, h1, w1, 0);
			drawTileRegion(g, startX, 0, w1, endY, 0, h1);
			drawTileRegion(g, 0, 0, endX, endY, w1, h1);
		}
	}

	/**
	 * Clips to the screen rectangle, shifted down by the letterbox, and draws the whole buffer
	 * offset so that buffer point (sx, sy) lands at (dx, dy).
	 */
	private void drawTileRegion(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
		g.setClip(dx, dy + MainCanvas.letterboxHeight, w, h);
		g.drawImage(buffer, dx - sx, dy - sy + MainCanvas.letterboxHeight, 0);
	}

	/**
	 * Each call moves the scroll a quarter of the way toward keeping the target inside the margin
	 * on its facing side and centred at 160 or 120 on the other axis. Facing up with marginTop
	 * 160, posY 400 and scrollY 300 gives 300 - (60 >> 2) = 285.
	 */
	public final void followTarget(Mover target) {

		switch (target.direction) {
			case 0:
				if (target.posY - scrollY < marginTop) {
					scrollY = scrollY - ((scrollY - (target.posY - marginTop)) >> 2);
				}
				if (target.posX - scrollX < 160) {

					scrollX = scrollX - ((scrollX - (target.posX - 160)) >> 2);
				} else if (target.posX - scrollX > 160) {

					scrollX += (target.posX - 160 - scrollX) >> 2;
				}
				break;

			case 1:
				if (target.posY - scrollY > 240 - marginBottom) {

					scrollY += (target.posY - 240 + marginBottom - scrollY) >> 2;
				}

				if (target.posX - scrollX < 160) {

					scrollX = scrollX - ((scrollX - (target.posX - 160)) >> 2);
				} else if (target.posX - scrollX > 160) {

					scrollX += (target.posX - 160 - scrollX) >> 2;
				}
				break;

			case 2:
				if (target.posX - scrollX < marginSide) {

					scrollX = scrollX - ((scrollX - (target.posX - marginSide)) >> 2);
				}

				if (target.posY - scrollY < 120) {

					scrollY = scrollY - ((scrollY - (target.posY - 120)) >> 2);
				} else if (target.posY - scrollY > 120) {
					scrollY += (target.posY - 120 - scrollY) >> 2;
				}
				break;

			case 3:
				if (target.posX - scrollX > 320 - marginSide) {

					scrollX += (target.posX - 320 + marginSide - scrollX) >> 2;
				}
				if (target.posY - scrollY < 120) {

					scrollY = scrollY - ((scrollY - (target.posY - 120)) >> 2);
				} else if (target.posY - scrollY > 120) {

					scrollY += (target.posY - 120 - scrollY) >> 2;
				}
				break;
		}

		if (scrollX < 0) {
			scrollX = 0;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}

		if (scrollX > pixelWidth - 320) {
			scrollX = pixelWidth - 320;
		}

		if (MainCanvas.letterboxHeight > 0) {
			if (scrollY > pixelHeight - (240 - MainCanvas.letterboxHeight * 2)) {
				scrollY = pixelHeight - (240 - MainCanvas.letterboxHeight * 2);
			}
		} else {
			if (scrollY > pixelHeight - 240) {
				scrollY = pixelHeight - 240;
			}
		}
	}

	/**
	 * Clamps the scroll, resets the painted range and repaints every tile of the current view into
	 * the buffer.
	 */
	private void refreshView() {
		if (scrollX < 0) {
			scrollX = 0;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}

		if (scrollX > pixelWidth - 320) {
			scrollX = pixelWidth - 320;
		}
		if (MainCanvas.letterboxHeight > 0) {
			if (scrollY > pixelHeight - (240 - MainCanvas.letterboxHeight * 2)) {
				scrollY = pixelHeight - (240 - MainCanvas.letterboxHeight * 2);
			}
		} else {
			if (scrollY > pixelHeight - 240) {
				scrollY = pixelHeight - 240;
			}
		}

		firstCol = scrollX / tileSize;
		firstRow = scrollY / tileSize;
		lastCol = (scrollX + viewWidth) / tileSize;
		lastRow = (scrollY + viewHeight) / tileSize;

		drawCells(firstCol, firstRow, lastCol, lastRow);
	}

	/**
	 * Buffer slots wrap per tile: a cell goes to (col mod buffer columns, row mod buffer rows), so
	 * with 15 buffer columns, map column 20 lands in slot 5.
	 */
	private void drawCells(int startCol, int startRow, int endCol, int endRow) {
		int colCnt = buffer.getWidth() / tileSize;
		int rowCnt = buffer.getHeight() / tileSize;
		int xx = 0;
		int yy = 0;
		for (int row = startRow; row <= endRow && row < rowCount; row++) {
			for (int col = startCol; col <= endCol && col < colCount; col++) {
				xx = col % colCnt * tileSize;
				yy = row % rowCnt * tileSize;
                cells[row][col].draw(bufferGraphics, xx, yy);
			}
		}
	}

	/**
	 * Gated by register 10 and a loaded encounter table; the chance per call is encounterSteps
	 * minus 15 percent.
	 */
	public final void triggerEncounter() {
		if (GameEngine.scriptRunner.registers[10] == 0) return;
		if (enemyGroups == null) return;
		int step = GameEngine.encounterSteps - 15;
		if (!GraphicsUtil.rollPercent(step)) {
			return;
		}

		// While repel is active on an allowed map the encounter is skipped; after more than 40
		// skips, repel switches off.
		if (GameEngine.repelActive && GameEngine.isEventAllowed(mapId)) {
			if (++GameEngine.retryCounter > 40) {
				GameEngine.repelActive = false;
				GameEngine.retryCounter = 0;
			}
			return;
		}

		short groupId = -1;
		// Counter value 6 suppresses encounters and 30 forces group 22; otherwise the first region
		// that gives a positive group at the player's tile is used.
		switch (Session.player.counters[1]){
			case 6:
				groupId = -1;
				break;
			case 30:
				groupId = 22;
				break;
			default:
				for (int i = 0; i < enemyGroups.length; i++) {
					groupId = (short) enemyGroups[i].valueAt(Session.player.getTileX(), Session.player.getTileY());
					if (groupId > 0) break;
				}
				break;
		}
		if (groupId < 0) return;

		MainCanvas.releaseMusic();

		GameEngine.battleGroupId = groupId;
		GameEngine.setScreen(32);
	}
}
