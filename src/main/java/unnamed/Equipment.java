package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Equipment definition loaded from {@code /equip/<equipId>.bin}.
 * <br>
 * Holds the equipment's name and description, its base values, per-stat
 * values read through {@link GameData#readValues(DataInputStream, int[], int, int)},
 * a list of {@link StatModifier}s, two lists of paired effect values and the
 * upgrade data used by {@link #upgrade(RoleData)}.
 */
public final class Equipment {
	public short equipId;
	public byte equipType;
	public String equipName;
	public String description;

	/** Price, stored as a 32-bit integer. */
	public int buyPrice;

	public int sellPrice;

	public byte level;

	public int[] statBonuses;

	public byte requiredLevel;

	public int[] requiredStats;

	public StatModifier[] requirements;

	public short[] effectIds;
	public byte[] effectKinds;

	/** Each effect value entry is paired with a corresponding kind entry. */
	public byte[] effectValues;

	public byte[] triggerIds;

	public short[] triggerValues;

	public byte[] triggerFlags;

	/** Passed to {@link GraphicsUtil#rollPercent} to decide whether an upgrade succeeds. */
	public byte upgradeChance;

	/**
	 * Value written into the role's {@code equipIds[0]} on a successful upgrade;
	 * zero or less means the equipment cannot be upgraded.
	 */
	public short upgradedEquipId;

	/**
	 * Optional value, present only when the upgrade flag byte is positive.
	 */
	public short animId;

	/**
	 * Construct an equipment entry by id.
	 * <br>
	 * Name comes from {@link GameData#findEquipName(short)}; detailed definition is
	 * parsed from {@code /equip/<id>.bin}.
	 */
	public Equipment(short id) {
		equipId = id;
		equipName = GameData.findEquipName(equipId);

		StringBuffer path = new StringBuffer();
		path.append("/equip/");
		path.append(equipId);
		path.append(".bin");

		// File layout is positional: description, type, skipped bytes, prices, level, two per-stat
		// tables, requirement list, two effect lists, then upgrade data. Any change to the read
		// order shifts every later field.
		DataInputStream loadInput = new DataInputStream(
				"".getClass().getResourceAsStream(
						path.toString()));

		try {
			
			description = GraphicsUtil.readUtf8String(loadInput);
			equipType = loadInput.readByte();
			/* unused */loadInput.readByte();
			/* unused */loadInput.readShort();
			int unused = 0;
			loadInput.readByte();
			buyPrice = loadInput.readInt();
			sellPrice = loadInput.readInt();
			level = loadInput.readByte();
			/* unused */loadInput.readByte();

			// Stats and their bonuses
			int statCount = GameData.roleStatIndexes.length;
			// Both per-stat arrays are sized by roleStatIndexes and filled with mode 1, so
			// position i holds the stat roleStatIndexes[i]. Stats with a positive statFlags
			// consume no bytes and stay 0.
			statBonuses = new int[statCount];
			requiredStats = new int[statCount];
			GameData.readValues(loadInput, statBonuses,
					statCount, 1);

			requiredLevel = loadInput.readByte();
			/* unused */loadInput.readByte();

			// Second per-stat table
			GameData.readValues(loadInput, requiredStats,
					statCount, 1);

			// List counts are signed bytes, so each list holds at most 127 entries.
			byte modCount = loadInput.readByte();
			requirements = new StatModifier[modCount];

			for (int i = 0; i < modCount; ++i) {
				requirements[i] = new StatModifier();
				requirements[i].readFrom(loadInput);
			}

			byte physCount = loadInput.readByte();
			effectIds = new short[physCount];
			effectKinds = new byte[physCount];
			effectValues = new byte[physCount];

			for (int i = 0; i < physCount; ++i) {
				effectIds[i] = loadInput.readShort();
				effectKinds[i] = loadInput.readByte();
				effectValues[i] = loadInput.readByte();
			}

			byte atkCount = loadInput.readByte();
			triggerIds = new byte[atkCount];
			triggerValues = new short[atkCount];
			triggerFlags = new byte[atkCount];

			for (int i = 0; i < atkCount; ++i) {
				triggerIds[i] = loadInput.readByte();
				triggerValues[i] = loadInput.readShort();
				triggerFlags[i] = loadInput.readByte();
			}

			upgradeChance = loadInput.readByte();
			upgradedEquipId = loadInput.readShort();
			/* unused */loadInput.readShort();

			// The flag decides whether three more bytes follow; animId stays 0 when it is zero or
			// negative.
			int hasUpgrade = loadInput.readByte();

			if (hasUpgrade > 0) {
				animId = loadInput.readShort();
				/* unused */loadInput.readByte();
			}

			loadInput.close();
		} catch (IOException e) {
			// On a read error, fields not yet read keep their defaults (0 or null).
			e.printStackTrace();
		}
	}

	/**
	 * Attempts to upgrade the equipment worn by a role.
	 * <ul>
	 *   <li>If {@link #upgradedEquipId} is zero or less, show an error.</li>
	 *   <li>Otherwise consume one unit of the goods "鸣石" and roll for success using {@link #upgradeChance}.</li>
	 *   <li>On success, set {@code equipIds[0]} to {@link #upgradedEquipId}, refresh and recompute the role's stats.</li>
	 * </ul>
	 */
	public final void upgrade(RoleData role) {
		if (upgradedEquipId <= 0) {
			GameEngine.gameScene.showDialog("不能升级", 1);
			return;
		}

		// findGoodsId returns -1 when the name is not in the goods catalog.
		short materialId = GameData.findGoodsId("鸣石");
		// Consume 1 unit of the upgrade material.
		Session.player.removeAmount(0, materialId, 1);

		StringBuffer sb = new StringBuffer();

		// Success chance is the item's upgradeChance.
		if (GraphicsUtil.rollPercent(upgradeChance)) {
			// Replace the role's equipIds[0] with the upgrade value.
			role.equipIds[0] = upgradedEquipId;

			// Names are refreshed before the dialog, so the new name is already shown when it
			// opens.
			GameEngine.gameScene.refreshEquippedNames();

			// Success: builds a full message: "升级成功".
			sb.append("升级成功");
			GameEngine.gameScene.showDialog(sb.toString(), 1);

			// Recompute the role's stats after the upgrade.
			role.refreshStats(false);
		} else {
			// Failure: builds a full message: "升级失败".
			// refreshStats is not called on failure.
			sb.append("升级失败");
			GameEngine.gameScene.showDialog(sb.toString(), 1);
		}
	}
}
