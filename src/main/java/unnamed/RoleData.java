/*
 * Holds one playable role's core data. The constructor reads class, level limits, initial
 * equipment, level-file ranges and base skills from "/role/<id>.bin". Per-level base values and
 * experience thresholds come from the range files "/role/<id>_<n>.bin" through loadLevel and
 * expToLevel. Stats are rebuilt in a fixed order: loadLevel sets the base values, computeStats
 * copies them and adds equipment bonuses, applyBonuses adds increments, and refreshStats clamps
 * the kind-4 and kind-6 stats to their caps. reset, gainExp, setLevel and equipItem each run parts
 * of that chain. Equipped skills live in a fixed 10-slot array that is packed from the front.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * 角色数据类。保存角色一般核心属性。
 */
public final class RoleData
{

	/**
	 * 构造函数
	 * @param roleId 角色数据编号
	 */
	public RoleData(int roleId)
	{
		this.roleId = (short)roleId;
		name = GameData.findRoleName(this.roleId);
		
		// 装载角色数据文件
		StringBuffer rolePath = new StringBuffer();
		rolePath.append("/role/");
		rolePath.append(this.roleId);
		rolePath.append(".bin");
		// 为读取数据准备数据流
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(rolePath.toString()));
		try
		{
			// The file layout is: class, start level and max level bytes; a counted unlock list;
			// one short per equipment slot; a counted list of 3-byte level ranges; and a counted
			// list of (short skill id, byte level) pairs.
			classId = in.readByte();
			startLevel = in.readByte();
			maxLevel = in.readByte();
			
			byte offset = in.readByte();
			unlocks = new byte[offset];
			for(int i=0; i < offset; i++)
			{
				unlocks[i] = in.readByte();
			}
			
			// 初始穿戴道具
			equipIds = new short[GameData.slotIndexes.length];
			initialEquipIds = new short[GameData.slotIndexes.length];
			for(int i=0; i < initialEquipIds.length; i++)
			{
				initialEquipIds[i] = in.readShort();
			}
			
			// 等级文件信息表
			offset = in.readByte();
			// Each row is {file suffix, first level, last level}, which loadLevel and expToLevel
			// use to locate a level's record.
			levelRanges = new byte[offset][3];
			for(int i=0; i < levelRanges.length; i++)
			{
				levelRanges[i][0] = in.readByte();
				levelRanges[i][1] = in.readByte();
				levelRanges[i][2] = in.readByte();
			}
			
			// 基础技能
			offset = in.readByte();
			skillIds = new short[offset];
			skillLevels = new byte[offset];
			for(int i=0; i < offset; i++)
			{
				skillIds[i] = in.readShort();
				skillLevels[i] = in.readByte();
			}
			in.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// 初始化技能槽与数值
		skillSlots = new short[10];
		currentStats = new int[GameData.roleStatIndexes.length];
		statCaps = new int[GameData.roleStatIndexes.length];
		values = new int[GameData.roleStatIndexes.length];
		inParty = false;
	}
	
		
	
	/**
	 * 复原基本数值
	 */
	public final void reset()
	{
		// 指定等级
		level = startLevel;
		// 经验值
		exp = 0;
		
		hpMpBonus = 0;
		atkDefBonus = 0;
		
		// 初始化装备道具
		for(int i=0; i < equipIds.length; i++)
		{
			// Only slots with a positive initial id are overwritten; other slots keep whatever is
			// already equipped.
			if(initialEquipIds[i] > 0)
			{
				equipIds[i] = initialEquipIds[i];
			}
		}
		
		// 根据等级代入角色基础数值
		loadLevel(level);
		
		// 计算装备效果
		refreshStats(true);
		
		// 基础技能
		refreshSkills(level);
	}
	
	
	
