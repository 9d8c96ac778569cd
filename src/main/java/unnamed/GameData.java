package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static tables filled by loadBaseData. It must run before any lookup or Equipment load, because
 * readValues needs the index tables and the find methods need the catalogs.
 */
public final class GameData {
	/**
	 * Enabled flags for each stat entry in {@code /base.bin}
	 * (12 entries). Non-zero means the entry is included in the index tables.
	 */
	private static byte[] statEnabled;

	/**
	 * Names of the stat entries (12 entries).
	 */
	public static String[] statNames;

	/**
	 * Per-stat tier/rank byte from {@code /base.bin}.
	 */
	public static byte[] statTiers;

	/**
	 * Per-stat value type code: 0 = byte, 1 = short, 2 = int; used by
	 * {@link #readValues(DataInputStream, int[], int, int)}.
	 */
	public static byte[] valueTypes;

	/**
	 * Per-stat kind code used to split indexing tables.
	 * <ul>
	 *   <li>0 = included in both lists</li>
	 *   <li>1 = "primary" list only</li>
	 *   <li>2 = "secondary" list only</li>
	 * </ul>
	 */
	private static byte[] statKinds;

	/**
	 * Per-stat flag bytes from {@code /base.bin}.
	 * <br>
	 * In modes below 2, a positive flag means no value is stored for the stat.
	 */
	public static byte[] statFlags;

	/**
	 * Indexes of all enabled stats (mode 0).
	 */
	public static byte[] enabledStatIndexes;

	/**
	 * Indexes of enabled stats with kind 0 or 1 (mode 1).
	 */
	public static byte[] roleStatIndexes;

	/**
	 * Indexes of enabled stats with kind 0 or 2 (mode 2).
	 */
	public static byte[] enemyStatIndexes;

	/**
	 * Slot keys from {@code /base.bin} (9 entries).
	 * 
	 * @see #slotEnabled
	 */
	public static byte[] slotKeys;

	/**
	 * Per-slot enabled flags from {@code /base.bin}.
	 * 
	 * @see #slotKeys
	 */
	public static byte[] slotEnabled;

	/**
	 * Keys of the enabled slots, in slot order (built from
	 * {@link #slotKeys} / {@link #slotEnabled}).
	 */
	public static byte[] slotIndexes;

	/**
	 * Ids of the catalogs loaded from {@code /equip/index.bin},
	 * {@code /goods/index.bin}, {@code /skill/index.bin} and
	 * {@code /role/index.bin}.
	 */
	public static short[] equipIds;
	public static short[] goodsIds;
	public static short[] skillIds;
	public static short[] roleIds;

	/**
	 * Names matching the catalog ids above.
	 */
	public static String[] equipNames;
	public static String[] goodsNames;
	public static String[] skillNames;
	public static String[] roleNames;

	/**
	 * Extra short value stored per equipment and goods catalog entry.
	 */
	private static short[] equipExtras;
	private static short[] goodsExtras;

	/**
	 * Entries loaded from {@code /ce.bin}.
	 * <br>
	 * Each entry holds:
	 * <ul>
	 *   <li>{@code classId}: the key used by {@link #findClassEntry(byte)}.</li>
	 *   <li>{@code equipIds[]}: the equipment the class may wear.</li>
	 *   <li>{@code levels[]} / {@code skillIds[]}: the level at which each skill is learnt.</li>
	 * </ul>
	 */
	public static HitFilter[] classEntries;

