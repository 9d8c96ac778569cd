/*
 * Reads a task reward record from a binary stream, checks the player's session state against its
 * costs and deducts them, then rolls a success chance to grant the reward item or an optional
 * fallback item. load must run before apply or describe, because it allocates the three parallel
 * cost arrays they index. Cost kind 0 draws on counters[0], kind 3 on item category 0 and kind 2
 * on item category 1. An equipment cost can also be met by the lowest-id stash equipment whose
 * name begins with the required equipment's name. apply checks every cost before deducting any, so
 * a failed check returns with nothing taken.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TaskReward {
    public short failRewardId;
    public short rewardId;
    public byte kind;
    public byte successChance;
    /**
     * Parallel arrays filled by load, one entry per cost: index i holds the kind, id and count of
     * the same cost.
     */
    private byte[] costKinds;
    private short[] costIds;
    private byte[] costCounts;

    public TaskReward(byte kind) {
        this.kind = kind;
    }

    /**
     * Layout is reward id, chance byte, fail reward id, a count byte, then count triples of kind
     * byte, id short and count byte. On IOException the trace is printed and fields already read
     * keep their new values.
     */
    public final void load(DataInputStream stream){
        try{
            this.rewardId = stream.readShort();
            this.successChance = stream.readByte();
            this.failRewardId = stream.readShort();
            byte count = stream.readByte();
            costKinds = new byte[count];
            costIds = new short[count];
            costCounts = new byte[count];
            for(int i = 0; i < count; ++ i){
                costKinds[i] = stream.readByte();
                costIds[i] = stream.readShort();
                costCounts[i] = stream.readByte();
            }
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    // Smallest equipment id in the stash whose name starts with the prefix, or -1 if none.
    private static int findMinIdByPrefix(String prefix) {
        // Each stash record is a short array whose first element builds the Equipment.
        int size = Session.player.stash.size();
        Vector vector = new Vector();
        for (int i = 0; i < size; ++i) {
            short[] record = (short[]) Session.player.stash.elementAt(i);
            Equipment equip = new Equipment(record[0]);
            // Keeps only names that start with the prefix, so an exact name match is kept too.
            if (equip.equipName.indexOf(prefix) != 0) continue;
            vector.addElement(String.valueOf(equip.equipId));
        }
        int minId = -1;
        if (vector.size() > 0) {
            int ids[] = new int[vector.size()];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = Integer.parseInt((String) vector.elementAt(i));
            }
            // Repeated adjacent swaps sort ascending, e.g. {7, 3, 5} becomes {3, 5, 7}, and ids[0]
            // is then the minimum, 3.
            for (int i = 0; i < ids.length; ++i) {
                for (int j = 1; j < ids.length; ++j) {
                    if (ids[j] < ids[j - 1]) {
                        int temp = ids[j];
                        ids[j] = ids[j - 1];
                        ids[j - 1] = temp;
                    }
                }
            }
            minId = ids[0];
        }
        return minId;
    }

    public final void apply() {
        StringBuffer buffer = new StringBuffer();
        String equipName = "";
        int minId = 0;
        boolean equipFirst = true;
        boolean hasEquip = true;
        for (int i = 0; i < this.costKinds.length; ++i) {
            switch (this.costKinds[i]) {
                case 0: {
                    if (Session.player.counters[0] >= this.costCounts[i]) break;
                    GameEngine.gameScene.showDialog("\u91d1\u5e01\u4e0d\u8db3", 1);
                    return;
                }
                case 3: {
                    if (Session.player.getItemAmount(0, this.costIds[i]) >= this.costCounts[i]) break;
                    buffer.append(GameData.findGoodsName(this.costIds[i]));
                    buffer.append("\u6570\u91cf\u4e0d\u8db3");
                    GameEngine.gameScene.showDialog(buffer.toString(), 1);
                    return;
                }
                case 2: {
                    // Both flags are reset for each equipment cost so an earlier cost's result
                    // does not carry over.
                    hasEquip = true;
                    equipFirst = true;
                    equipName = GameData.findEquipName(this.costIds[i]);
                    minId = TaskReward.findMinIdByPrefix(equipName);
                    if (Session.player.getItemAmount(1, this.costIds[i]) < this.costCounts[i]) {
                        hasEquip = false;
                    }
                    // With no prefix match minId is -1, and the amount for id -1 is queried.
                    if (Session.player.getItemAmount(1, minId) < this.costCounts[i]) {
                        equipFirst = false;
                    }
                    // The cost passes if either the exact id or the lowest-id prefix match has
                    // enough.
                    if (hasEquip || equipFirst) break;
                    buffer.append(GameData.findEquipName(this.costIds[i]));
                    buffer.append("\u6570\u91cf\u4e0d\u8db3");
                    GameEngine.gameScene.showDialog(buffer.toString(), 1);
                    return;
                }
            }
        }
        // Reached only when every check passed; kinds other than 0, 2 and 3 are skipped in both
        // loops.
        for (int i = 0; i < this.costKinds.length; ++i) {
            switch (this.costKinds[i]) {
                case 0: {
                    Session.player.counters[0] -= this.costCounts[i];
                    break;
                }
                case 2: {
                    // Recomputed because minId and the flags left by the first loop reflect only
                    // the last equipment cost.
                    minId = TaskReward.findMinIdByPrefix(GameData.findEquipName(this.costIds[i]));
                    hasEquip = Session.player.getItemAmount(1, this.costIds[i]) >= this.costCounts[i];
                    equipFirst = Session.player.getItemAmount(1, minId) >= this.costCounts[i];
                    // The exact id is preferred; the substitute is removed only when the exact id
                    // is short.
                    if (hasEquip) {
                        Session.player.removeAmount(1, this.costIds[i], this.costCounts[i]);
                        break;
                    }
                    if (equipFirst) {
                        Session.player.removeAmount(1, minId, this.costCounts[i]);
                    }
                    break;
                }
                case 3: {
                    Session.player.removeAmount(0, this.costIds[i], this.costCounts[i]);
                    break;
                }
            }
        }
        // The reward goes into item category this.kind, matching getRewardText: 0 for goods,
        // anything else for equipment.
        if (GraphicsUtil.rollPercent(this.successChance)) {
            Session.player.addItemAmount(this.kind, this.rewardId, 1);
            buffer.append("\u5f97\u5230");
            buffer.append(this.getRewardText());
            GameEngine.gameScene.showDialog(buffer.toString(), 1);
            // After a success in fusionMode 1, a pending flag is set on GameEngine.
            if (GameEngine.gameScene.fusionMode == 1) {
                GameEngine.fusionStoneOfferPending = true;
            }
        } else {
            // buffer is still empty here, since every earlier append was followed by a return.
            buffer.append("\u5931\u8d25\uff01");
            // A failRewardId of zero or less means no fallback item is given.
            if (this.failRewardId > 0) {
                Session.player.addItemAmount(this.kind, this.failRewardId, 1);
                buffer.append("\u5f97\u5230");
                buffer.append(this.getFailRewardText());
            }
            GameEngine.gameScene.showDialog(buffer.toString(), 1);
        }
    }

    /**
     * Each cost, known kind or not, is followed by a separator, including the last, so two costs
     * give "a|b|" and an unknown kind adds only "|".
     */
    public final String describe() {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < this.costKinds.length; ++i) {
            switch (this.costKinds[i]) {
                case 0: {
                    result.append("\u91d1\u5e01");
                    result.append(this.costCounts[i]);
                    break;
                }
                case 2: {
                    result.append(GameData.findEquipName(this.costIds[i]));
                    result.append(this.costCounts[i]);
                    result.append("\u4e2a");
                    break;
                }
                case 3: {
                    result.append(GameData.findGoodsName(this.costIds[i]));
                    result.append(this.costCounts[i]);
                    result.append("\u4e2a");
                }
            }
            result.append("|");
        }
        return result.toString();
    }

    /**
     * Kind 0 looks the id up as goods; any other kind looks it up as equipment.
     */
    public final String getRewardText() {
        if (this.kind == 0) {
            return GameData.findGoodsName(this.rewardId);
        }
        return GameData.findEquipName(this.rewardId);
    }

    /**
     * Same lookup rule as getRewardText, applied to failRewardId.
     */
    private String getFailRewardText() {
        if (this.kind == 0) {
            return GameData.findGoodsName(this.failRewardId);
        }
        return GameData.findEquipName(this.failRewardId);
    }
}