	/**
	 * 载入各等级的基础参数
	 * @param lv 角色等级
	 */
	public final void loadLevel(byte lv)
	{
		// lv must fall inside one of the ranges; otherwise the index is -1.
		int index = findLevelSlot(lv);
		
		StringBuffer lvPath = new StringBuffer();
		lvPath.append("/role/");
		lvPath.append(this.roleId);
		lvPath.append("_");
		lvPath.append(levelRanges[index][0]);
		lvPath.append(".bin");
		// 该文件包含的等级条数
		int dataCount = 1 + levelRanges[index][2] - levelRanges[index][1];
		// 基础数值条数
		int statCount = GameData.roleStatIndexes.length;

		// 检索角色等级基础数据
		int[] lvStats = GameData.findRecordValues(lvPath.toString(), lv, dataCount, 1);
		// 代入数据
		for(int i=0; i < statCount; i++)
		{
			values[i] = lvStats[i];
			// Caps start equal to the base values; applyBonuses raises them afterward.
			statCaps[i] = values[i];
		}
	}
	
	
	
	/**
	 * 装备道具
	 * @param equipId 装备号
	 * @return 装备结果
	 * 0 装备成功
	 * 1 该装备禁止装备
	 * 2 装备等级不足
	 * 3 ~ 未使用
	 * 4 能力值不足
	 * 5 出错
	 */
	public final byte equipItem(short equipId)
	{
		HitFilter classEntry = GameData.findClassEntry(this.classId);
		if(classEntry != null)
		{
			// Checked only when the class has an entry; without one, every item passes this test.
			if(!classEntry.contains(equipId))
			{
				// 禁止装备
				return 1;
			}
		}
		
		// 新装道具
		Equipment item = new Equipment(equipId);
		if(this.level < item.requiredLevel)
		{
			// 装备等级不足
			return 2;
		}
		
		// 能力值不足
		for(int i=0; i < item.requiredStats.length; i++)
		{
			// Requirements are compared by position against the base values, not against values
			// that include equipment.
			if(this.values[i] < item.requiredStats[i])
			{
				return 4;
			}
		}
		
		// 用新道具置换角色的装备道具
		int blockIndex;
		// Finds the slot whose type matches the item's equipType. If none matches, blockIndex ends
		// at the table length and the method returns 5.
		for(blockIndex=0; blockIndex < GameData.slotIndexes.length; blockIndex++)
		{
			if(item.equipType == GameData.slotIndexes[blockIndex])
			{
				break;
			}
		}
		if(blockIndex < GameData.slotIndexes.length)
		{
			// 转移旧道具
			Session.player.addItemAmount(1, this.equipIds[blockIndex], 1);
			// 减少新道具
			Session.player.removeAmount(1, equipId, 1);
			// 输入装备
			this.equipIds[blockIndex] = equipId;
			// 计算装备效果
			refreshStats(false);
			return 0;
		}
		else
		{
			return 5;
		}
	}
	
	
	
	/**
	 * 计算数值及提升量
	 */
	private void computeStats()
	{
		// 数值与提升数值归档
		for(int i=0; i < currentStats.length; i++)
		{
			statCaps[i] = values[i];
			// Current values of kinds 4 and 6 are left untouched, so their depleted amounts
			// survive a recompute; all other kinds are reset to base.
			if(!(statKinds[i] == 4 || statKinds[i] == 6))
			{
				currentStats[i] = values[i];
			}
		}

		// 计算装备提升
		Equipment equip;
		for(int i=0; i < this.equipIds.length; i++)
		{
			if(this.equipIds[i] > 0)
			{
				equip = new Equipment(this.equipIds[i]);
				int statCount = equip.statBonuses.length;
				for(int k=0; k < statCount; k++)
				{
					// Bonuses are added by position k, so bonus arrays must follow the same stat
					// order as currentStats.
					this.currentStats[k] += equip.statBonuses[k];
				}
			}
		}
	}
	
	
	
