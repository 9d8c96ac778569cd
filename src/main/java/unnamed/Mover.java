package unnamed;

/**
 * 移动者
 */
public abstract class Mover extends Entity {

	public int state = 0;
	public int resumeState;

	/**
	 * 0 moves up (posY decreases), 1 moves down, 2 moves left and 3 moves right, as advance and
	 * chooseDirection use it.
	 */
	public int direction = 0;
	// 脚步大小
	public int step = 4;

	public Animation hitBox;

	public int spawnCol;
	public int spawnRow;

	public int col;
	public int row;
	/**
	 * Chooses the axis updateDirection steers on: 0 turns toward the column center, 1 turns toward
	 * the row's foot line.
	 */
	public int turnAxis;

	public boolean blocked;

	public boolean active;

	/**
	 * With tileSize 16, col 2 and row 3 give posX 2*16+8 = 40 and posY 3*16+16-4 = 60.
	 */
	public final void place(int col, int row, int dir) {
		posX = col * Session.map.tileSize + Session.map.tileSize / 2;
		posY = row * Session.map.tileSize + Session.map.tileSize - 4;
		direction = dir;
	}

	/**
	 * Samples three points one step beyond the hit box's leading edge (both corners and the
	 * midpoint), divided down to collision-grid cells. Returns 9 when all three are open, when no
	 * check is asked or when there is no hit box. Returns 10 when all are blocked or a point falls
	 * outside the grid. Otherwise it returns a sideways direction toward the open corner.
	 */
	public final int chooseDirection(boolean checkCollision, int collisionLimit) {
		int rv = 9;
		if (hitBox == null) return rv;
		short boxX = hitBox.getBoxX(0);
		short boxY = hitBox.getBoxY(0);
		byte boxW = hitBox.getBoxWidth(0);
		byte boxH = hitBox.getBoxHeight(0);

		int[][] points = new int[3][2];
		switch (direction) {
			case 0:
				points[0][0] = (posX + boxX) / Session.map.detailScale;
				points[0][1] = (posY + boxY - step) / Session.map.detailScale;

				points[1][0] = (posX + boxX + (boxW >> 1)) / Session.map.detailScale;
				points[1][1] = points[0][1];

				points[2][0] = (posX + boxX + boxW) / Session.map.detailScale;
				points[2][1] = points[0][1];
				break;


			case 1:
				points[0][0] = (posX + boxX) / Session.map.detailScale;
				points[0][1] = (posY + (boxY + boxH) + step) / Session.map.detailScale;

				points[1][0] = (posX + boxX + (boxW >> 1)) / Session.map.detailScale;
				points[1][1] = points[0][1];

				points[2][0] = (posX + boxX + boxW) / Session.map.detailScale;
				points[2][1] = points[0][1];
				break;


			case 2:
				points[0][0] = (posX + boxX - step) / Session.map.detailScale;
				points[0][1] = (posY + boxY) / Session.map.detailScale;

				points[1][0] = points[0][0];
				points[1][1] = (posY + boxY + (boxH >> 1)) / Session.map.detailScale;

				points[2][0] = points[0][0];
				points[2][1] = (posY + boxY + boxH) / Session.map.detailScale;

				break;

			case 3:
				points[0][0] = (posX + boxX + boxW + step) / Session.map.detailScale;
				points[0][1] = (posY + boxY) / Session.map.detailScale;

				points[1][0] = points[0][0];
				points[1][1] = (posY + boxY + (boxH >> 1)) / Session.map.detailScale;

				points[2][0] = points[0][0];
				points[2][1] = (posY + boxY + boxH) / Session.map.detailScale;
				break;
		}

		if (!checkCollision) {
			return rv;
		}
		boolean[] passable = new boolean[3];
		for (int i = 0; i < 3; i++) {
			byte layer = 0;
			try {

				// An index outside the grid throws, and that is treated as fully blocked.
				layer = Session.map.collisionGrid[points[i][1]][points[i][0]];
			} catch (RuntimeException re) {

				return 10;
			}
			// A cell blocks once its value reaches collisionLimit; advance passes 1, so only cells
			// holding 0 or less are walkable there.
			if (layer >= collisionLimit) {
				passable[i] = false;
			} else {
				passable[i] = true;
			}
		}

		// 三点全通返回 9，仅一侧可通时侧移，全堵返回 10
		switch (direction) {
			case 0:
				if (passable[0] && passable[1] && passable[2]) return rv;
				if (passable[0]) return 2;
				if (passable[2]) return 3;
				return 10;

			case 1:
				if (passable[0] && passable[1] && passable[2]) return rv;
				if (passable[0]) return 2;
				if (passable[2]) return 3;
				return 10;

			case 2:
				if (passable[0] && passable[1] && passable[2]) return rv;
				if (passable[0]) return 0;
				if (passable[2]) return 1;
				return 10;

			case 3:
				if (passable[0] && passable[1] && passable[2]) return rv;
				if (passable[0]) return 0;
				if (passable[2]) return 1;
				return 10;
		}
		return rv;
	}

	/**
	 * Sharing a tile counts as a hit even without hit boxes; otherwise both boxes, offset by their
	 * positions, must overlap.
	 */
	public final boolean collidesWith(Mover other) {
		if (getTileX() == other.getTileX() && getTileY() == other.getTileY()) return true;
		if (hitBox == null) return false;
		int rx = hitBox.getBoxX(0) + posX;
		int ry = hitBox.getBoxY(0) + posY;
		byte rw = hitBox.getBoxWidth(0);
		byte rh = hitBox.getBoxHeight(0);

		if (other.hitBox == null) return false;

		return GraphicsUtil.rectsOverlap(
				rx, ry, rw, rh,
				other.hitBox.getBoxX(0) + other.posX, other.hitBox.getBoxY(0) + other.posY,
				other.hitBox.getBoxWidth(0), other.hitBox.getBoxHeight(0)
		);
	}

	/**
	 * A sideways verdict moves only half a step, so the mover slides around a corner (2 pixels
	 * with step 4). A verdict of 9 moves a full step in the current direction, and 10 leaves the
	 * position unchanged.
	 */
	public final int advance(boolean checkCollision) {
		int dir = chooseDirection(checkCollision, 1);
		switch (dir) {
			case 0:
				posY -= step / 2;
				break;

			case 1:
				posY += step / 2;
				break;

			case 2:
				posX -= step / 2;
				break;

			case 3:
				posX += step / 2;
				break;

			case 9:
				switch (direction) {
					case 0:
						posY -= step;
						break;
					case 1:
						posY += step;
						break;
					case 2:
						posX -= step;
						break;
					case 3:
						posX += step;
						break;
				}
		}
		return dir;
	}

	public final void updateDirection() {
		switch (turnAxis) {
			case 0:
				if (posX < col * Session.map.tileSize + Session.map.tileSize / 2) {
					direction = 3;
				} else if (posX > col * Session.map.tileSize + Session.map.tileSize / 2) {
					direction = 2;
				}
				break;

			case 1:
				if (posY < (row + 1) * Session.map.tileSize - 4) {
					direction = 1;
				} else if (posY > (row + 1) * Session.map.tileSize - 4) {
					direction = 0;
				}
				break;
		}
	}


}
