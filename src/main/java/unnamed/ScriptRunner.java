/*
 * Runs a compiled event script one instruction per call. load reads every line of a script
 * resource. step executes the line at pc, where the first char is the opcode and the following
 * chars are operands, then advances pc. Opcode 0x8 stores a comparison in compareValue, and the
 * conditional jumps 0x2 to 0x7 test its sign. The registers and variables hold script values and
 * are also read and written by other code. Many opcodes set waiting, which stops step until other
 * code clears the public flag. Both entry points are synchronized, and the lock is reentrant, so
 * opcode 0x3c can call load from inside step.
 */
package unnamed;

import base.MainMidlet;

import java.io.DataInputStream;


public final class ScriptRunner {
	private int pc = 0; // 程序计数器
	private int jumpTarget; // 跳转目标地址
	private String[] lines = null; // 指令集
	public boolean waiting; // 是否处在等待状态
	/**
	 * Some slots have fixed writers: 0 gets sums, 1 gets clamped differences, 2 gets products, 3
	 * gets quotients, 4 gets random draws, and opcode 0x25 sets 13 to -1.
	 */
	public int registers[] = new int[20]; // 寄存器
	/**
	 * Ten slots; readOperand and assignOperand check indexes against the literal 10 rather than
	 * the array length.
	 */
	public int variables[] = new int[10]; // 变量
	/**
	 * Holds left minus right from opcode 0x8; it keeps that value until the next compare, so
	 * several jumps can test one comparison.
	 */
	private int compareValue; // 条件比较结果
	public boolean talkOpen = false; // 对话框是否仍在显示

