/*
 * Runs one turn-based battle: the constructor builds enemy combatants from the encounter group and
 * hero combatants from the selected party's stats, update() advances a phase machine once per
 * frame, and draw() renders the current phase. Phases 1 to 3 collect one command per active hero,
 * commit() stores it, and startRound() moves to the next active hero or starts phase 4. In phase 4
 * the heroes act in turnOrder, in phase 5 the enemies act, and then a new round begins. Before
 * each action, settled() and ended() must both allow it, and ended() may jump to phase 6 or 7. A
 * failed flee skips to the enemy turn and a successful one sets phase 8; in phases 6 to 8 fire
 * calls leave(), which reports the result through script register 13 and switches screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**Class - BattleScreen
 * 战斗场景。
 * phase: 1 选择指令 2 技能/物品列表 3 选择目标 4 我方行动 5 敌方行动 6 胜利 7 失败 8 逃跑成功
 * 指令号与行动类别相同: 0 逃跑 1 攻击 2 技能 3 物品
 */
public final class BattleScreen
{
	public Combatant[] allies;
	public Combatant[] enemies;
	public UiWidget[] panels;
	public Animation skillAnim;
	public Image faceImage;
	public Image commandImage;
	public boolean bossBattle;
	public boolean targeting;
	public int menuCursor;
	public int selectedCommand;
	public int activeFighter;
	public int phase;
	public int targetIndex;
	/**
	 * Filled with 0..n-1 in the constructor; phase 4 reads allies through it, so changing this
	 * array changes the order in which heroes act.
	 */
	public int[] turnOrder;
	/**
	 * Indexes turnOrder in phase 4 and enemies in phase 5; setting it to turnOrder.length makes
	 * phase 4 hand over to the enemy turn at once.
	 */
	public int turnIndex;
	/**
	 * Frames left in the current hero slide; while it is above zero, update() only moves the shown
	 * hero and returns.
	 */
	public int switchTimer;
	public int transitionTimer;
	/**
	 * Read only by win(), which scales expTotal and moneyTotal by the GameEngine multipliers.
	 */
	public int expTotal;
	public int moneyTotal;
	/**
	 * Each element is a short[] of {kind, id, count}; win() names kind 0 as goods and any other
	 * kind as equipment.
	 */
	public Vector rewardItems;

	/**
	 * Indexed by menuCursor, so the order must match the action types 0 flee, 1 attack, 2 skill, 3
	 * item.
	 */
	private static final String[] commandNames = {"逃跑", "攻击", "技能", "物品"};

	/**
	 * allies[k] belongs to heroIds[k]; writeBack() and win() depend on the two arrays staying
	 * aligned.
	 */
	private short[] heroIds;				// 参战角色在heroes中的位号
	private UiLayout[] layouts;				// 0 状态 1 指令 2 目标
	private Image background;
	private Image numberImage;
	/**
	 * -1 means no hero is queued, so the end of a slide does not start a second slide.
	 */
	private int nextFighter = -1;			// 滑入的下一位角色
	private short[] listIds;				// 技能或物品列表
	private int listCursor;
	private int pendingType;
	/**
	 * Holds the skill or goods id passed to setAction, or -1 for a plain attack.
	 */
	private int pendingParam;
	private int pendingSide;				// 0 敌方目标 1 我方目标
	private String message;
	private int msgTimer;
	private String[] resultLines;

