/*
 * Loads one enemy group from the resource /enemy/<id>.grp and chooses which member ids take part
 * in a fight. The constructor skips one byte, then reads the spawn cap, a byte count and that many
 * short member ids. pickMembers then sizes the fight from the cap and from the player's selected
 * count. Once the list runs out, it repeats members picked at random.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 敌群
 */
public final class EnemyGroup {

	private short groupId;
	private byte maxSpawn;
	private short[] members;

	public EnemyGroup(short groupId) {
		this.groupId = groupId;

		StringBuffer sb =new StringBuffer();
		sb.append("/enemy/");
		sb.append(this.groupId);
		sb.append(".grp");

		DataInputStream ds = new DataInputStream("".getClass().getResourceAsStream(sb.toString()));
		try {
			ds.readByte();
			maxSpawn = ds.readByte();

			byte len = ds.readByte();
			members = new short[len];
			for (int i = 0; i < len; i++) {
				members[i] = ds.readShort();
			}
			ds.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final short[] pickMembers() {
		int count;
		if (maxSpawn == 1) {
			count = 1;
		} else {
			int partySize = Session.player.countSelected();
			if (partySize < maxSpawn) {
				count = GraphicsUtil.randomInRange(partySize, partySize + 1);
			} else {
				count = maxSpawn;
			}
		}
		short[] rv = new short[count];
		for (int i = 0; i < rv.length; i++) {
			if (i < members.length) {
				rv[i] = members[i];
			} else {
				int x = GraphicsUtil.randomInRange(0, members.length - 1);
				rv[i] = members[x];
			}
		}
		return rv;
	}
}
