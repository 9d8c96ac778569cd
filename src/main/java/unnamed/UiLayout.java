package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A UI page made of {@link UiWidget}s, loaded from {@code /ui/<id>.ui}.
 * <p>
 * Rendering is split into:
 * <ul>
 *   <li>{@link #paint(javax.microedition.lcdui.Graphics)} – draws all widgets
 *       at the layout origin plus the current scroll offset.</li>
 *   <li>{@link #paintAt(javax.microedition.lcdui.Graphics, int, int, int, int)} –
 *       draws all widgets shifted by an extra offset and passes two extra
 *       values through to each widget.</li>
 * </ul>
 * {@link #update()} advances the scroll animation (when active) and updates
 * every widget.
 * {@link #release()} frees widget-owned resources and clears the widget array.
 */
public final class UiLayout {

	public static Hashtable imageCache = new Hashtable();

	public static Hashtable frameTableCache = new Hashtable();

	public static Hashtable imageRefCounts = new Hashtable();

	/** Id of this layout; selects the file {@code /ui/<id>.ui}. */
	public byte layoutId;

	/** Position used for all widgets in `paint()` (plus scroll offset). */
	public int originX, originY;

	/** Clip rectangle (clip size) applied before drawing widgets. */
	public int clipWidth, clipHeight;

	/** Widgets composing the layout (in draw order). */
	public UiWidget[] widgets;

	private int scrollOffset;
	private int scrollLimit;

	/**
	 * Scroll direction code:
	 * 0/2 decrement the offset, 1/3 increment it;
	 * 0/1 shift vertically, 2/3 shift horizontally;
	 * -1 means no scrolling.
	 */
	private int scrollDirection;

	public UiLayout(byte layoutId) {
		this.layoutId = layoutId;

		StringBuffer sb = new StringBuffer();
		sb.append("/ui/");
		sb.append(this.layoutId);
		sb.append(".ui");

		// Per-widget record: four shorts, kind byte, flags byte, color int (14 bytes), plus an
		// imageArg int for kinds 2 and 3.
		DataInputStream in = new DataInputStream(
				(getClass()).getResourceAsStream(sb.toString()));

		try {
			originX = in.readShort();
			originY = in.readShort();
			clipWidth = in.readShort();
			clipHeight = in.readShort();

			byte widgetCount = in.readByte();
			widgets = new UiWidget[widgetCount];

			for (int i = 0; i < widgetCount; ++i) {
				widgets[i] = new UiWidget();
				widgets[i].posX = in.readShort();
				widgets[i].posY = in.readShort();
				widgets[i].width = in.readShort();
				widgets[i].height = in.readShort();
				widgets[i].kind = in.readByte();
				widgets[i].flags = in.readByte();
				widgets[i].color = in.readInt();

				switch (widgets[i].kind) {
				case 1:
					widgets[i].reloadImage();
					break;
				case 2:
					// imageArg must be set before createSprite.
					widgets[i].imageArg = in.readInt();
					widgets[i].createSprite();
					break;
				case 3:
					// Kind 3 reads imageArg but creates no sprite at load time.
					widgets[i].imageArg = in.readInt();
					break;
				}
			}

			in.close();
			// A new object has direction 0, which update() would treat as scrolling; this sets it
			// to -1. It runs only when every read succeeded.
			resetScroll();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints all widgets at the layout origin, shifted by the current scroll
	 * offset when scrolling is active.
	 */
	public final void paint(Graphics g) {
		// The clip is set once for all widgets and is not restored afterwards.
		g.setClip(originX, originY, clipWidth, clipHeight);

		for (int i = 0; i < widgets.length; ++i) {
			switch (scrollDirection) {
			case 0:
			case 1:
				widgets[i].paintAt(g, originX, originY + scrollOffset);
				break;

			case 2:
			case 3:
				widgets[i].paintAt(g, originX + scrollOffset, originY);
				break;

			default:
				widgets[i].paintAt(g, originX, originY);
				break;
			}
		}
	}

	/**
	 * Paints all widgets shifted by {@code (x, y)} in addition to the origin and
	 * scroll offset, passing {@code cursorX}/{@code cursorY} to each widget.
	 */
	public final void paintAt(Graphics g, int x, int y, int cursorX, int cursorY) {
		g.setClip(originX + x, originY + y, clipWidth, clipHeight);

		for (int i = 0; i < widgets.length; ++i) {
			switch (scrollDirection) {
			case 0:
			case 1:
				widgets[i].paint(g, originX + x, originY + y + scrollOffset, 
						cursorX, cursorY);
				break;

			case 2:
			case 3:
				widgets[i].paint(g, originX + x + scrollOffset, originY + y, 
						cursorX, cursorY);
				break;

			default:
				widgets[i].paint(g, originX + x, originY + y, cursorX, cursorY);
				break;
			}
		}
	}

	/**
	 * Enables scrolling animation.
	 *
	 * @param initialOffset the starting scroll offset
	 * @param limit         the terminal offset to reach; scrolling stops when crossed
	 * @param direction     scroll direction code (0/2, 1/3 as described above)
	 */
	public final void setScroll(int initialOffset, int limit, int direction) {
		// No check is made between offset, limit and direction. Example: setScroll(0, -20, 0)
		// gives offsets -5, -10, -15, -20, -25, and scrolling resets on the fifth update.
		scrollOffset = initialOffset;
		scrollLimit = limit;
		scrollDirection = direction;
	}

	/** Disables scrolling and clears scroll parameters. */
	public final void resetScroll() {
		scrollOffset = 0;
		scrollLimit = 0;
		scrollDirection = -1;
	}

	/**
	 * Advances per-frame state.
	 * <ul>
	 *   <li>Scroll animation: when active, increments/decrements offset by 5 px/frame
	 *       until it crosses {@code scrollLimit}, then resets scrolling.</li>
	 *   <li>Widget updates: calls {@link UiWidget#updateSprite()} for all widgets.</li>
	 * </ul>
	 */
	public final void update() {
		switch (scrollDirection) {
		case 0:
		case 2:
			scrollOffset -= 5;
			// The comparison is strict, so the offset passes the limit by up to 5 before the
			// reset.
			if (scrollOffset < scrollLimit) {
				resetScroll();
			}
			break;

		case 1:
		case 3:
			scrollOffset += 5;
			if (scrollOffset > scrollLimit) {
				resetScroll();
			}
			break;

		default:
			break;
		}

		// Widgets are updated every frame, whether or not scrolling is active.
		for (int i = 0; i < widgets.length; ++i) {
			widgets[i].updateSprite();
		}
	}

	/**
	 * Releases widget-owned resources and clears the widget list.
	 */
	public final void release() {
		for (int i = 0; i < widgets.length; ++i) {
			widgets[i].release();
		}

		// After release, paint, paintAt and update must not be called, because they read
		// widgets.length.
		widgets = null;
	}
}
