/*
 * Loads a status effect from a bundled resource, then applies it to a combatant or reverts it. The
 * constructor reads the whole record once. applyTo handles the special effect types and then adds
 * the per-stat deltas; revertTo lifts the freeze and subtracts them. If oneShot is nonzero, an
 * instance adds its deltas only on its first applyTo call; otherwise each call adds them again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StateEffect
{
  public short stateId;
  public byte effectType;
  public byte category;
  public byte percentMode;
  public byte oneShot;
  public int[] statDeltas;
  public short[] curedStateIds;
  private boolean applied = false;

  public StateEffect(short id)
  {
    stateId = id;
    StringBuffer stringbuffer;
    (stringbuffer = new StringBuffer()).append("/state/");
    stringbuffer.append(stateId);
    stringbuffer.append(".bin");
    // The path is /state/<stateId>.bin, e.g. id 12 opens /state/12.bin.
    DataInputStream resourceStream = new DataInputStream("".getClass().getResourceAsStream(stringbuffer.toString()));
    int count = GameData.enabledStatIndexes.length;
    // Allocated before the try, so a failed read leaves a zeroed array and applyStats then changes
    // nothing.
    statDeltas = new int[count];
    try
    {
      // The two strings, and the byte read after percentMode, are read only to skip past them.
      GraphicsUtil.readUtf8String(resourceStream);
      GraphicsUtil.readUtf8String(resourceStream);
      effectType = resourceStream.readByte();
      category = resourceStream.readByte();
      percentMode = resourceStream.readByte();
      resourceStream.readByte();
      this.oneShot = resourceStream.readByte();
      statDeltas = new int[count];
      // Reads one value per entry in GameData.enabledStatIndexes, followed by a byte count of
      // cured state ids and that many shorts.
      GameData.readValues(resourceStream, statDeltas, count, 0);
      int extraCount = resourceStream.readByte();
      curedStateIds = new short[extraCount];
      for (int j = 0; j < extraCount; j++) curedStateIds[j] = resourceStream.readShort();
      resourceStream.close();
    }
    catch (IOException ioexception)
    {
      ioexception.printStackTrace();
    }
  }
  public final void applyTo(Combatant target)
  {
    switch (effectType)
    {
      case 5:
        // Type 5 removes the listed states from the target; type 4 freezes it until revertTo runs.
        target.removeEffects(curedStateIds);
        break;
      case 4:
        target.frozen = true;
        break;
      default:
    }
    if (oneShot == 0) applyStats(target, true);
    else if (!applied)
    {
      applyStats(target, true);
      applied = true;
    }
  }

  // Adds (or removes) the stat deltas, as flat values or as percentages of the base stats
  private void applyStats(Combatant target, boolean apply)
  {
    for (int i = 0; i < statDeltas.length; i++)
      if (statDeltas[i] != 0)
      {
        int amount = statDeltas[i];
        if (!apply) amount = -amount;
        // Each slot index is matched against RoleData.statIndexOf for codes 4, 6, 0, 1, 8 and 9,
        // and a slot matching none is skipped. In percent mode, maxHp 500 with delta 10 adds 50 to
        // currentHp.
        if (i == RoleData.statIndexOf(4))
        {
          if (percentMode == 0) target.currentHp += amount;
          else target.currentHp += target.maxHp * amount / 100;
        }
        else if (i == RoleData.statIndexOf(6))
        {
          if (percentMode == 0) target.gauge += amount;
          else target.gauge += target.gaugeMax * amount / 100;
        }
        else if (i == RoleData.statIndexOf(0))
        {
          // Attack, defense and their buff variants change only the bonus fields, so the base
          // stats that percentages use stay unchanged.
          if (percentMode == 0) target.attackBonus += amount;
          else target.attackBonus += target.attackPower * amount / 100;
        }
        else if (i == RoleData.statIndexOf(1))
        {
          if (percentMode == 0) target.defenseBonus += amount;
          else target.defenseBonus += target.defense * amount / 100;
        }
        else if (i == RoleData.statIndexOf(8))
        {
          if (percentMode == 0) target.buffAttackBonus += amount;
          else target.buffAttackBonus += target.buffAttack * amount / 100;
        }
        else if (i == RoleData.statIndexOf(9))
        {
          if (percentMode == 0) target.buffDefenseBonus += amount;
          else target.buffDefenseBonus += target.buffDefense * amount / 100;
        }
      }
  }

  public final void revertTo(Combatant target)
  {
    switch (effectType)
    {
      case 4:
        target.frozen = false;
        break;
      default:
    }
    // Subtracts the deltas once and recomputes percentages from the target's current base values.
    applyStats(target, false);
  }
}
