/*
 * Loads one enemy's definition from the binary resource "/enemy/<id>.bin" and keeps it in public
 * parallel arrays. The constructor reads everything in a single pass. pickSkill and
 * getItemForChance then look up entries in those arrays. grantRewards rolls each on-death effect
 * and adds what succeeds to the shared GameEngine.battleScreen totals and reward list. The static
 * statKinds table maps a stat kind to its slot index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 敌人数据类。对应"/enemy/XX.bin"文件。
 */
public final class EnemyData
{

	/**
	 * 构造函数
	 * @param enemyId 敌人编号
	 */
	public EnemyData(short enemyId)
	{
		this.enemyId = enemyId;
		
		// 装载敌人数据
		StringBuffer enemyPath = new StringBuffer();
		enemyPath.append("/enemy/");
		enemyPath.append(this.enemyId);
		enemyPath.append(".bin");
		// 为读取数据准备数据流
		DataInputStream in = new DataInputStream((new String("")).getClass().getResourceAsStream(enemyPath.toString()));
		
		// The stream must be read in exactly this field order, since the format has no tags. The
		// order is: two UTF-8 strings, the level byte, one skipped byte, the animation short, two
		// skipped bytes, the stats, and then four count-prefixed lists.
		try
		{
			// 名称，随后跳过一段文本
			name = GraphicsUtil.readUtf8String(in);
			// The second string is read only to move the stream past it; its value is discarded.
			GraphicsUtil.readUtf8String(in);
			
			// 数值类参数
			level = in.readByte();			// 等级
			// 跳过未使用的数值
			in.readByte();
			animId = in.readShort();		// 战斗动画编号(待机 攻击 受伤 倒下 依次)
			in.readByte();
			in.readByte();
			
			// One value per entry of GameData.enemyStatIndexes, each read as 2 bytes.
			stats = new int[GameData.enemyStatIndexes.length];	// 标准为2字节
			GameData.readValues(in, stats, stats.length, 2);
			
			// 致死物品ID与掉落率
			byte dropOffset = in.readByte();
			// Each drop entry is 4 bytes: a short id, a byte rate and a byte flag. The count is a
			// signed byte, so a list holds at most 127 entries.
			dropIds = new short[dropOffset];
			dropRates = new byte[dropOffset];
			dropFlags = new byte[dropOffset];
			for(int i=0; i < dropOffset; i++)
			{
				dropIds[i] = in.readShort();
				dropRates[i] = in.readByte();
				dropFlags[i] = in.readByte();
			}
			
			// 致死特效数据编号 效果值 出现率
			byte slotOffset = in.readByte();
			// Each effect entry is 6 bytes: a byte kind, a short id, a short value and a byte
			// rate.
			effectKinds = new byte[slotOffset];
			effectIds = new short[slotOffset];
			effectValues = new short[slotOffset];
			effectRates = new byte[slotOffset];
			for(int i=0; i < slotOffset; i++)
			{
				effectKinds[i] = in.readByte();
				effectIds[i] = in.readShort();
				effectValues[i] = in.readShort();
				effectRates[i] = in.readByte();
			}
			
			// 技能编号 发动率
			byte skillOffset = in.readByte();
			skillIds = new short[skillOffset];
			skillRates = new byte[skillOffset];
			for(int i= 0; i < skillOffset; i++)
			{
				skillIds[i] = in.readShort();
				skillRates[i] = in.readByte();
			}
			
			// 消耗品ID 适用率
			byte itemOffset = in.readByte();
			itemIds = new short[itemOffset];
			itemRates = new byte[itemOffset];
			for(int i=0; i < itemOffset; i++)
			{
				itemIds[i] = in.readShort();
				itemRates[i] = in.readByte();
			}
			in.close();
		}
		catch(IOException ex1)
		{
			// On failure the stack trace is printed, and fields not yet reached keep their
			// defaults, so later arrays stay null.
			ex1.printStackTrace();
		}
	}
	

	
	/**
	 * 通过掉落率获取物品
	 * @param chance 掉落率
	 * @return 物品编号，未找到则为-1
	 */
	public final short getItemForChance(int chance)
	{
		short ret = -1;
		for(int i=0; i < itemRates.length; i++)
		{
			// Needs an exact match between the stored rate and chance, and the first match in file
			// order wins. For example, rates {30, 50} with chance 50 return itemIds[1]; chance 40
			// returns -1.
			if(itemRates[i] == chance)
			{
				ret = itemIds[i];
				break;
			}
		}
		return ret;
	}