	/**
	 * 加入增量
	 */
	private void applyBonuses()
	{
		// Each bonus point is worth 5. For example, hpMpBonus 2 raises the caps of kinds 4 and 6
		// by 10, while atkDefBonus raises the current values of kinds 0 and 1.
		this.statCaps[statIndexOf(4)] += this.hpMpBonus*5;
		this.statCaps[statIndexOf(6)] += this.hpMpBonus*5;

		this.currentStats[statIndexOf(0)] += this.atkDefBonus*5;
		this.currentStats[statIndexOf(1)] += this.atkDefBonus*5;
		// 绝对值提升
		this.currentStats[statIndexOf(0)] += this.attackBonus;
	}
	
	
	
	/**
	 * 更新角色属性
	 * @param reset 是否重置为最高
	 */
	public final void refreshStats(boolean reset)
	{
		// 计算数值与上下限变化量
		computeStats();
		// 加成
		applyBonuses();
		// 是否重置为最大值
		if(reset)
		{
			// A reset fills kinds 4 and 6 to their caps. Without a reset, they are only clamped
			// down if a cap has fallen below them.
			this.currentStats[statIndexOf(4)] = this.statCaps[statIndexOf(4)];
			this.currentStats[statIndexOf(6)] = this.statCaps[statIndexOf(6)];
		}
		// 确保不超上限
		if(this.currentStats[statIndexOf(4)] > this.statCaps[statIndexOf(4)])
		{
			this.currentStats[statIndexOf(4)] = this.statCaps[statIndexOf(4)];
		}
		if(this.currentStats[statIndexOf(6)] > this.statCaps[statIndexOf(6)])
		{
			this.currentStats[statIndexOf(6)] = this.statCaps[statIndexOf(6)];
		}
	}
	
		
	
	/**
	 * 增加经验值
	 * @param total 经验值
	 * @return 是否升级
	 */
	public final boolean gainExp(int total)
	{
		// 达到最高等级
		if(this.level >= this.maxLevel) return false;
		
		// No experience is stored once the maximum level is reached.
		this.exp += total;
		
		// 下一级所需经验值
		int limit = expToLevel((byte)(level + 1));
		
		// 是否升级
		boolean leveledUp = false;
		// 判断是否升级
		while(this.exp >= limit)
		{
			leveledUp = true;
			level++;
			this.exp -= limit;
			
			// 新的上限经验值
			limit = expToLevel((byte)(level + 1));
			
			// 基本技能
			refreshSkills(level);
			
			// 达到最高等级
			if(this.level >= this.maxLevel) break;
		}
		
		if(leveledUp)
		{
			// 升级
			loadLevel(this.level);
			// 计算装备效果
			refreshStats(true);
		}
		return leveledUp;
	}
	
	
	
	/**
	 * 计算角色等级的上限经验值
	 * @param lv 级别
	 * @return 经验值
	 */
	public final int expToLevel(byte lv)
	{
		try
		{
			// 取得级别等级指针位号
			int index = findLevelSlot(lv);
			
			StringBuffer lvPath = new StringBuffer();
			lvPath.append("/role/");
			lvPath.append(this.roleId);
			lvPath.append("_");
			lvPath.append(levelRanges[index][0]);
			lvPath.append(".bin");
			// 该文件包含的等级条数
			int dataCount = 1 + levelRanges[index][2] - levelRanges[index][1];
			// 基础数值条数
			int statCount = GameData.roleStatIndexes.length;
	
			// 检索角色等级基础数据
			int[] lvStats = GameData.findRecordValues(lvPath.toString(), lv, dataCount, 1);
			
			// Each record holds the stat values followed by the experience threshold, so the
			// threshold sits right after the last stat.
			return lvStats[statCount + 0];
		}
		catch(Exception ex)
		{
			// Any failure, such as a level outside every range, yields Integer.MAX_VALUE, so
			// gainExp's loop cannot advance.
			return Integer.MAX_VALUE;
		}
	}
	
	
	