	public BattleScreen(EnemyGroup group)
	{
		// 敌人
		short[] ids = group.pickMembers();
		enemies = new Combatant[ids.length];
		for(int i=0; i < ids.length; i++)
		{
			EnemyData data = new EnemyData(ids[i]);
			// An enemy's four animation ids are animId and the three ids after it.
			short[] anims = {data.animId, (short)(data.animId + 1), (short)(data.animId + 2), (short)(data.animId + 3)};
			enemies[i] = new Combatant(1, anims, i, i, data, (short)0);
			enemies[i].setTarget(i);
			// A single enemy with a nonzero level is enough to mark the whole battle as a boss
			// battle.
			if(data.level != 0) bossBattle = true;
		}

		// 我方
		heroIds = Session.player.getSelectedHeroIds();
		allies = new Combatant[heroIds.length];
		turnOrder = new int[heroIds.length];
		for(int k=0; k < heroIds.length; k++)
		{
			RoleData r = Session.player.heroes[heroIds[k]];
			short[] anims = {r.skillForType(4), r.skillForType(5), r.skillForType(6), r.skillForType(7)};
			Combatant a = allies[k] = new Combatant(0, anims, k, r.roleId - 1, null, r.equipIds[0]);
			a.name = r.name;
			a.maxHp = r.statCaps[RoleData.statIndexOf(4)];
			// lastHp and lastGauge start equal to the current values, so nothing counts as changed
			// when the battle opens.
			a.currentHp = a.lastHp = r.currentStats[RoleData.statIndexOf(4)];
			a.gaugeMax = r.statCaps[RoleData.statIndexOf(6)];
			a.gauge = a.lastGauge = r.currentStats[RoleData.statIndexOf(6)];
			a.attackPower = r.currentStats[RoleData.statIndexOf(0)];
			a.defense = r.currentStats[RoleData.statIndexOf(1)];
			a.buffAttack = r.currentStats[RoleData.statIndexOf(8)];
			a.buffDefense = r.currentStats[RoleData.statIndexOf(9)];
			turnOrder[k] = k;
		}

		// 界面
		layouts = new UiLayout[] {new UiLayout((byte)30), new UiLayout((byte)31), new UiLayout((byte)32)};
		panels = new UiWidget[] {new UiWidget()};
		panels[0].color = 106;					// 状态栏间距
		panels[0].imageArg = layouts[0].originY + 24;
		faceImage = GraphicsUtil.loadPngImage("/fight/face");
		commandImage = GraphicsUtil.loadPngImage("/fight/command");
		numberImage = GraphicsUtil.loadPngImage("/fight/number");
		background = GraphicsUtil.loadPngImage("/fight/bg");
		rewardItems = new Vector();

		// The cursor starts on attack (1), not on flee.
		menuCursor = selectedCommand = 1;
		phase = 1;
		activeFighter = 0;
		// Slides the first hero in over 5 frames; nextFighter is still -1, so no second slide
		// follows.
		allies[0].setTarget(2);
		switchTimer = 5;
	}

