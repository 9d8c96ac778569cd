/*
 * Describes one UI element loaded from "/ui/<type>.mp" as parallel label and int value lists. The
 * paint methods use the values as colors. x, y, width and height are not set here and must be
 * assigned before painting. paintType draws elements tied to battle state, and paintBar draws
 * per-slot bars and strips chosen by an index. updateState sets state to 0 or 1 so that some fills
 * switch color, and release drops the lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UiElement {
	public short x; // x坐标
	public short y; // y坐标
	public short width; // 宽度
	public short height; // 高度
	public int type; // 类型
	public String[] labels; // 标签列表
	public int[] values; // 值列表
	public int state; // 状态
	public int index; // 索引

	/**
	 * Each attribute is a label followed by a type byte: 0 reads a byte, 1 a short, 2 an int, and
	 * 3 reads and discards a string, leaving that value 0.
	 */
	public UiElement(int type, int index) {
		this.type = type;
		this.index = index;

		StringBuffer path = new StringBuffer();
		path.append("/ui/");
		path.append(this.type);
		path.append(".mp");
		DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path.toString()));

		try {
			byte attributeCount = input.readByte();
			labels = new String[attributeCount];
			values = new int[attributeCount];

			for (int i = 0; i < attributeCount; i++) {
				labels[i] = GraphicsUtil.readUtf8String(input);
				byte dataType = input.readByte();
				switch (dataType) {
				case 0x0:
					values[i] = input.readByte();
					break;
				case 0x1:
					values[i] = input.readShort();
					break;
				case 0x2:
					values[i] = input.readInt();
					break;
				case 0x3:
					GraphicsUtil.readUtf8String(input);
					break;
				}
			}
			input.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		this.state = 0;
	}

	/**
	 * Draws relative to originX and originY; types not handled here draw nothing.
	 */
	public final void paintType(Graphics g, int originX, int originY) {
		int value = 0;
		switch (type) {
		case 0x9:
			g.setClip(originX + x, originY + y, width, height);
			// Shifts the face strip left so one cell shows in the clip: faceIndex 2 with index 1
			// moves it 2*26 + 13 = 65 pixels.
			g.drawImage(GameEngine.battleScreen.faceImage, originX + x - 26 * GameEngine.battleScreen.allies[GameEngine.battleScreen.activeFighter].faceIndex - this.index * 13, originY + y, 0);
			return;

		case 0x5:
		case 0x15:
			// state is 0 or 1, so values[0] is the normal color and values[1] the highlighted one.
			g.setColor(values[state]);
			g.fillRect(originX + x, originY + y, width, height);
			return;

		case 0xa:
			g.setColor(values[0]);
			// The enemy shown is targetIndex in phase 3, the acting ally's targetSlot in phase 4,
			// and enemy 0 otherwise.
			if (GameEngine.battleScreen.phase == 3) {
				value = GameEngine.battleScreen.targetIndex;
			} else if (GameEngine.battleScreen.phase == 4) {
				value = GameEngine.battleScreen.allies[GameEngine.battleScreen.turnOrder[GameEngine.battleScreen.turnIndex]].targetSlot;
			}
			g.drawString(GameEngine.battleScreen.enemies[value].name, originX + x, originY + y + height, Graphics.BOTTOM | Graphics.LEFT);
			return;

		case 0xb:
			if (GameEngine.battleScreen.phase == 3) {
				value = GameEngine.battleScreen.targetIndex;
			} else if (GameEngine.battleScreen.phase == 4) {
				value = GameEngine.battleScreen.allies[GameEngine.battleScreen.turnOrder[GameEngine.battleScreen.turnIndex]].targetSlot;
			}
			// Multiplying before dividing keeps precision: 30 of 120 hp with width 40 gives a
			// 10-pixel fill.
			int progress = GameEngine.battleScreen.enemies[value].currentHp * width / GameEngine.battleScreen.enemies[value].maxHp;
			g.setColor(values[0]);
			g.fillRect(originX + x, originY + y, progress, height);
		}
	}

	/**
	 * index picks the color slot, ally, command cell or hero, depending on type.
	 */
	public final void paintBar(Graphics g, int originX, int originY, int index) {
		int tempWidth = 0;
		switch (type) {
		case 0x1:
		case 0x2:
		case 0x3:
		case 0x4:
			g.setColor(values[index]);
			g.fillRect(originX + x, originY + y, width, height);
			return;

		case 0x6:
			g.setColor(values[0]);
			g.fillRect(originX + x, originY + y, width, height);
			g.setColor(values[1]);
			// The fill grows downward from the top edge, with height scaled by hp over max hp.
			tempWidth = GameEngine.battleScreen.allies[index].currentHp * height / GameEngine.battleScreen.allies[index].maxHp;
			g.fillRect(originX + x, originY + y, width, tempWidth);
			return;

		case 0x7:
			g.setColor(values[0]);
			g.fillRect(originX + x, originY + y, width, height);
			g.setColor(values[1]);
			tempWidth = GameEngine.battleScreen.allies[index].gauge * height / GameEngine.battleScreen.allies[index].gaugeMax;
			g.fillRect(originX + x, originY + y, width, tempWidth);
			return;

		case 0x8:
			g.setClip(originX + x, originY + y, width, height);
			// Shifts the command strip by width * index so the clip shows cell number index.
			g.drawImage(GameEngine.battleScreen.commandImage, originX + x - width * index, originY + y, 0);
			return;

		case 0xc:
		case 0xd:
		case 0xe:
			g.setColor(values[1]);
			g.fillRect(originX + x, originY + y, width, height);
			g.setColor(values[0]);
			tempWidth = Session.player.heroes[index].currentStats[RoleData.statIndexOf(0x4)] * width / Session.player.heroes[index].statCaps[RoleData.statIndexOf(0x4)];
			g.fillRect(originX + x, originY + y, tempWidth, height);
			return;

		case 0x10:
		case 0xf:
		case 0x11:
			g.setColor(values[1]);
			g.fillRect(originX + x, originY + y, width, height);
			g.setColor(values[0]);
			tempWidth = Session.player.heroes[index].currentStats[RoleData.statIndexOf(0x6)] * width / Session.player.heroes[index].statCaps[RoleData.statIndexOf(0x6)];
			g.fillRect(originX + x, originY + y, tempWidth, height);
			return;

		case 0x12:
		case 0x13:
		case 0x14:
			g.setColor(values[1]);
			g.fillRect(originX + x, originY + y, width, height);
			g.setColor(values[0]);
			// The fill is exp divided by the requirement for the next level.
			tempWidth = Session.player.heroes[index].exp * width / Session.player.heroes[index].expToLevel((byte) (Session.player.heroes[index].level + 1));
			g.fillRect(originX + x, originY + y, tempWidth, height);
		}
	}

	/**
	 * Highlights the element when its index equals the scene cursor (type 0x15) or the selected
	 * battle command (type 0x5).
	 */
	public final void updateState() {
		switch (type) {
		case 0x15:
			if (GameEngine.gameScene.cursor == index) {
				state = 1;
			} else {
				state = 0;
			}
			return;

		case 0x5:
			if (GameEngine.battleScreen.selectedCommand == index) {
				state = 1;
			} else {
				state = 0;
			}
			return;
		}
	}

	public final void release() {
		labels = null;
		values = null;
	}
}
