/*
 * Creates map objects, sorts each into one of three Session lists and draws it each frame. Objects
 * are built only through addToLayer, since the constructor is private. Kinds in the constructor's
 * long case list are drawn through per-kind animations held by Session and carry no image. Every
 * other kind draws an image from /cell/<kind>, which is loaded once and kept in imageCache. For
 * image kinds, posY is stored as the bottom edge, and draw subtracts the height again before it
 * draws.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An object placed on the map.
 * <p>
 * {@link Session} keeps objects in three lists:
 * <ul>
 *   <li><b>overlays</b>: kinds 74, 79 and 82.</li>
 *   <li><b>effects</b>: other objects on layer 0.</li>
 *   <li><b>particles</b>: other objects on any other layer.</li>
 * </ul>
 * Certain kinds are drawn through shared objects held by {@link Session};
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

	/**
	 * Passed as the final argument to GraphicsUtil.drawImageRegionRotated; only image kinds use
	 * it.
	 */
	private byte transform;
	/**
	 * Decides the list for non-overlay kinds: 0 goes to Session.effects and any other value to
	 * Session.particles.
	 */
	private byte layer;

	/**
	 * Backing image for this object.
	 * {@code null} for the kinds drawn through {@link Session}.
	 */
	private Image image;

	/**
	 * Screen-space position computed during {@link #draw(Graphics)}.
	 */
	public int screenX, screenY;

	/** Image size; zero for kinds without an image. */
	public int width, height;

	public int drawLayer;
	public short variant;
	private int kind;

	/**
	 * Returns the cached image for this id if there is one; otherwise it loads /cell/<id> and
	 * caches the result, so later objects of the same kind share one Image.
	 */
	private static Image loadCellImage(int cellId) {
		Image image = null;
		Integer key = new Integer(cellId);

		if (imageCache.containsKey(key)) {
			image = (Image) imageCache.get(key);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("/cell/");
			sb.append(cellId);
			image = GraphicsUtil.loadPackedImage(sb.toString());
			imageCache.put(key, image);
		}

		return image;
	}

	/**
	 * Kinds 74, 79 and 82 go to Session.overlays whatever their layer. For example, kind 10 on
	 * layer 0 goes to effects and kind 10 on layer 2 goes to particles.
	 */
	public static void addToLayer(int kind, int posX, int posY, byte drawFlags,
			byte layer, byte spareByte, short spareShortA, short spareShortB,
			short variant) {
		MapObject obj = new MapObject(kind, posX, posY, drawFlags, layer,
				spareByte, spareShortA, spareShortB, variant);

		switch (obj.kind) {

		case 74:
		case 79:
		case 82:
			Session.overlays.addElement(obj);
			break;

		default:
			if (obj.layer == 0) {
				Session.effects.addElement(obj);
			} else {
				Session.particles.addElement(obj);
			}
		}
	}

	private MapObject(int kind, int posX, int posY,
			byte drawFlags, byte layer, byte spareByte, short spareShortA,
			short spareShortB, short variant) {
		this.kind = kind;

		// These kinds draw through a shared Session animation, so no image is loaded. Width and
		// height stay zero and posY is kept unshifted.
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
			Session.loadCellAnim(kind);
			image = null;
			width = height = 0;
			this.posX = posX;
			this.posY = posY;
		}
			break;

		default:
			// The returned image is dereferenced at once, so this path needs a loadable
			// /cell/<kind> resource.
			image = loadCellImage(kind);
			width = image.getWidth();
			height = image.getHeight();
			this.posX = posX;
			// Anchor: bottom-aligned.
			this.posY = posY + height;
			break;
		}

		this.transform = drawFlags;
		this.layer = layer;
		this.variant = variant;
	}

	public final void draw(Graphics g) {
		// Screen position is the world position minus the map scroll. Animation kinds draw at this
		// point, and a null Session animation simply draws nothing.
		screenX = posX - Session.map.scrollX;
		screenY = posY - Session.map.scrollY;

		switch (kind) {

		case 33:
			if (Session.cellAnim33 != null) 
				Session.cellAnim33.draw(g, screenX, screenY);
			break;
		case 34:
			if (Session.cellAnim34 != null)
				Session.cellAnim34.draw(g, screenX, screenY);
			break;
		case 40:
			if (Session.cellAnim40 != null) 
				Session.cellAnim40.draw(g, screenX, screenY);
			break;
		case 41:
			if (Session.cellAnim41 != null) 
				Session.cellAnim41.draw(g, screenX, screenY);
			break;
		case 42:
			if (Session.cellAnim42 != null) 
				Session.cellAnim42.draw(g, screenX, screenY);
			break;
		case 43:
			if (Session.cellAnim43 != null) 
				Session.cellAnim43.draw(g, screenX, screenY);
			break;
		case 44:
			if (Session.cellAnim44 != null) 
				Session.cellAnim44.draw(g, screenX, screenY);
			break;
		case 45:
			if (Session.cellAnim45 != null) 
				Session.cellAnim45.draw(g, screenX, screenY);
			break;
		case 72:
			if (Session.cellAnim72 != null) 
				Session.cellAnim72.draw(g, screenX, screenY);
			break;
		case 73:
			if (Session.cellAnim73 != null) 
				Session.cellAnim73.draw(g, screenX, screenY);
			break;
		case 74:
			if (Session.cellAnim74 != null) 
				Session.cellAnim74.draw(g, screenX, screenY);
			break;
		case 75:
			if (Session.cellAnim75 != null) 
				Session.cellAnim75.draw(g, screenX, screenY);
			break;
		case 76:
			if (Session.cellAnim76 != null)
				Session.cellAnim76.draw(g, screenX, screenY);
			break;
		case 77:
			if (Session.cellAnim77 != null) 
				Session.cellAnim77.draw(g, screenX, screenY);
			break;

		case 78:
			if (Session.cellAnim78 != null) 
				Session.cellAnim78.draw(g, screenX, screenY);
			break;

		case 79:
			if (Session.cellAnim79 != null)
				Session.cellAnim79.draw(g, screenX, screenY);
			break;

		case 80:
			if (Session.cellAnim80 != null)
				Session.cellAnim80.draw(g, screenX, screenY);
			break;

		case 81:
			if (Session.cellAnim81 != null) 
				Session.cellAnim81.draw(g, screenX, screenY);
			break;

		case 82:
			if (Session.cellAnim82 != null)
				Session.cellAnim82.draw(g, screenX, screenY);
			break;

		case 86:
			if (Session.cellAnim86 != null) 
				Session.cellAnim86.draw(g, screenX, screenY);
			break;

		case 87:
			if (Session.cellAnim87 != null) 
				Session.cellAnim87.draw(g, screenX, screenY);
			break;

		case 88:
			if (Session.cellAnim88 != null) 
				Session.cellAnim88.draw(g, screenX, screenY);
			break;

		case 89:
			if (Session.cellAnim89 != null) 
				Session.cellAnim89.draw(g, screenX, screenY);
			break;

		default:
			if (image != null) {
				// Subtracting height undoes the constructor's bottom anchor. For example, a
				// requested posY of 100 with height 30 is stored as 130; with scrollY 20 this
				// gives 130 - 20 - 30 = 80.
				screenX = posX - Session.map.scrollX;
				screenY = posY - Session.map.scrollY - height;

				// Skip images entirely outside the 320x240 view.
				if (screenX + width <= 0 || screenY + height <= 0
						|| screenX >= 320
						|| screenY >= 240) {
					return;
				}

				// letterboxHeight is added only here, after the cull test, so culling uses
				// unshifted 320x240 view coordinates.
				GraphicsUtil.drawImageRegionRotated(g, image, screenX,
						screenY
						+ (MainCanvas.letterboxHeight),
						0, 0, width, height, transform);
			}
			break;
		}
	}

	/**
	 * Intentionally empty: map objects keep no per-frame state here, and animation kinds rely on
	 * Session's shared objects.
	 */
	public final void update() {
	}
}