	/**
	 * Loads shared base game data from {@code /base.bin}.
	 * <p>
	 * This populates item/slot metadata arrays and then builds:
	 * <ul>
	 *   <li>Enabled item index lists (all/primary/secondary).</li>
	 *   <li>Compact enabled slot index list.</li>
	 *   <li>Catalog tables for equipment/goods/skills/roles and the {@code /ce.bin} entries.</li>
	 * </ul>
	 * 
	 */
	public static final void loadBaseData() {
		int i;
		DataInputStream loadInput = new DataInputStream(
				"".getClass().getResourceAsStream(
						"/base.bin"));

		try {
			
			loadInput.readByte();

			// Item-category table.
			statEnabled = new byte[12];
			statNames = new String[12];
			statTiers = new byte[12];
			valueTypes = new byte[12];
			statKinds = new byte[12];
			statFlags = new byte[12];

			// Exactly 12 stat records, each: enabled byte, UTF-8 name, tier, value type, kind,
			// flags.
			for (i = 0; i < 12; ++i) {
				statEnabled[i] = loadInput.readByte();
				statNames[i] = GraphicsUtil.readUtf8String(loadInput);

				statTiers[i] = loadInput.readByte();
				valueTypes[i] = loadInput.readByte();
				statKinds[i] = loadInput.readByte();
				statFlags[i] = loadInput.readByte();
			}

			slotKeys = new byte[9];
			slotEnabled = new byte[9];

			// Exactly 9 slot records, each a key byte followed by an enabled byte.
			for (i = 0; i < 9; ++i) {
				slotKeys[i] = loadInput.readByte();
				slotEnabled[i] = loadInput.readByte();
			}

			loadInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Built after the read. If reading stopped early, the unread statEnabled entries are 0 and
		// count as disabled.
		buildStatIndexes(0);
		buildStatIndexes(1);
		buildStatIndexes(2);
		buildSlotIndexes();

		// Each loader reads its own resource and uses none of the others' results.
		loadClassEntries();

		loadEquipIndex();
		loadGoodsIndex();
		loadRoleIndex();
		loadSkillIndex();
	}

	/**
	 * Builds one of the enabled-index tables from {@code /base.bin} metadata.
	 * <ul>
	 *   <li><b>mode 0</b>: include all enabled items.</li>
	 *   <li><b>mode 1</b>: include enabled items with <code>kind == 0 || kind == 1</code>.</li>
	 *   <li><b>mode 2</b>: include enabled items with <code>kind == 0 || kind == 2</code>.</li>
	 * </ul>
	 * Result is stored in the corresponding static array.
	 */
	private static final void buildStatIndexes(int mode) {
		// The first pass counts and the second fills, so each table is exactly as long as its
		// matches. Example: stats 0,1,2 enabled with kinds 0,1,2 give mode 0 [0,1,2], mode 1
		// [0,1], mode 2 [0,2].
		byte count = 0;
		byte base;

		for (base = 0; base < 12; ++base) {
			if (mode == 0) {
				if (statEnabled[base] <= 0) {
					continue;
				}
			} else if (mode == 1) {
				// Mode 1 counts inside its own branch and skips the shared ++count below; modes 0
				// and 2 fall through to it.
				if (statEnabled[base] > 0
						&& (statKinds[base] == 0 || statKinds[base] == 1)) {
					++count;
				}

				continue;
			} else if (statEnabled[base] <= 0
					|| (statKinds[base] != 0 && statKinds[base] != 2)) {
				continue;
			}

			++count;
		}

		// Each fill loop must use the same test as the count pass, or the array is overrun or left
		// with trailing zeros.
		if (mode == 0) {
			enabledStatIndexes = new byte[count];
			byte pos = 0;

			for (base = 0; base < 12; ++base) {
				if (statEnabled[base] > 0) {
					enabledStatIndexes[pos] = base;
					++pos;
				}
			}
		} else if (mode == 1) {
			roleStatIndexes = new byte[count];
			byte pos = 0;

			for (base = 0; base < 12; ++base) {
				if (statEnabled[base] > 0
						&& (statKinds[base] == 0 || statKinds[base] == 1)) {
					roleStatIndexes[pos] = base;
					++pos;
				}
			}
		} else {
			enemyStatIndexes = new byte[count];
			byte pos = 0;

			for (base = 0; base < 12; ++base) {
				if (statEnabled[base] > 0
						&& (statKinds[base] == 0 || statKinds[base] == 2)) {
					enemyStatIndexes[pos] = base;
					++pos;
				}
			}
		}
	}

	/**
	 * slotIndexes holds the slot keys, not the slot positions.
	 */
	private static final void buildSlotIndexes() {
		int i;
		int enabledCount = 0;

		for (i = 0; i < 9; ++i) {
			if (slotEnabled[i] > 0) {
				++enabledCount;
			}
		}

		slotIndexes = new byte[enabledCount];

		// Fill slotIndexes from the end so the entries keep slot order.
		for (i = 8; i >= 0; --i) {
			if (slotEnabled[i] > 0) {
				--enabledCount;
				slotIndexes[enabledCount] = slotKeys[i];
			}
		}
	}

	private static final void loadEquipIndex() {
		StringBuffer path = new StringBuffer();
		path.append("/equip/");
		path.append("index.bin");

		DataInputStream dataInput = new DataInputStream(
				"".getClass().getResourceAsStream(
						path.toString()));

		try {
			// The count is a signed short. Duplicate ids or names resolve to the first entry in
			// the lookups.
			int count = dataInput.readShort();
			equipIds = new short[count];
			equipNames = new String[count];
			equipExtras = new short[count];

			for (int i = 0; i < count; ++i) {
				equipIds[i] = dataInput.readShort();
				equipNames[i] = GraphicsUtil.readUtf8String(dataInput);
				equipExtras[i] = dataInput.readShort();
			}

			dataInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when no name matches. name must not be null, since equals is called on it.
	 */
	public static final short findEquipId(String name) {
		for (int i = 0; i < equipIds.length; ++i) {
			if (name.equals(equipNames[i])) {
				return equipIds[i];
			}
		}

		return -1;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static final String findEquipName(short id) {
		for (int i = 0; i < equipIds.length; ++i) {
			if (equipIds[i] == id) {
				return equipNames[i];
			}
		}

		return null;
	}

	private static final void loadClassEntries() {
		DataInputStream file = new DataInputStream(
				"".getClass().getResourceAsStream(
						"/ce.bin"));

		try {
			// Group count is a signed byte (at most 127 entries).
			byte groupCount = file.readByte();
			classEntries = new HitFilter[groupCount];

			for (int g = 0; g < groupCount; ++g) {
				classEntries[g] = new HitFilter();
				classEntries[g].classId = file.readByte();
				
				// Entry name; read but not stored.
				GraphicsUtil.readUtf8String(file);
				short equipCount = file.readShort();
				classEntries[g].equipIds = 
						new short[equipCount];
				for (short r = 0; r < equipCount; ++r) {
					classEntries[g].equipIds[r] = file.readShort();
				}

				byte skillCount = file.readByte();
				classEntries[g].levels = new byte[skillCount];
				classEntries[g].skillIds = new short[skillCount];
				for (byte p = 0; p < skillCount; ++p) {
					classEntries[g].levels[p] = file.readByte();
					classEntries[g].skillIds[p] = file.readShort();
				}
			}

			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first entry with this class id, or null when none matches.
	 */
	public static final HitFilter findClassEntry(
			byte kind) {
		int count = classEntries.length;

		for (int i = 0; i < count; ++i) {
			if (classEntries[i].classId == kind) {
				return classEntries[i];
			}
		}

		return null;
	}

	private static final void loadGoodsIndex() {
		StringBuffer path = new StringBuffer();
		path.append("/goods/");
		path.append("index.bin");

		DataInputStream dataInput = new DataInputStream(
				"".getClass().getResourceAsStream(
						path.toString()));

		try {
			int count = dataInput.readShort();
			goodsIds = new short[count];
			goodsNames = new String[count];
			goodsExtras = new short[count];

			for (int i = 0; i < count; ++i) {
				goodsIds[i] = dataInput.readShort();
				goodsNames[i] = GraphicsUtil.readUtf8String(dataInput);
				goodsExtras[i] = dataInput.readShort();
			}

			dataInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final short findGoodsId(String name) {
		for (int i = 0; i < goodsIds.length; ++i) {
			if (name.equals(goodsNames[i])) {
				return goodsIds[i];
			}
		}

		return -1;
	}

	public static final String findGoodsName(short id) {
		for (int i = 0; i < goodsIds.length; ++i) {
			if (goodsIds[i] == id) {
				return goodsNames[i];
			}
		}

		return null;
	}

	private static final void loadSkillIndex() {
		StringBuffer path = new StringBuffer();
		path.append("/skill/");
		path.append("index.bin");

		DataInputStream dataInput = new DataInputStream(
				"".getClass().getResourceAsStream(
						path.toString()));

		try {
			int count = dataInput.readShort();
			skillIds = new short[count];
			skillNames = new String[count];

			for (int i = 0; i < count; ++i) {
				skillIds[i] = dataInput.readShort();
				skillNames[i] = GraphicsUtil.readUtf8String(dataInput);
				// Skill records end with a short that is read only to keep the stream aligned.
				dataInput.readShort();
			}

			dataInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final String findSkillName(short id) {
		for (int i = 0; i < skillIds.length; ++i) {
			if (skillIds[i] == id) {
				return skillNames[i];
			}
		}

		return null;
	}

	private static final void loadRoleIndex() {
		StringBuffer path = new StringBuffer();
		path.append("/role/");
		path.append("index.bin");

		DataInputStream dataInput = new DataInputStream(
				"".getClass().getResourceAsStream(
						path.toString()));

		try {
			int count = dataInput.readShort();
			roleIds = new short[count];
			roleNames = new String[count];

			// Role records have no trailing short, unlike equip, goods and skill records.
			for (int i = 0; i < count; ++i) {
				roleIds[i] = dataInput.readShort();
				roleNames[i] = GraphicsUtil.readUtf8String(dataInput);
			}

			dataInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final short findRoleId(String name) {
		for (int i = 0; i < roleIds.length; ++i) {
			if (name.equals(roleNames[i])) {
				return roleIds[i];
			}
		}

		return -1;
	}

	public static final String findRoleName(short id) {
		for (int i = 0; i < roleIds.length; ++i) {
			if (roleIds[i] == id) {
				return roleNames[i];
			}
		}

		return null;
	}

	/**
	 * Reads {@code count} item values from the stream into {@code intoValues}.
	 * <ul>
	 *   <li>The item for each position comes from the index table selected by
	 *       {@code mode} (1 = primary, 2 = secondary, otherwise all enabled).</li>
	 *   <li>Each value is read as byte/short/int according to {@link #valueTypes};
	 *       an unknown type stores {@code -1} without reading.</li>
	 *   <li>When {@code mode < 2} and {@link #statFlags} is positive, nothing is
	 *       read and the position is left unchanged.</li>
	 *   <li>Errors are printed and stop the reading.</li>
	 * </ul>
	 */
	public static final void readValues(DataInputStream file,
			int[] intoValues, int count, int mode) {
		try {
			// i walks the selected index table, so count must not exceed its length. Value i goes
			// to position i, not to the stat's own index.
			for (int i = 0; i < count; ++i) {
				byte index;

				if (mode == 1) {
					index = roleStatIndexes[i];
				} else if (mode == 2) {
					index = enemyStatIndexes[i];
				} else {
					index = enabledStatIndexes[i];
				}

				byte itemType = valueTypes[index];
				// In modes 0 and 1 a flagged stat consumes no bytes and its slot keeps its old
				// value; mode 2 reads every listed stat.
				if (mode < 2 && statFlags[index] > 0) {
					continue;
				}

				// Decode based on the payload size this item type uses.
				switch (itemType) {
				case 0:
					intoValues[i] = file.readByte();
					break;

				case 1:
					intoValues[i] = file.readShort();
					break;

				case 2:
					intoValues[i] = file.readInt();
					break;

				// An unknown type consumes no bytes, so the stream stays aligned only if the file
				// stores nothing for it.
				default:
					intoValues[i] = -1;
					break;
				}
			}
		} catch (Exception e) {
			// After an error, positions from the failing one onward keep their previous values.
			e.printStackTrace();
		}
	}

	/**
	 * Searches a resource for a record whose first byte matches {@code matchKey},
	 * then returns that record's values.
	 * <ul>
	 *   <li>Each record is: byte key, int aux, then the values read by
	 *       {@link #readValues(DataInputStream, int[], int, int)}.</li>
	 *   <li>At most {@code recordCount} records are read.</li>
	 *   <li>On exceptions the error is printed, the stream is left open and the
	 *       array filled so far is returned.</li>
	 * </ul>
	 * The returned array has one extra element at the end: the aux int of the
	 * last record read.
	 */
	public static final int[] findRecordValues(String file,
			byte matchKey, int recordCount, int mode) {
		int slotCount;

		if (mode == 1) {
			slotCount = roleStatIndexes.length;
		} else if (mode == 2) {
			slotCount = enemyStatIndexes.length;
		} else {
			slotCount = enabledStatIndexes.length;
		}

		// One extra slot at the end holds the aux int.
		int[] results = new int[slotCount + 1];
		int[] tempSlots = new int[slotCount];

		DataInputStream dataInput = new DataInputStream(
				"".getClass().getResourceAsStream(
						file));

		try {
			for (int r = 0; r < recordCount; ++r) {
				byte key = dataInput.readByte();
				// Overwritten on every record. Without a match it holds the last record's aux, and
				// the value slots stay 0.
				results[slotCount]= dataInput.readInt();
				// The whole record is read even when the key differs, to reach the next record.
				readValues(dataInput, tempSlots, slotCount, mode);

				if (matchKey == key) {
					for (int i = 0; i < slotCount; ++i) {
						results[i] = tempSlots[i];
					}
					// Stops at the first matching key; later records with the same key are never
					// seen.
					break;
				}
			}

			dataInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}
}
