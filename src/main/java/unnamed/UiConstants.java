/*
 * Shared UI constants: the small plain system font, with its height and CJK character width
 * measured once at class load, a shake offset cycle, six slot position values and the ten heavenly
 * stems.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class UiConstants {
	public static final Font font;// 默认字体
	/** font height */
	public static final int fontHeight;
	/** ChineseFontWidth */
	public static final int cjkCharWidth;
	public static final int[] shakeOffsets = {-1, -2, 1, 2, -1, -2, 1, 2};

	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		cjkCharWidth = font.stringWidth("一");
	}

	public static final int[] slotPositions = new int[]{
			0x30, 0x7D, 0x4E, 0x69, 0x12, 0x69
	};

	public static final String[] heavenlyStems = {
			"甲",
			"乙",
			"丙",
			"丁",
			"戊",
			"己",
			"庚",
			"辛",
			"壬",
			"癸"

	};
}