	/**
	 * 随机选择一个技能
	 * @return 技能编号，未找到则为-1
	 */
	public final short pickSkill()
	{
		for(int i=0; i < skillIds.length; i++)
		{
			// Entries are tried in file order and the first successful roll returns, so earlier
			// skills take priority. If every roll fails, the result is -1.
			if(GraphicsUtil.rollPercent(skillRates[i]))
			{
				return skillIds[i];
			}
		}
		return -1;
	}



	/**
	 * 触发敌人致死效果
	 */
	public final void grantRewards()
	{
		for(int i=0; i < effectKinds.length; i++)
		{
			// Kind 0 adds to experience and kind 1 adds to money. Kinds 2 and 3 both queue a
			// {flag, id, value} triple, with flag 1 for kind 2 and the array default 0 for kind 3.
			// Any other kind is ignored.
			switch(effectKinds[i])
			{
				case 0x00:
					if(GraphicsUtil.rollPercent(effectRates[i]))
					{
						GameEngine.battleScreen.expTotal += effectValues[i];
					}
					break;
				case 0x01:
					if(GraphicsUtil.rollPercent(effectRates[i]))
					{
						GameEngine.battleScreen.moneyTotal += effectValues[i];
					}
					break;
				case 0x02:
					if(GraphicsUtil.rollPercent(effectRates[i]))
					{
						short[] itemSlot = new short[3];
						itemSlot[0] = 1;
						itemSlot[1] = effectIds[i];
						itemSlot[2] = effectValues[i];
						GameEngine.battleScreen.rewardItems.addElement(itemSlot);
					}
					break;
				case 0x03:
					if(GraphicsUtil.rollPercent(effectRates[i]))
					{
						short[] itemSlot = new short[3];
						itemSlot[1] = effectIds[i];
						itemSlot[2] = effectValues[i];
						GameEngine.battleScreen.rewardItems.addElement(itemSlot);
					}
					break;
			}
		}
	}



	/**
	 * 获取槽位位号
	 * @param statKind 数值种类
	 * @return 位号
	 */
	public static int statIndexOf(int statKind)
	{
		int ret = -1;
		// Scans from the end, so with {0, 1, 4} kind 4 gives index 2 and an unlisted kind gives
		// -1.
		for(int i= statKinds.length - 1; i >= 0; i--)
		{
			if(statKinds[i] == statKind)
			{
				ret = i;
				break;
			}
		}
		return ret;
	}



	public static final int[] statKinds =
		{
			0,
			1,
			4
		};
	
	public short enemyId;							// 敌人的ID
	public String name;								// 敌人的名字
	
	public byte level;								// 等级
	public short animId;							// 战斗动画起始编号
	
	/*--- 参数 ---*/
	public int[] stats;								// 对应secondaryItemIndexes
	
	/*--- 致死物品ID 掉落率 ---*/
	public short[] dropIds;
	public byte[] dropRates;
	public byte[] dropFlags;
	
	/*--- 致死特效数据ID 效果值 出现率 ---*/
	public byte[] effectKinds;
	public short[] effectIds;
	public short[] effectValues;
	public byte[] effectRates;
	
	/*--- 技能IDs ---*/
	public short[] skillIds;
	public byte[] skillRates;
	
	/*--- 道具IDs ---*/
	public short[] itemIds;
	public byte[] itemRates;
	
	
}