	public void update()
	{
		// 角色滑动
		if(switchTimer > 0)
		{
			allies[activeFighter].moveStep();
			// When the slide-out ends and a hero is queued, that hero becomes active and slides in
			// for another 5 frames, so a full switch takes 10 frames.
			if(--switchTimer == 0 && nextFighter >= 0)
			{
				activeFighter = nextFighter;
				nextFighter = -1;
				allies[activeFighter].setTarget(2);
				switchTimer = 5;
			}
			return;
		}
		// 敌人换位
		if(transitionTimer > 0)
		{
			transitionTimer--;
			// Only enemies still away from their home slot take a step; the rest stand still
			// during the swap.
			for(int i=0; i < enemies.length; i++) if(enemies[i].moveTarget != enemies[i].homeSlot) enemies[i].moveStep();
			return;
		}
		for(int i=0; i < allies.length; i++) allies[i].update();
		for(int i=0; i < enemies.length; i++) enemies[i].update();

		boolean fire = MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(262144);
		// While a message is shown, input in phases 1 to 3 is blocked until the timer runs out or
		// fire dismisses it, but phases 4 and up keep running.
		if(msgTimer > 0)
		{
			msgTimer--;
			if(fire) msgTimer = 0;
			if(phase < 4) return;
		}
		boolean back = MainCanvas.wasPressed(524288);
		boolean prev = MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8) || MainCanvas.wasPressed(8192) || MainCanvas.wasPressed(32);
		boolean next = MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512) || MainCanvas.wasPressed(16384) || MainCanvas.wasPressed(128);

		switch(phase)
		{
			case 1:
				layouts[1].update();
				// Adding 3 modulo 4 steps backwards with wrap-around, so 0 goes to 3.
				if(prev) menuCursor = (menuCursor + 3) % 4;
				else if(next) menuCursor = (menuCursor + 1) % 4;
				else if(back)
				{
					int p = activeFighter;
					while(--p >= 0 && !allies[p].isActive());
					if(p >= 0)
					{
						allies[p].setAction(-1, -1, -1);
						showAlly(p);
					}
				}
				else if(fire) chooseCommand();
				selectedCommand = menuCursor;
				break;
			case 2:
				// listIds is never empty here, because chooseCommand() only enters phase 2 when
				// the list has entries.
				if(prev) listCursor = (listCursor + listIds.length - 1) % listIds.length;
				else if(next) listCursor = (listCursor + 1) % listIds.length;
				else if(back) phase = 1;
				else if(fire)
				{
					pendingParam = listIds[listCursor];
					if(pendingType == 3) chooseTarget(new GoodsItem(listIds[listCursor]).kind);
					else
					{
						Skill s = new Skill(listIds[listCursor]);
						// When counters[1] equals 2, the cost check is skipped and any listed
						// skill can be used.
						if(Session.player.counters[1] == 2 || canPay(s, allies[activeFighter])) chooseTarget(s.kind);
						else showMessage("无法施展");
					}
				}
				break;
			case 3:
				Combatant[] side = pendingSide == 0 ? enemies : allies;
				if(prev || next)
				{
					int t = targetIndex;
					// Steps once in the pressed direction with wrap-around, and keeps stepping
					// past entries in state 6 or 7.
					do
						t = (t + (next ? 1 : side.length - 1)) % side.length;
					while(side[t].state == 6 || side[t].state == 7);
					targetIndex = t;
				}
				else if(back) phase = 1;
				else if(fire) commit(targetIndex);
				break;
			case 4:
				// 行动结束后目标已清除，不再显示目标栏
				if(turnIndex < turnOrder.length && allies[turnOrder[turnIndex]].turnDone) targeting = false;
				// Nothing else happens until every combatant is settled; ended() may switch to
				// phase 6 or 7 here, which stops this turn loop.
				if(!settled() || ended()) break;
				if(turnIndex >= turnOrder.length)
				{
					// 敌方回合
					targeting = false;
					turnIndex = 0;
					for(int i=0; i < enemies.length; i++) enemies[i].setAction(-1, -1, -1);
					phase = 5;
					break;
				}
				Combatant a = allies[turnOrder[turnIndex]];
				// Skips heroes that have already acted, are inactive, or have no action (type
				// below 1).
				if(a.turnDone || !a.isActive() || a.actionType < 1) turnIndex++;
				else if(activeFighter != turnOrder[turnIndex]) showAlly(turnOrder[turnIndex]);
				else a.beginAction();
				break;
			case 5:
				if(!settled() || ended()) break;
				if(turnIndex >= enemies.length)
				{
					// 新回合
					GameEngine.roundCount++;
					// Starting from -1 makes the command round begin again with hero 0.
					startRound(-1);
					break;
				}
				Combatant e = enemies[turnIndex];
				if(e.turnDone || !e.isActive()) turnIndex++;
				else if(e.actionType < 1)
				{
					// Picks a random hero, then moves forward with wrap-around past heroes in
					// state 6 or 7.
					int t = GraphicsUtil.randomInRange(0, allies.length - 1);
					while(allies[t].state == 6 || allies[t].state == 7) t = (t + 1) % allies.length;
					e.chooseAction(t);
				}
				else if(activeFighter != e.targetSlot) showAlly(e.targetSlot);
				else e.beginAction();
				break;
			default:
				if(fire) leave();
		}
	}

	// 选定指令
	private void chooseCommand()
	{
		pendingType = menuCursor;
		switch(menuCursor)
		{
			case 0:
				// A scripted battle only shows a message and stays in phase 1.
				if(GameEngine.scriptedBattle)
				{
					showMessage("无法逃跑");
				}
				else if(GraphicsUtil.rollPercent(50))
				{
					phase = 8;
					resultLines = new String[] {"逃跑成功"};
				}
				else
				{
					// A failed flee gives up the heroes' turn: turnIndex = turnOrder.length sends
					// phase 4 straight to the enemy turn, and actions chosen earlier are not
					// carried out.
					showMessage("逃跑失败");
					targeting = false;
					turnIndex = turnOrder.length;
					phase = 4;
				}
				return;
			case 1:
				pendingParam = -1;
				chooseTarget(2);
				return;
			case 2:
				listIds = Session.player.heroes[heroIds[activeFighter]].skillsOfKind(1);
				break;
			case 3:
				Vector items = Session.player.getItemsByType(1);
				listIds = new short[items.size()];
				// Each element of the goods vector is a short[] whose first entry is the goods id.
				for(int i=0; i < listIds.length; i++) listIds[i] = ((short[])items.elementAt(i))[0];
				break;
		}
		// With an empty skill or item list, phase stays 1 and the command has no effect.
		if(listIds.length > 0)
		{
			listCursor = 0;
			phase = 2;
		}
	}

	// 按技能/物品的作用范围选择目标: 2 敌方一人 4 我方一人，其余无需选择
	private void chooseTarget(int kind)
	{
		// Kind 4 targets allies, starting on the acting hero; every other kind starts on the first
		// enemy not in state 6 or 7.
		pendingSide = kind == 4 ? 1 : 0;
		targetIndex = kind == 4 ? activeFighter : 0;
		while(kind != 4 && (enemies[targetIndex].state == 6 || enemies[targetIndex].state == 7)) targetIndex++;
		if(kind == 2 || kind == 4) phase = 3;
		else commit(kind == 3 ? targetIndex : activeFighter);
	}

	private void commit(int target)
	{
		allies[activeFighter].setAction(pendingType, target, pendingParam);
		// Moves on from the hero who just chose, so each active hero chooses once per round.
		startRound(activeFighter);
	}

	// 下一位可行动的角色选择指令，全部选定后开始我方行动
	private void startRound(int from)
	{
		int k = from;
		while(++k < allies.length && !allies[k].isActive());
		if(k < allies.length)
		{
			phase = 1;
			showAlly(k);
		}
		else
		{
			turnIndex = 0;
			phase = 4;
		}
	}

	// 切换显示的角色: 当前角色滑出，下一位滑入
	private void showAlly(int k)
	{
		// Asking for the hero already shown starts no slide, so the turn logic can call this every
		// frame.
		if(k == activeFighter) return;
		nextFighter = k;
		allies[activeFighter].setTarget(3);
		switchTimer = 5;
	}

	private boolean canPay(Skill s, Combatant a)
	{
		// Every cost entry must pass: kind 1 checks counters[0] (the counter win() adds money to),
		// kind 4 checks the amount of goods costTargets[i], and otherwise costTargets 4 checks HP
		// and 6 checks the gauge.
		for(int i=0; i < s.costKinds.length; i++)
		{
			int need = s.costAmounts[i];
			if(s.costKinds[i] == 1)
			{
				if(Session.player.counters[0] < need) return false;
			}
			else if(s.costKinds[i] == 4)
			{
				if(Session.player.getItemAmount(0, s.costTargets[i]) < need) return false;
			}
			else if(s.costTargets[i] == 4)
			{
				// HP must stay strictly above the cost, so a hero cannot spend its last HP; for
				// example, maxHp 200 at 10% needs more than 20.
				if(a.currentHp <= (s.costIsPercent[i] == 0 ? need : a.maxHp * need / 100)) return false;
			}
			else if(s.costTargets[i] == 6)
			{
				// The gauge may be spent down to zero; a percent cost truncates, so gaugeMax 55 at
				// 10% costs 5.
				if(a.gauge < (s.costIsPercent[i] == 0 ? need : a.gaugeMax * need / 100)) return false;
			}
		}
		return true;
	}

	// 无人正在行动、受伤或倒下
	private boolean settled()
	{
		// Only states 0 and 7 count as settled.
		for(int i=0; i < allies.length; i++) if(allies[i].state != 0 && allies[i].state != 7) return false;
		for(int i=0; i < enemies.length; i++) if(enemies[i].state != 0 && enemies[i].state != 7) return false;
		return true;
	}

	private boolean ended()
	{
		int down = 0;
		// Enemies are checked first, so if both sides are finished at once the battle counts as a
		// win; an empty side also counts as all finished.
		for(int i=0; i < enemies.length; i++) if(enemies[i].finished) down++;
		if(down == enemies.length)
		{
			win();
			return true;
		}
		down = 0;
		for(int i=0; i < allies.length; i++) if(allies[i].finished) down++;
		if(down == allies.length)
		{
			phase = 7;
			resultLines = new String[] {"战斗失败"};
			return true;
		}
		return false;
	}

	// 胜利: 写回生命内力，结算经验、金钱与物品
	private void win()
	{
		phase = 6;
		targeting = false;
		writeBack();
		// The totals are read only after every enemy's grantRewards call.
		for(int i=0; i < enemies.length; i++) enemies[i].grantRewards();
		int exp = expTotal * GameEngine.expMultiplier;
		// Money is added to counters[0] once, while every hero gets the full exp; for example,
		// expTotal 15 with multiplier 2 gives 30 to each hero.
		int money = moneyTotal * GameEngine.moneyMultiplier;
		Session.player.counters[0] += money;
		Vector lines = new Vector();
		lines.addElement("战斗胜利");
		lines.addElement("获得经验" + exp);
		lines.addElement("获得金钱" + money);
		for(int k=0; k < heroIds.length; k++)
		{
			RoleData r = Session.player.heroes[heroIds[k]];
			// gainExp returns true when the hero levels up, which adds a result line.
			if(r.gainExp(exp)) lines.addElement(r.name + "升级了");
		}
		for(int i=0; i < rewardItems.size(); i++)
		{
			short[] item = (short[])rewardItems.elementAt(i);
			Session.player.addItemAmount(item[0], item[1], item[2]);
			lines.addElement("获得" + (item[0] == 0 ? GameData.findGoodsName(item[1]) : GameData.findEquipName(item[1])) + "×" + item[2]);
		}
		resultLines = new String[lines.size()];
		lines.copyInto(resultLines);
	}

	private void writeBack()
	{
		for(int k=0; k < heroIds.length; k++)
		{
			RoleData r = Session.player.heroes[heroIds[k]];
			// HP is floored at 1, so a hero who falls still leaves the battle with 1 HP.
			r.currentStats[RoleData.statIndexOf(4)] = Math.max(allies[k].currentHp, 1);
			r.currentStats[RoleData.statIndexOf(6)] = allies[k].gauge;
		}
	}

	// 结束战斗: 结果写入脚本寄存器13 (1 胜 0 败 2 逃跑)，返回地图或游戏结束
	private void leave()
	{
		GameEngine.scriptRunner.registers[13] = phase == 6 ? 1 : phase == 7 ? 0 : 2;
		// A win already ran writeBack in win(), so only a loss or a flee writes HP and gauge back
		// here.
		if(phase == 6) GameEngine.battleOfferPending = true;
		else writeBack();
		boolean scripted = GameEngine.scriptedBattle;
		// The scripted flag is read before it is cleared; only a non-scripted loss goes to screen
		// 31, and every other result goes to 33.
		GameEngine.scriptedBattle = false;
		MainCanvas.releaseMusic();
		GameEngine.setScreen(phase == 7 && !scripted ? 31 : 33);
	}

	public void draw(Graphics g)
	{
		g.setClip(0, 0, 320, 240);
		if(background != null) g.drawImage(background, 0, 0, 0);
		// Enemies away from slot 0 are drawn first, so the front enemy is drawn over them.
		for(int i=0; i < enemies.length; i++) if(enemies[i].homeSlot != 0) enemies[i].renderState(g);
		for(int i=0; i < enemies.length; i++) if(enemies[i].homeSlot == 0) enemies[i].renderState(g);
		allies[activeFighter].renderState(g);

		// 状态栏
		for(int k=0; k < allies.length; k++)
		{
			// panels[0].color (106) is used as the horizontal step, so hero k's status panel
			// starts at x = 106 * k.
			int x = panels[0].color * k;
			layouts[0].paintAt(g, x, 0, k, menuCursor);
			g.setClip(0, 0, 320, 240);
			g.setColor(0xFFFFFF);
			g.drawString(allies[k].name, x + layouts[0].originX + 22, layouts[0].originY + 2, 0);
			g.drawString(allies[k].currentHp + "/" + allies[k].maxHp, x + layouts[0].originX + 22, layouts[0].originY + 2 + UiConstants.fontHeight, 0);
			if(phase == 3 && pendingSide == 1 && k == targetIndex)
			{
				g.setColor(0xFFFF00);
				g.drawRect(x + layouts[0].originX, layouts[0].originY, 100, 30);
			}
		}
		if(phase == 1 || phase == 2)
		{
			layouts[1].paintAt(g, 0, 0, activeFighter, menuCursor);
			g.setClip(0, 0, 320, 240);
			g.setColor(0xFFFFFF);
			for(int i=0; i < 4; i++)
			{
				UiWidget w = layouts[1].widgets[1 + i];
				g.drawString(commandNames[i], layouts[1].originX + w.posX + 1, layouts[1].originY + w.posY + 2, 0);
			}
		}
		if((phase == 3 && pendingSide == 0) || (phase == 4 && targeting)) layouts[2].paintAt(g, 0, 0, 0, 0);
		g.setClip(0, 0, 320, 240);

		// 技能/物品列表
		if(phase == 2)
		{
			GraphicsUtil.drawPanel(g, 60, 40, 200, 120, 0);
			// Five rows are shown, scrolled so the cursor sits on the last row; for example,
			// listCursor 7 shows rows 3 to 7.
			int top = listCursor < 5 ? 0 : listCursor - 4;
			for(int i=top; i < listIds.length && i < top + 5; i++)
			{
				int y = 50 + (i - top) * 20;
				String name = pendingType == 3 ? GameData.findGoodsName(listIds[i]) : GameData.findSkillName(listIds[i]);
				// Skills get -1, which hides the count suffix.
				int count = pendingType == 3 ? Session.player.getItemAmount(0, listIds[i]) : -1;
				GraphicsUtil.drawOutlinedString(g, (i == listCursor ? "> " : "  ") + name + (count < 0 ? "" : " ×" + count), 70, y, 0, 0xFFFFFF, i == listCursor ? 0xC02000 : 0x421501);
			}
		}
		// 结果
		if(phase >= 6)
		{
			GraphicsUtil.drawPanel(g, 60, 50, 200, resultLines.length * UiConstants.fontHeight + 16, 0);
			for(int i=0; i < resultLines.length; i++)
				GraphicsUtil.drawOutlinedString(g, resultLines[i], 160, 58 + i * UiConstants.fontHeight, 17, 0xFFFFFF, 0x421501);
		}
		// 消息
		if(msgTimer > 0)
		{
			GraphicsUtil.drawPanel(g, 71, 92, 178, 36, 0);
			GraphicsUtil.drawOutlinedString(g, message, 160, 102, 17, 0xFFFFFF, 0x421501);
		}
		g.setColor(0xFFFFFF);
		// Soft keys are hidden while actions play out, and back is labelled only in phases 1 to 3.
		if(phase < 4 || phase > 5) GraphicsUtil.drawSoftKeys(g, "确定", phase < 4 ? "返回" : null, 0);
	}

	public void release()
	{
		for(int i=0; i < allies.length; i++) allies[i].release();
		for(int i=0; i < enemies.length; i++) enemies[i].release();
		if(skillAnim != null) disposeSkillAnim();
		for(int i=0; i < layouts.length; i++) layouts[i].release();
		faceImage = commandImage = numberImage = background = null;
		rewardItems = null;
	}

	public void disposeSkillAnim()
	{
		skillAnim.release();
		skillAnim = null;
	}

	public void showMessage(String text)
	{
		message = text;
		// About 30 update frames, unless fire dismisses it earlier.
		msgTimer = 30;
	}

	// 敌人移到前排(0号位)，与原来的前排敌人交换位置
	public void moveToEnemy(int slot)
	{
		Combatant e = enemies[slot];
		if(e.homeSlot == 0) return;
		for(int i=0; i < enemies.length; i++)
		{
			// The current front enemy is sent to the mover's old slot, so the two swap places.
			if(enemies[i].homeSlot == 0) enemies[i].setTarget(e.homeSlot);
		}
		e.setTarget(0);
		// update() runs the swap for 5 frames and ignores other input while it does.
		transitionTimer = 5;
	}

	// 伤害数字: color 1 增加(上排) 2 减少(下排)，右对齐于x
	public void drawNumber(Graphics g, int value, int x, int y, int color)
	{
		int i = 0;
		do
		{
			// Draws digits from right to left, each clipped to a 7x10 cell; the strip is shifted
			// by digit*7 and the row by (color-1)*10. For example, 305 puts 5 at x, 0 at x-7 and 3
			// at x-14, and do-while still draws a single 0 for the value 0.
			g.setClip(x - i * 7, y, 7, 10);
			g.drawImage(numberImage, x - i * 7 - value % 10 * 7, y - (color - 1) * 10, 0);
			value /= 10;
			i++;
		}
		while(value > 0);
		g.setClip(0, 0, 320, 240);
	}
}
