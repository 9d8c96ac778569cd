/*
 * Loads a skill from "/skill/<id>.bin" and applies it in combat. The file holds a name, kind and
 * level, followed by five tables, each preceded by a count: effect id/value pairs, costs,
 * StatModifier effects, trigger entries and per-kind chance values. applyEffects runs the
 * modifiers from actor onto target, rolls the triggers onto target, and clamps both combatants.
 * payCost deducts the skill's costs. findValue returns a value for a target kind, preferring a
 * per-weapon result read from a "/weapon/<n>.skill" table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Skill
{
    public short id;
    public String name;
    public byte kind;
    public byte level;
    public byte[] effectIds;
    public short[] effectValues;
    public byte[] costKinds;
    public byte[] costTargets;
    public byte[] costIsPercent;
    public short[] costAmounts;
    public StatModifier[] effects;
    public short[] triggerIds;
    public byte[] triggerChances;
    public byte[] triggerTurns;
    public short[] chanceValues;
    public byte[] chanceKinds;
    
    public Skill(short id)
    {
        this.id = id;
        StringBuffer path = new StringBuffer();
        path.append("/skill/");
        path.append(this.id);
        path.append(".bin");
        // "".getClass() is String.class. The path begins with '/', so it is absolute and the class
        // used to load it does not matter.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path.toString()));
        try
        {
            name = GraphicsUtil.readUtf8String(in);
            // These two bytes, and the short after level, are read only to stay aligned with the
            // file layout; their values are discarded.
            in.readByte();
            in.readByte();
            kind = in.readByte();
            level = in.readByte();
            in.readShort();

            int i = 0;
            // Each table starts with a signed-byte count. effectCount is reused to hold the count
            // of each table in turn.
            byte effectCount = in.readByte();
            effectIds = new byte[effectCount];
            effectValues = new short[effectCount];
            i = 0;
            while (i < effectCount)
            {
                effectIds[i] = in.readByte();
                effectValues[i] = in.readShort();

                i += 1;
            }
            // Each cost row holds a kind, target, percent flag and amount, which payCost
            // interprets.
            effectCount = in.readByte();
            costKinds = new byte[effectCount];
            costTargets = new byte[effectCount];
            costIsPercent = new byte[effectCount];
            costAmounts = new short[effectCount];
            i = 0;
            while (i < effectCount)
            {
                costKinds[i] = in.readByte();
                costTargets[i] = in.readByte();
                costIsPercent[i] = in.readByte();
                costAmounts[i] = in.readShort();

                i += 1;
            }
            effectCount = in.readByte();
            effects = new StatModifier[effectCount];
            i = 0;
            while (i < effectCount)
            {
                effects[i] = new StatModifier();
                effects[i].readFrom(in);
                i += 1;
            }
            effectCount = in.readByte();
            triggerIds = new short[effectCount];
            triggerChances = new byte[effectCount];
            triggerTurns = new byte[effectCount];
            i = 0;
            while (i < effectCount)
            {
                triggerIds[i] = in.readShort();
                triggerChances[i] = in.readByte();
                triggerTurns[i] = in.readByte();
                i += 1;
            }
            effectCount = in.readByte();
            chanceValues = new short[effectCount];
            chanceKinds = new byte[effectCount];
            i = 0;
            while (i < effectCount)
            {
                chanceValues[i] = in.readShort();
                chanceKinds[i] = in.readByte();
                i += 1;
            }
            in.close();
        }
        catch (IOException iOException)
        {
            iOException.printStackTrace();
        }
    }
    
    /**
     * When weaponId is positive and the weapon table gives a positive result, that result is
     * returned. Otherwise it returns the first chanceValues entry whose kind equals targetKind, or
     * -1 when none matches. Example: if the weapon lookup returns -1, the chance table decides.
     */
    public final short findValue(int targetKind, short weaponId)
    {
        short resolvedValue = -1;
        if (weaponId > 0)
        {
            resolvedValue = findWeaponSkill(weaponId);
        }
        // A weapon result of 0 counts as no match, so the chance table is searched.
        if (resolvedValue > 0)
        {
            return resolvedValue;
        }
        int i = 0;
        while (i < chanceKinds.length)
        {
            // The cast makes targetKind compare as a signed byte, the same way the stored kinds
            // are held.
            if (chanceKinds[i] == (byte)targetKind)
            {
                resolvedValue = chanceValues[i];
                break;
            }
            i += 1;
        }
        return resolvedValue;
    }
    
    /**
     * Picks a weapon file from weaponId, then scans its (skill id, result) pairs for this skill's
     * id. Ids below 33 use their own number as the file. Ids 33–102 fall into bands of five: 33–37
     * map to 2, 38–42 to 3, and so on up to 98–102, which map to 20. Any higher id stays at 0.
     * Example: weaponId 50 falls in 48–52, so it reads "/weapon/6.skill".
     */
    private short findWeaponSkill(short weaponId)
    {
        StringBuffer skillPath = new StringBuffer();
        skillPath.append("/weapon/");
        short skillFileId = 0;
        if (weaponId < 33)
        {
            skillFileId = weaponId;
        }
        else if (weaponId <= 37)
        {
            skillFileId = 2;
        }
        else if (weaponId <= 42)
        {
            skillFileId = 3;
        }
        else if (weaponId <= 47)
        {
            skillFileId = 4;
        }
        else if (weaponId <= 52)
        {
            skillFileId = 6;
        }
        else if (weaponId <= 57)
        {
            skillFileId = 7;
        }
        else if (weaponId <= 62)
        {
            skillFileId = 9;
        }
        else if (weaponId <= 67)
        {
            skillFileId = 10;
        }
        else if (weaponId <= 72)
        {
            skillFileId = 13;
        }
        else if (weaponId <= 77)
        {
            skillFileId = 14;
        }
        else if (weaponId <= 82)
        {
            skillFileId = 15;
        }
        else if (weaponId <= 87)
        {
            skillFileId = 16;
        }
        else if (weaponId <= 92)
        {
            skillFileId = 18;
        }
        else if (weaponId <= 97)
        {
            skillFileId = 19;
        }
        else if (weaponId <= 102)
        {
            skillFileId = 20;
        }
        skillPath.append(skillFileId);
        skillPath.append(".skill");
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(skillPath.toString()));
        try
        {
            // The entry count is a signed byte, and each entry is two shorts. The first pair whose
            // id equals this skill's id wins.
            byte entryCount = in.readByte();
            int i = 0;
            while (i < entryCount)
            {
                short currentId = in.readShort();
                short resultId = in.readShort();
                if (currentId == id)
                {
                    in.close();
                    return resultId;
                }
                
                i += 1;
            }
            in.close();
        }
        catch (Exception e) {
            // Any failure, including a missing file, returns -1, the same result as finding no
            // match.
            return -1;
        }
        return -1;
    }
    
    /**
     * Modifiers are applied with true for skill kinds 1, 4 and 5 and with false for every other
     * kind. Clamping happens once at the end, after all modifiers and triggers have run.
     */
    public final void applyEffects(Combatant actor, Combatant target)
    {
        int i = 0;
        while (i < effects.length)
        {
            switch (kind)
            {
            case 5:
            case 4:
            case 1:
                effects[i].apply(actor, target, true);
                break;
            default:
                effects[i].apply(actor, target, false);
            }
            
            i++;
        }
        applyTriggers(target);
        actor.clampStats();
        target.clampStats();
    }
    
    /**
     * Cost kind 1 subtracts from the player's first counter, and kind 4 calls removeAmount with
     * the cost's target and amount. Any other kind takes HP (target 4) or gauge (target 6), either
     * as a flat amount or as a percent of the maximum. Any other target costs nothing. Example:
     * maxHp 250 at 10 percent costs 250*10/100 = 25.
     */
    public final void payCost(Combatant playerStats)
    {
        int i = 0;
        while (i < costKinds.length)
        {
            if (costKinds[i] == 1)
            {
                // This branch charges Session.player, not the playerStats argument.
                Session.player.counters[0] -= costAmounts[i];
            }
            else if (costKinds[i] == 4)
            {
                Session.player.removeAmount(0, costTargets[i], costAmounts[i]);
            }
            else
            {
                switch (costTargets[i])
                {
                case 4:
                    if (costIsPercent[i] == 0)
                    {
                        playerStats.currentHp -= costAmounts[i];
                    }
                    else
                    {
                        // Multiplying before dividing keeps precision, and integer division
                        // truncates: 95*10/100 gives 9.
                        playerStats.currentHp -= playerStats.maxHp * costAmounts[i] / 100;
                    }
                    break;
                case 6:
                    if (costIsPercent[i] == 0)
                    {
                        playerStats.gauge -= costAmounts[i];
                    }
                    else
                    {
                        playerStats.gauge -= playerStats.gaugeMax * costAmounts[i] / 100;
                    }
                    break;
                }
                
            }
            i++;
        }
        // Only playerStats is clamped here; the counter changed on Session.player is not.
        playerStats.clampStats();
    }
    
    private void applyTriggers(Combatant target)
    {
        int i = 0;
        while (i < triggerIds.length)
        {
            // Each trigger rolls on its own, so several can apply in a single use.
            if (GraphicsUtil.rollPercent(triggerChances[i]))
            {
                target.addEffect(triggerIds[i], triggerTurns[i]);
            }
            i++;
        }
    }
}
