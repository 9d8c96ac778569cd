package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An object placed on the map.
 * <p>
 * {@link GameScreen2} keeps objects in three lists:
 * <ul>
 *   <li><b>overlays</b>: kinds 74, 79 and 82.</li>
 *   <li><b>effects</b>: other objects on layer 0.</li>
 *   <li><b>particles</b>: other objects on any other layer.</li>
 * </ul>
 * Certain kinds are drawn through shared objects held by {@link GameScreen2};
 * all other kinds draw an image loaded from {@code /cell/<kind>}.
 */
public final class MapObject extends Entity {

	/**
	 * Cache for decoded cell images.
	 * <p>
	 * Keyed by {@code Integer(imageFileId)} which maps to a file under
	 * {@code "/cell/<id>"}.
	 */
	public static Hashtable imageCache = new Hashtable();

	private byte drawFlags;
	private byte layer;

	/**
	 * Backing image for this object.
	 * {@code null} for the kinds drawn through {@link GameScreen2}.
	 */
	private Image image;

	/**
	 * Screen-space position computed during {@link #draw(Graphics)}.
	 */
	public int screenX, screenY;

	/** Image size; zero for kinds without an image. */
	public int width, height;

	public int anchorOffset;
	public short variant;
	private int kind;

	private static Image loadCellImage(int cellId) {
		Image image = null;
		Integer key = new Integer(cellId);

		if (imageCache.containsKey(key)) {
			image = (Image) imageCache.get(key);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("/cell/");
			sb.append(cellId);
			image = GameUtil.loadPackedImage(sb.toString());
			imageCache.put(key, image);
		}

		return image;
	}

	public static void addToLayer(int kind, int posX, int posY, byte drawFlags,
			byte layer, byte spareByte, short spareShortA, short spareShortB,
			short variant) {
		MapObject obj = new MapObject(kind, posX, posY, drawFlags, layer,
				spareByte, spareShortA, spareShortB, variant);

		switch (obj.kind) {

		case 74:
		case 79:
		case 82:
			GameScreen2.overlays.addElement(obj);
			break;

		default:
			if (obj.layer == 0) {
				GameScreen2.effects.addElement(obj);
			} else {
				GameScreen2.particles.addElement(obj);
			}
		}
	}

	private MapObject(int kind, int posX, int posY,
			byte drawFlags, byte layer, byte spareByte, short spareShortA,
			short spareShortB, short variant) {
		this.kind = kind;

		switch (this.kind) {
		case 33:
		case 34:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 86:
		case 87:
		case 88:
		case 89: {
			GameScreen2.prepareSprite(kind);
			image = null;
			width = height = 0;
			this.posX = posX;
			this.posY = posY;
		}
			break;

		default:
			image = loadCellImage(kind);
			width = image.getWidth();
			height = image.getHeight();
			this.posX = posX;
			// Anchor: bottom-aligned.
			this.posY = posY + height;
			break;
		}

		this.drawFlags = drawFlags;
		this.layer = layer;
		this.variant = variant;
	}

	public final void draw(Graphics g) {
		screenX = posX - GameScreen2.map.originX;
		screenY = posY - GameScreen2.map.originY;

		switch (kind) {

		case 33:
			if (GameScreen2.windowD != null) 
				GameScreen2.windowD.draw(g, screenX, screenY);
			break;
		case 34:
			if (GameScreen2.windowC != null)
				GameScreen2.windowC.draw(g, screenX, screenY);
			break;
		case 40:
			if (GameScreen2.windowG != null) 
				GameScreen2.windowG.draw(g, screenX, screenY);
			break;
		case 41:
			if (GameScreen2.mapView != null) 
				GameScreen2.mapView.draw(g, screenX, screenY);
			break;
		case 42:
			if (GameScreen2.windowB != null) 
				GameScreen2.windowB.draw(g, screenX, screenY);
			break;
		case 43:
			if (GameScreen2.windowE != null) 
				GameScreen2.windowE.draw(g, screenX, screenY);
			break;
		case 44:
			if (GameScreen2.windowF != null) 
				GameScreen2.windowF.draw(g, screenX, screenY);
			break;
		case 45:
			if (GameScreen2.windowA != null) 
				GameScreen2.windowA.draw(g, screenX, screenY);
			break;
		case 72:
			if (GameScreen2.windowH != null) 
				GameScreen2.windowH.draw(g, screenX, screenY);
			break;
		case 73:
			if (GameScreen2.windowI != null) 
				GameScreen2.windowI.draw(g, screenX, screenY);
			break;
		case 74:
			if (GameScreen2.windowJ != null) 
				GameScreen2.windowJ.draw(g, screenX, screenY);
			break;
		case 75:
			if (GameScreen2.windowL != null) 
				GameScreen2.windowL.draw(g, screenX, screenY);
			break;
		case 76:
			if (GameScreen2.windowM != null)
				GameScreen2.windowM.draw(g, screenX, screenY);
			break;
		case 77:
			if (GameScreen2.windowN != null) 
				GameScreen2.windowN.draw(g, screenX, screenY);
			break;

		case 78:
			if (GameScreen2.windowO != null) 
				GameScreen2.windowO.draw(g, screenX, screenY);
			break;

		case 79:
			if (GameScreen2.windowP != null)
				GameScreen2.windowP.draw(g, screenX, screenY);
			break;

		case 80:
			if (GameScreen2.windowQ != null)
				GameScreen2.windowQ.draw(g, screenX, screenY);
			break;

		case 81:
			if (GameScreen2.windowR != null) 
				GameScreen2.windowR.draw(g, screenX, screenY);
			break;

		case 82:
			if (GameScreen2.windowK != null)
				GameScreen2.windowK.draw(g, screenX, screenY);
			break;

		case 86:
			if (GameScreen2.windowT != null) 
				GameScreen2.windowT.draw(g, screenX, screenY);
			break;

		case 87:
			if (GameScreen2.windowV != null) 
				GameScreen2.windowV.draw(g, screenX, screenY);
			break;

		case 88:
			if (GameScreen2.windowU != null) 
				GameScreen2.windowU.draw(g, screenX, screenY);
			break;

		case 89:
			if (GameScreen2.windowS != null) 
				GameScreen2.windowS.draw(g, screenX, screenY);
			break;

		default:
			if (image != null) {
				screenX = posX - GameScreen2.map.originX;
				screenY = posY - GameScreen2.map.originY - height;

				// Skip images entirely outside the 320x240 view.
				if (screenX + width <= 0 || screenY + height <= 0
						|| screenX >= 320
						|| screenY >= 240) {
					return;
				}

				GameUtil.drawImageRegionRotated(g, image, screenX,
						screenY
						+ (MainCanvas.frameCounter),
						0, 0, width, height, drawFlags);
			}
			break;
		}
	}

	public final void update() {
	}
}
