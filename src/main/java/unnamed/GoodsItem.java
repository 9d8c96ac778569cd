/*
 * Builds one item from the resource "/goods/<id>.bin", with its display name taken from GameData,
 * and applies it in one of two ways. applyEffects works on a Combatant's currentHp and gauge and
 * then clamps them. use works on a RoleData's stat arrays and runs item-specific actions picked by
 * itemId. Both refuse usage values 0 and 3, remove one unit from Session.player when consumable is
 * 0, and read the parallel effect and state arrays filled by the constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GoodsItem {

  /** 物品名称 */
  public String      itemName;

  /** 物品ID */
  public short     itemId;

  /** 说明 */
  public String      description;

  /** 种类 */
  public byte      kind;

  /** 使用区域 */
  public byte      usage;

  /** 是否消耗品 */
  public byte      consumable;

  public int       price;

  public int       sellPrice;

  /** 详细效果 */
  public byte[]    effectTypes;
  public byte[]    effectTargets;
  public byte[]    effectIsPercent;
  public short[]   effectAmounts;
  public short[]   stateIds;
  public byte[]    stateDurations;

  /**
   * Reads the stream in a fixed order, so the file layout must match it exactly: a length-prefixed
   * UTF-8 description, three bytes, a skipped short and byte, two ints, then a count byte followed
   * by 5-byte effect records (byte, byte, byte, short), then a count byte followed by 3-byte state
   * records (short, byte). If an IOException is thrown, it is printed, and fields after the
   * failing read keep their defaults.
   */
  public GoodsItem(short id) {
    itemId = id;
    itemName = GameData.findGoodsName(itemId);
    StringBuffer sb = new StringBuffer();
    sb.append("/goods/");
    sb.append(itemId);
    sb.append(".bin");
    DataInputStream dis = new DataInputStream( (new String()).getClass().
                                              getResourceAsStream(sb.
        toString()));
    try {
      description = GraphicsUtil.readUtf8String(dis);
      kind = dis.readByte();
      usage = dis.readByte();
      consumable = dis.readByte();

      // 跳过未使用的字段
      dis.readShort();
      dis.readByte();
      price = dis.readInt();
      sellPrice = dis.readInt();
      // The count is a signed byte, so counts must stay within 0 to 127; a negative count makes
      // the array creation throw NegativeArraySizeException, which this catch does not handle.
      byte count = dis.readByte();
      effectTypes = new byte[count];
      effectTargets = new byte[count];
      effectIsPercent = new byte[count];
      effectAmounts = new short[count];
      for (int i = 0; i < count; i++) {
        effectTypes[i] = dis.readByte();
        effectTargets[i] = dis.readByte();
        effectIsPercent[i] = dis.readByte();
        effectAmounts[i] = dis.readShort();
      }
      // The same variable is reused for the state record count.
      count = dis.readByte();
      stateIds = new short[count];
      stateDurations = new byte[count];
      for (int i = 0; i < count; i++) {
        stateIds[i] = dis.readShort();
        stateDurations[i] = dis.readByte();
      }
      dis.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 应用道具效果。
   *
   * @param target Combatant 目标。
   */
  public final void applyEffects(Combatant target) {
    // 检查使用区域
    if (usage == 0 || usage == 3) {
      // Returns before removing anything, so a refused item is not consumed.
      return;
    }
    // 是否可重复使用
    if (consumable == 0) {
      // 删除一个道具
      Session.player.removeAmount(0, itemId, 1);
    }
    for (int i = 0; i < effectTypes.length; i++) {
      switch (effectTypes[i]) {
        case 4:
          if (effectIsPercent[i] == 0) {
            target.currentHp += effectAmounts[i];
          } else {
            // Multiplying before dividing keeps precision: amount 30 with maxHp 250 gives
            // 30*250/100 = 75. Effect types other than 4 and 6 are skipped.
            target.currentHp += effectAmounts[i] * target.maxHp / 100;
          }
          break;
        case 6:
          if (effectIsPercent[i] == 0) {
            target.gauge += effectAmounts[i];
          } else {
            target.gauge += effectAmounts[i] * target.gaugeMax / 100;
          }
          break;
      }
    }
    for (int i = 0; i < stateIds.length; i++) {
      // Each state id is added with its duration from the same index of the parallel array.
      target.addEffect(stateIds[i], stateDurations[i]);
    }
    // 限定数值
    target.clampStats();
  }

  /**
   * 使用道具。
   *
   * @param role RoleData 角色。
   */
  public final void use(RoleData role) {
    // The refusal shows a dialog and leaves the item in the inventory.
    if (usage == 0 || usage == 3) {
      GameEngine.gameScene.showDialog("不能在这里使用", 1);
      return;
    }
    // Cases 2 and 72 return at once, so they skip consumption, the stat effects and the closing
    // dialog. Every other id, listed or not, falls through to the shared code below.
    switch (itemId) {
      case 2:
        GameEngine.gameScene.travelToTown();
        return;
      case 63:
        Session.player.resetRound();
        break;
      case 68:
        role.hpMpBonus += 1;
        role.refreshStats(true);
        break;
      case 69:
        role.atkDefBonus += 1;
        role.refreshStats(true);
        break;
      case 73:
        role.attackBonus += 1;
        role.refreshStats(true);
        break;
      case 71:
        Session.player.raiseHeroLevels(1);
        Session.player.counters[0] += 1000;
        break;
      case 72:
        new Equipment(role.equipIds[0]).upgrade(role);
        return;
      case 70:
        GameEngine.repelActive = true;
        GameEngine.retryCounter = 0;
        break;
    }
    // 是否可重复使用
    if (consumable == 0) {
      Session.player.removeAmount(0, itemId, 1);
    }
    for (int i = 0; i < effectTypes.length; i++) {
      switch (effectTypes[i]) {
        case 4:
          if (effectIsPercent[i] == 0) {
            role.currentStats[RoleData.statIndexOf(4)] +=
                effectAmounts[i];
          } else {
            // The percent case scales by the stat's cap: amount 50 with a cap of 300 adds
            // 50*300/100 = 150.
            role.currentStats[RoleData.statIndexOf(4)] +=
                effectAmounts[i] *
                role.statCaps[RoleData.statIndexOf(4)] /
                100;
          }
          break;
        case 6:
          if (effectIsPercent[i] == 0) {
            role.currentStats[RoleData.statIndexOf(6)] +=
                effectAmounts[i];
          } else {
            role.currentStats[RoleData.statIndexOf(6)] +=
                effectAmounts[i] *
                role.statCaps[RoleData.statIndexOf(6)] /
                100;
          }
          break;
      }
    }
    // Called with false here, while the bonus cases above pass true; the flag is passed through
    // unchanged to RoleData.
    role.refreshStats(false);
    StringBuffer sb = new StringBuffer();
    sb.append("使用了");
    sb.append(itemName);
    GameEngine.gameScene.showDialog(sb.toString(), 1);
  }
}
