/*
 * Reads one stat-changing rule and applies it between two combatants. The rule takes a base from a
 * source stat and turns amount into a delta, then adds that delta to a target stat. Side 0 means
 * the target combatant; any other value means the actor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StatModifier
{
  public byte targetStat;
  public byte targetSide;
  public byte sourceStat;
  public byte sourceSide;
  public byte isPercent;
  public short amount;

  public final void readFrom(DataInputStream dataInputStream)
  {
    try
    {
      // Fixed layout of five bytes and then a big-endian short; on IOException the fields keep
      // whatever was read before the failure.
      targetStat = dataInputStream.readByte();
      targetSide = dataInputStream.readByte();
      sourceStat = dataInputStream.readByte();
      sourceSide = dataInputStream.readByte();
      this.isPercent = dataInputStream.readByte();
      amount = dataInputStream.readShort();
    }
    catch (IOException ioexception)
    {
      ioexception.printStackTrace();
    }
  }

  public final void apply(Combatant actor, Combatant target, boolean apply)
  {
    int base = 0;
    // Codes 0, 1, 8 and 9 read the stat plus its bonus, 4 and 6 read maxHp and gaugeMax, and any
    // other code leaves base at 0.
    switch (sourceStat)
    {
      case 9:
        if (sourceSide == 0) base = target.buffDefense + target.buffDefenseBonus;
        else base = actor.buffDefense + actor.buffDefenseBonus;
        break;
      case 8:
        if (sourceSide == 0) base = target.buffAttack + target.buffAttackBonus;
        else base = actor.buffAttack + actor.buffAttackBonus;
        break;
      case 6:
        if (sourceSide == 0) base = target.gaugeMax;
        else base = actor.gaugeMax;
        break;
      case 0:
        if (sourceSide == 0) base = target.attackPower + target.attackBonus;
        else base = actor.attackPower + actor.attackBonus;
        break;
      case 1:
        if (sourceSide == 0) base = target.defense + target.defenseBonus;
        else base = actor.defense + actor.defenseBonus;
        break;
      default:
        break;
      case 4:
        if (sourceSide == 0) base = target.maxHp;
        else base = actor.maxHp;
    }
    int delta = 0;
    // Flat mode adds amount to the base, so base 200 with amount 15 gives 215; percent mode uses
    // integer division, so 200 * 15 / 100 = 30.
    if (isPercent == 0) delta = base + amount;
    else delta = base * amount / 100;
    if (!apply)
    {
      // Damage to the target's hp or gauge is reduced by its defense, but is at least 1
      if (targetSide == 0) switch (targetStat)
      {
        case 4:
        case 6:
          // Example: delta 30 against defense 12 plus bonus 3 becomes 15 and ends as -15; against
          // defense 40 it clamps to 1 and ends as -1.
          delta = delta - target.defense - target.defenseBonus;
          if (delta <= 0) delta = 1;
          break;
        default:
          break;
      }
      delta = -delta;
    }
    // Codes 4 and 6 change currentHp and gauge, not the maxima used as bases; unlisted codes
    // change nothing.
    switch (targetStat)
    {
      case 9:
        if (targetSide == 0) target.buffDefense += delta;
        else actor.buffDefense += delta;
        break;
      case 8:
        if (targetSide == 0) target.buffAttack += delta;
        else actor.buffAttack += delta;
        break;
      case 6:
        if (targetSide == 0) target.gauge += delta;
        else actor.gauge += delta;
        break;
      case 0:
        if (targetSide == 0) target.attackPower += delta;
        else actor.attackPower += delta;
        break;
      case 1:
        if (targetSide == 0) target.defense += delta;
        else actor.defense += delta;
        break;
      default:
        break;
      case 4:
        if (targetSide == 0) target.currentHp += delta;
        else actor.currentHp += delta;
    }
  }
}