	/**
	 * Reads "/script/<name>.scr", which starts with a short line count followed by that many
	 * strings; pc and waiting are reset only after all lines are read, and if reading throws, the
	 * exception is printed and both keep their old values.
	 */
	public final synchronized void load(String scriptName) {
		StringBuffer path = new StringBuffer();
		path.append("/script/");
		path.append(scriptName);
		path.append(".scr");
		DataInputStream input = new DataInputStream(getClass().getResourceAsStream(path.toString()));

		try {
			short lineCount = input.readShort();
			lines = new String[lineCount];
			for (int i = 0; i < lineCount; i++) {
				lines[i] = GraphicsUtil.readCharString(input);
			}
			pc = 0;
			waiting = false;
			input.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Operand text is a one-char source tag followed by index text; an unknown tag or an
	 * out-of-range R or V index yields 0, and non-numeric index text for L, R or V makes
	 * Integer.parseInt throw out of step.
	 */
	private int readOperand(String raw) {
		char sourceType = raw.charAt(0);
		String index = raw.substring(1);
		int statIndex = 0;
		int resultValue = 0;

		switch (sourceType) {
		case 'L':
			// Narrowed to short, so "L70000" reads as 4464 (70000 - 65536).
			resultValue = (short) Integer.parseInt(index);
			break;

		case 'B':
			resultValue = Session.player.getItemCount(index);
			break;

		case 'M':
			// The index text is ignored for the map tag.
			resultValue = Session.map.mapId;
			break;

		case 'H':
			statIndex = ExploreScene.findStatIndex(index);
			if (statIndex != -1) {
				resultValue = Session.player.counters[statIndex];
			} else {
				statIndex = ExploreScene.findStatIndex(index);
				if (statIndex != -1) {
					resultValue = Session.player.heroes[0].currentStats[statIndex];
				}
			}
			break;

		case 'R':
			statIndex = Integer.parseInt(index);
			if (statIndex >= 0 && statIndex < registers.length) {
				resultValue = registers[statIndex];
			}
			break;

		case 'V':
			statIndex = Integer.parseInt(index);
			if (statIndex >= 0 && statIndex < 10) {
				resultValue = variables[statIndex];
			}
			break;
		}

		return resultValue;
	}

	/**
	 * op 0x9 stores value, while 0xc and 0xd increment or decrement and ignore value; a target
	 * with a bad index is left unchanged.
	 */
	private void assignOperand(String target, char op, int value) {
		char targetType = target.charAt(0);
		String index = target.substring(1);
		int statIndex = 0;

		switch (targetType) {
		case 'R':
			statIndex = Integer.parseInt(index);
			if (statIndex >= 0 && statIndex < registers.length) {
				switch (op) {
				case 0x9:
					registers[statIndex] = value;
					break;
				case 0xc:
					registers[statIndex]++;
					break;
				case 0xd:
					registers[statIndex]--;
					break;
				}
			}
			break;

		case 'V':
			statIndex = Integer.parseInt(index);
			if (statIndex >= 0 && statIndex < 10) {
				switch (op) {
				case 0x9:
					variables[statIndex] = value;
					break;
				case 0xc:
					variables[statIndex]++;
					break;
				case 0xd:
					variables[statIndex]--;
					break;
				}
			}
			break;

		case 'D':
			// Sets direction to value whatever op is.
			Session.player.direction = value;
			break;

		case 'H':
			statIndex = ExploreScene.findStatIndex(index);
			if (statIndex != -1) {
				switch (op) {
				case 0x9:
					Session.player.counters[statIndex] = value;
					break;
				case 0xc:
					Session.player.counters[statIndex]++;
					break;
				case 0xd:
					Session.player.counters[statIndex]--;
					break;
				}
			}
			break;

		case 'N':
			break;
		}
	}

	/**
	 * The second operand starts at 2 + the length of the first, one char past where the first
	 * ends. Example: operands "R0" (holding 3) and "L5" under op 0x8 give compareValue -2, so a
	 * following 0x5 jump is taken.
	 */
	private void computeOperand(String raw, char op) {
		String leftOperand = GraphicsUtil.readPrefixedString(raw, 1);
		String rightOperand = GraphicsUtil.readPrefixedString(raw, 2 + leftOperand.length());
		int leftValue = readOperand(leftOperand);
		int rightValue = readOperand(rightOperand);

		switch (op) {
		case 0x8:
			compareValue = leftValue - rightValue;
			return;
		case 0xa:
			registers[0] = leftValue + rightValue;
			return;
		case 0xb:
			registers[1] = leftValue - rightValue;
			// Clamped at zero, so 3 - 5 stores 0, not -2.
			if (registers[1] < 0) {
				registers[1] = 0;
			}
			return;
		case 0xe:
			registers[2] = leftValue * rightValue;
			return;
		case 0xf:
			registers[3] = leftValue / rightValue;
			return;
		}

	}

	/**
	 * Does nothing when no script is loaded, pc is past the last line, or waiting is set.
	 */
	public final synchronized void step() {
		if (lines == null || pc >= lines.length) {
			return;
		}
		if (waiting) {
			return;
		} else {
			String line = lines[pc];
			char oper = line.charAt(0);
			// An open talk box is closed before any opcode except another talk line, so
			// consecutive 0x11 lines stay on one box.
			if (talkOpen && oper != 0x11) {
				talkOpen = false;
				GameEngine.gameScene.closeTalk();
			}

			switch (oper) {
			case 0x1:
				// Jump targets are absolute line indexes in charAt(1); returning skips the pc
				// increment at the end.
				pc = line.charAt(1);
				return;

			case 0x2:
				jumpTarget = line.charAt(1);
				if (compareValue == 0) {
					pc = jumpTarget;
					return;
				}
				// A jump whose condition fails breaks out and falls through to the next line.
				break;

			case 0x3:
				jumpTarget = line.charAt(1);
				if (compareValue != 0) {
					pc = jumpTarget;
					return;
				}
				break;

			case 0x4:
				jumpTarget = line.charAt(1);
				if (compareValue > 0) {
					pc = jumpTarget;
					return;
				}
				break;

			case 0x5:
				jumpTarget = line.charAt(1);
				if (compareValue < 0) {
					pc = jumpTarget;
					return;
				}
				break;

			case 0x6:
				jumpTarget = line.charAt(1);
				if (compareValue <= 0) {
					pc = jumpTarget;
					return;
				}
				break;

			case 0x7:
				jumpTarget = line.charAt(1);
				if (compareValue >= 0) {
					pc = jumpTarget;
					return;
				}
				break;

			case 0x0:
				++pc;
				return;

			case 0x8:
				computeOperand(line, oper);
				break;

			case 0x9:
				String targetStr = GraphicsUtil.readPrefixedString(line, 1);
				String valueStr = GraphicsUtil.readPrefixedString(line, 2 + targetStr.length());
				// The value operand is read before the assignment, so "R1" set from "R1" is a
				// no-op.
				assignOperand(targetStr, oper, readOperand(valueStr));
				break;

			case 0xf:
			case 0xa:
			case 0xb:
			case 0xe:
				computeOperand(line, oper);
				break;

			case 0xc:
			case 0xd:
				assignOperand(GraphicsUtil.readPrefixedString(line, 1), oper, 0);
				break;

			case 0x10:
				// The lower and upper bounds are chars 1 and 2 of the line.
				registers[4] = GraphicsUtil.randomInRange(line.charAt(1), line.charAt(2));
				break;

			case 0x11:
				talkOpen = true;
				char headId = line.charAt(1);
				char headMode = line.charAt(2);
				String text = GraphicsUtil.readPrefixedString(line, 3);
				GameEngine.gameScene.showTalk(text, headId, headMode, false);
				// pc moves past the talk line before waiting, so when waiting is cleared,
				// execution resumes on the following line.
				++pc;
				waiting = true;
				return;

			case 0x12:
				GameEngine.gameScene.stepMover(line.charAt(1), line.charAt(2), line.charAt(3), line.charAt(4));
				break;

			case 0x13:
				Session.placePlayer(line.charAt(1), line.charAt(2), line.charAt(3));
				break;

			case 0x14:
				GameEngine.screen.setText(GraphicsUtil.readPrefixedString(line, 1), GameEngine.screenId, "");
				GameEngine.setScreen(6);
				waiting = true;
				// Waiting opcodes that break still reach the pc increment at the end, so they also
				// resume on the next line.
				break;

			case 0x15:
				// The char at index 1 is passed separately, so the target string starts at offset
				// 2 and the story text at 3 + its length; dashes in the text become spaces.
				targetStr = GraphicsUtil.readPrefixedString(line, 2);
				String storyText = GraphicsUtil.readPrefixedString(line, 3 + targetStr.length());
				storyText = storyText.replace('-', ' ');
				GameEngine.gameScene.showStory(storyText, GameEngine.screenId, line.charAt(1), targetStr);
				GameEngine.setScreen(14);
				waiting = true;
				break;

			case 0x16:
				String noticeText = GraphicsUtil.readPrefixedString(line, 1);
				noticeText = noticeText.replace('-', ' ');
				GameEngine.gameScene.showNotice(noticeText, GameEngine.screenId);
				GameEngine.setScreen(15);
				waiting = true;
				break;

			case 0x17:
				GameEngine.gameScene.travelTo(line.charAt(1), line.charAt(2), line.charAt(3), line.charAt(4), line.charAt(5), line.charAt(6));
				waiting = true;
				break;

			case 0x18:
				TaskRegistry.markActive(GraphicsUtil.readPrefixedString(line, 1));
				break;

			case 0x19:
				TaskRegistry.markInactive(GraphicsUtil.readPrefixedString(line, 1));
				break;

			case 0x1a:
				GameEngine.gameScene.removeNpc(line.charAt(1));
				break;

			case 0x1b:
				GameEngine.gameScene.setTimer(line.charAt(1), line.charAt(2));
				break;

			case 0x1d:
				break;

			case 0x1c:
				break;

			case 0x1e:
				waiting = true;
				Session.player.beginMove(line.charAt(1), line.charAt(2));
				break;

			case 0x1f:
				// The text must contain '|'; it is split at the first one into two option strings.
				String choiceText = GraphicsUtil.readPrefixedString(line, 1);
				int splitIdx = choiceText.indexOf("|");
				GameEngine.gameScene.showChoice(choiceText.substring(0, splitIdx), choiceText.substring(splitIdx + 1));
				waiting = true;
				break;

			case 0x20:
				GameEngine.setScreen(line.charAt(1));
				break;

			case 0x21:
				GameEngine.gameScene.loading = true;
				break;

			case 0x22:
				GameEngine.gameScene.spawnNpc(line.charAt(4), line.charAt(1), line.charAt(2), line.charAt(3), GraphicsUtil.readPrefixedString(line, 5));
				break;

			case 0x23:
				char shopKind = line.charAt(1);
				char skillId = line.charAt(2);
				GameEngine.gameScene.shopKind = (short) shopKind;
				GameEngine.setScreen(38);
				waiting = true;
				break;

			case 0x24:
				GameEngine.setScreen(19);
				waiting = true;
				break;

			case 0x25:
				// registers[13] is set to -1 before the battle screen is entered. A group char of
				// 0xFFFF casts to short -1, which means no battle is started and no waiting is
				// set, so the next step continues straight on.
				registers[13] = -1;
				++pc;
				char groupId = line.charAt(1);
				if ((short) groupId != -1) {
					GameEngine.battleGroupId = (short) groupId;
					GameEngine.setScreen(32);
					GameEngine.scriptedBattle = true;
					waiting = true;
				}
				return;

			case 0x26:
				GameEngine.gameScene.showOverlay(line.charAt(1), line.charAt(2), line.charAt(3), line.charAt(4), line.charAt(5));
				waiting = true;
				break;

			case 0x27:
				GameEngine.setScreen(31);
				break;

			case 0x28:
				GameEngine.gameScene.setHeroStat(line.charAt(1), line.charAt(2));
				break;

			case 0x29:
				GameEngine.gameScene.closeTalk();
				break;

			case 0x2a:
				GameEngine.gameScene.showDialog(GraphicsUtil.readPrefixedString(line, 1), 1);
				break;

			case 0x2b:
				try {
					MainMidlet.instance.platformRequest(GraphicsUtil.readPrefixedString(line, 1));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case 0x2c:
				waiting = true;
				GameEngine.gameScene.walkNpc(line.charAt(1), line.charAt(2), line.charAt(3));
				break;

			case 0x2d:
				GameEngine.gameScene.scrollCamera(line.charAt(1), line.charAt(2), line.charAt(3));
				waiting = true;
				break;

			case 0x2e:
				Session.player.setState(line.charAt(1));
				break;

			case 0x2f:
				Session.setControlled(line.charAt(1));
				break;

			case 0x30:
				char mutedFlag = line.charAt(1);
				if (mutedFlag != 0) {
					Session.hideNpcs(true);
				} else {
					Session.hideNpcs(false);
				}
				break;

			case 0x31:
				GameEngine.gameScene.showBubble(line.charAt(2), line.charAt(1));
				break;

			case 0x32:
				short roleId = GameData.findRoleId(GraphicsUtil.readPrefixedString(line, 2));
				Session.player.setSelected(roleId, line.charAt(1));
				break;

			case 0x33:
				GameEngine.gameScene.startShake();
				waiting = true;
				break;

			case 0x34:
				char flag = line.charAt(1);
				if (flag != 0) {
					GameEngine.gameScene.raining = true;
				} else {
					GameEngine.gameScene.raining = false;
				}
				break;

			case 0x35:
				GameEngine.gameScene.npcMovePending = true;
				waiting = true;
				break;

			case 0x36:
				Session.clearTips();
				break;

			case 0x37:
				GameEngine.gameScene.sortSprites();
				break;

			case 0x38:
				GameEngine.gameScene.bubblePending = true;
				waiting = true;
				break;

			case 0x39:
				Session.setLetterbox(line.charAt(1));
				break;

			case 0x3a:
				GameEngine.gameScene.setNpcScript(line.charAt(1), GraphicsUtil.readPrefixedString(line, 2));
				break;

			case 0x3b:
				break;

			case 0x3c:
				// pc is advanced first, but a successful load resets it to 0 in the new script.
				++pc;
				String script = GraphicsUtil.readPrefixedString(line, 1);
				// A name longer than one char is loaded directly; otherwise the name comes from
				// counters[1], so 7 loads "/script/H7.scr".
				if (script.length() > 1) {
					load(script);
					return;
				}

				StringBuffer path = new StringBuffer();
				path.append("H");
				path.append(Session.player.counters[1]);
				load(path.toString());
				return;

			case 0x3d:
				GameEngine.gameScene.phase = line.charAt(1);
				switch (GameEngine.gameScene.phase) {
				// Phase 3 picks six rain positions in 5..315 and then falls through into default,
				// so it also clears fightImage; phase 2 loads the image instead.
				case 0x3:
					GameEngine.gameScene.rainOffset = 0;
					GameEngine.gameScene.rain1 = GraphicsUtil.randomInRange(5, 315);
					GameEngine.gameScene.rain2 = GraphicsUtil.randomInRange(5, 315);
					GameEngine.gameScene.rain3 = GraphicsUtil.randomInRange(5, 315);
					GameEngine.gameScene.rain4 = GraphicsUtil.randomInRange(5, 315);
					GameEngine.gameScene.rain5 = GraphicsUtil.randomInRange(5, 315);
					GameEngine.gameScene.rain6 = GraphicsUtil.randomInRange(5, 315);
				default:
					GameEngine.gameScene.fightImage = null;
					break;
				case 0x2:
					GameEngine.gameScene.fightImage = GraphicsUtil.loadPngImage("/map/merry.png");
				}
				break;

			case 0x3e:
				// 先前进，被调用的方法可能会加载新脚本
				++pc;
				Session.player.place(line.charAt(1), line.charAt(2), line.charAt(3));
				// Only when counters[1] is 5 or 20 does the line set stoneOfferPending and wait.
				// Both paths return, so the increment at the end is skipped because pc was already
				// advanced.
				if (Session.player.counters[1] != 5 && Session.player.counters[1] != 20) {
				} else {
					GameEngine.stoneOfferPending = true;
					waiting = true;
					return;
				}
				return;

			case 0x3f:
				++pc;
				Session.player.place(line.charAt(1), line.charAt(2), line.charAt(3));
				return;

			case 0x40:
				waiting = true;
				Session.player.beginMoveWithMode(line.charAt(1), line.charAt(2), line.charAt(3));
				break;

			case 0x41:
				waiting = true;
				GameEngine.npcInfoId = line.charAt(1);
				GameEngine.menuCursor = line.charAt(2);
				GameEngine.setScreen(36);
				break;

			case 0x42:
				// When counters[1] is 6, channels 1, 12 and 13 are opened before the skill is set.
				if (Session.player.counters[1] == 6) {
					Session.player.channelOpen[1] = 1;
					Session.player.channelOpen[12] = 1;
					Session.player.channelOpen[13] = 1;
				}
				roleId = GameData.findRoleId(GraphicsUtil.readPrefixedString(line, 3));
				// Role ids count from 1, so the hero slot is roleId - 1.
				Session.player.heroes[roleId - 1].setSkill(line.charAt(1), line.charAt(2));
				break;

			case 0x43:
				waiting = true;
				GameEngine.gameScene.startTimedClose(line.charAt(1));
				break;

			case 0x44:
				break;

			default:
				// An unknown opcode returns without advancing pc, so the same line is met again on
				// every call.
				return;
			}
		}
		++pc;

	}
}