	/**
	 * 计算当前等级所处文件位号
	 * @param lv 等级
	 * @return 文件位号
	 */
	private int findLevelSlot(byte lv)
	{
		int ret = -1;
		for(int i=0; i < this.levelRanges.length; i++)
		{
			if(lv >= this.levelRanges[i][1] && lv <= this.levelRanges[i][2])
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	
	
	/**
	 * ADD/REMOVE skill
	 * @param id 技能编号
	 * @param mode 编辑模式
	 * 0 ADD
	 * 1 REMOVE
	 */
	public final void setSkill(int id, int mode)
	{
		if(mode == 0)
		{
			// ADD
			for(int i=0; i < 10; i++)
			{
				// Fills the first empty slot. When all 10 are filled, the id is silently not
				// added.
				if(this.skillSlots[i] <= 0)
				{
					this.skillSlots[i] = (short)id;
					break;
				}
			}
		}
		else
		{
			// REMOVE
			boolean ok = false;
			for(int i=0; i < 10; i++)
			{
				// After the match, later entries shift left until an empty slot or the end is
				// reached. For example, removing 7 from {5, 7, 9, 0} gives {5, 9, 0, 0}.
				if(ok)
				{
					if(this.skillSlots[i] == 0 || i ==9)
					{
						this.skillSlots[i-1] = this.skillSlots[i];
						this.skillSlots[i] = 0;
						break;
					}
					else
					{
						// 左移
						this.skillSlots[i-1] = this.skillSlots[i];
					}
				}
				else
				{
					if(this.skillSlots[i] == id)
					{
						// 删除
						this.skillSlots[i] = 0;
						ok = true;
					}
				}
			}
		}
	}
	
	
	
	/**
	 * 清空技能槽
	 */
	public final void clearSkills()
	{
		for(int i=0; i < 10; i++)
		{
			this.skillSlots[i] = 0;
		}
	}
	
	
	
	/**
	 * 指定等级（只升不降）
	 * @param lv 等级
	 */
	public final void setLevel(byte lv)
	{
		// Never lowers the level. A request above maxLevel is clamped to it, and experience
		// restarts at 0.
		if(this.level >= lv) return;
		
		if(lv > this.maxLevel)
		{
			this.level = this.maxLevel;
		}
		else
		{
			this.level = lv;
		}
		this.exp = 0;
		// 复原技能
		refreshSkills(this.level);
		// 更新属性
		loadLevel(this.level);
		refreshStats(true);
	}



	/**
	 * 获取技能
	 * @param type 技能类别
	 * @return 技能编号
	 */
	public final short skillForType(int type)
	{
		short ret = -1;
		for(int i=0; i < this.skillLevels.length; i++)
		{
			// Returns the first base skill whose stored level byte equals type, or -1 if none
			// does.
			if(this.skillLevels[i] == (byte)type)
			{
				ret = this.skillIds[i];
				break;
			}
		}
		return ret;
	}



	/**
	 * 取得特定种类的技能
	 * @param level 技能类
	 * @return 技能ID
	 */
	public final short[] skillsOfKind(int level)
	{
		Vector members = new Vector();
		short skillId;
		Skill skillEx;
		for(int i=0; i < 10; i++)
		{
			skillId = this.skillSlots[i];
			if(skillId > 0)
			{
				// Builds a Skill for each filled slot only to compare its level.
				skillEx = new Skill(skillId);
				if(skillEx.level == level)
				{
					members.addElement(new Short(this.skillSlots[i]));
				}
			}
		}
		short[] ret = new short[members.size()];
		for(int i=0; i < ret.length; i++)
		{
			ret[i] = ((Short)members.elementAt(i)).shortValue();
		}
		return ret;
	}
	
	
	
	/**
	 * 所有技能
	 * @return 技能ID
	 */
	public final short[] getSkills()
	{
		// 主角特殊处理
		if(this.roleId == 1)
		{
			// Role 1 gets the class's full skill list directly instead of its filled slots.
			HitFilter classEntry = GameData.findClassEntry(this.classId);
			return classEntry.skillIds;
		}
		
		Vector members = new Vector();
		for(int i=0; i < 10; i++)
		{
			if(this.skillSlots[i] > 0)
			{
				members.addElement(new Short(this.skillSlots[i]));
			}
		}
		short[] ret = new short[members.size()];
		for(int i=0; i < ret.length; i++)
		{
			ret[i] = ((Short)members.elementAt(i)).shortValue();
		}
		return ret;
	}
	
	
	
	/**
	 * 检索技能是否存在
	 * @param skillId 技能号
	 * @return 是否存在
	 */
	public final boolean hasSkill(short skillId)
	{
		boolean ok = false;
		for(int i=0; i < 10; i++)
		{
			if(this.skillSlots[i] == skillId)
			{
				return true;
			}
		}
		return ok;
	}
	
	
	
	/**
	 * 基本技能
	 * @param lv 等级
	 */
	private void refreshSkills(byte lv)
	{
		Skill skill;
		short replacedSkillId;
		
		HitFilter classEntry = GameData.findClassEntry(this.classId);
		if(classEntry != null)
		{
			int memberCount = classEntry.skillIds.length;
			int slotCount = 0;
			for(int i=0; i < memberCount; i++)
			{
				// Only class skills whose required level is at or below lv are placed.
				if(classEntry.levels[i] <= lv)
				{
					skill = new Skill(classEntry.skillIds[i]);
					
					// 升级时替换下级技能
					replacedSkillId = 0;
					// A skill whose first effect id is 1 names in its first effect value a lower
					// skill it replaces. It overwrites that skill's slot among those filled in
					// this pass and is not appended.
					if(skill.effectValues.length > 0 && skill.effectIds[0] == 1)
					{
						replacedSkillId = skill.effectValues[0];
					}
					if(replacedSkillId > 0)
					{
						for(int k=0; k < slotCount; k++)
						{
							if(k >= 10) break;
							if(this.skillSlots[k] == replacedSkillId)
							{
								this.skillSlots[k] = classEntry.skillIds[i];
								break;
							}
						}
						continue;
					}
					
					// 顺序输入技能
					if(slotCount < 10)
					{
						// Other qualifying skills are written from slot 0 in class order, up to
						// 10.
						this.skillSlots[slotCount] = classEntry.skillIds[i];
						slotCount++;
					}
				}
			}
		}

	}
	
	
	
	/**
	 * 获取属性位位号
	 * @param family 属性种类
	 * @return 位号
	 */
	public static int statIndexOf(int family)
	{
		int ret = -1;
		// Scans from the end, so kind 4 gives index 2 and kind 6 gives index 3. An unlisted kind
		// gives -1.
		for(int i= statKinds.length - 1; i >= 0; i--)
		{
			if(statKinds[i] == family)
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	
	
	// 属性种类
	public static final int[] statKinds =
	{
		0,
		1,
		4,
		6,
		7,
		8,
		9,
		10,
		11
	};
	
	
	
	/*--- core ---*/
	public short roleId;					// 角色的ID
	public String name;						// 角色的名字
	
	public byte classId;					// 兵种号
	private byte startLevel;				// 起始等级
	private byte maxLevel;					// 最高等级
	
	
	public byte[] unlocks;
	private short[] initialEquipIds;				// 初始穿戴道具
	public short[] equipIds;					// 穿戴道具
	
	/*--- 文件信息 等级代入 ---*/
	private byte[][] levelRanges;			// 等级文件信息表
	
	/*--- 基础数值 ---*/
	public int[] values;
	
	
	/*--- 等级 经验值 ---*/
	public byte level;						// 等级数
	public int exp;							// 当前经验值
	
	// 根据装备道具计算最大基本数值
	public int[] currentStats;					// 实际数值
	public int[] statCaps;					// 基本数值上限
	
	
	/*--- 技能 ---*/
	public short[] skillIds;				// 基础技能ID
	public byte[] skillLevels;				// 基础技能级别
	/**
	 * Ten entries, with zero meaning empty; setSkill keeps filled entries contiguous from the
	 * front.
	 */
	public short[] skillSlots;				// 已装备技能数组
	
	
	public boolean inParty;					// 是否在队伍中
	
	
	public boolean locked = false;
	/**
	 * 基本数值增量
	 */
	public int hpMpBonus;
	public int atkDefBonus;
	public int attackBonus;
	

}
