/*
 * Keeps the task table read from "/task/index.bin": ids, names and one active flag per task.
 * Script opcodes mark tasks by name, the flag array is saved and restored as a byte record, and
 * describeActive turns the active tasks into text. A task's flag slot is its id minus 1, and its
 * description file is "/task/<slot+1>.bin". So slot i is assumed to belong to task id i + 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TaskRegistry {
	public static short ids[]; // 任务id
	public static String names[]; // 任务名称
	public static byte activeFlags[]; // 任务进行中标记

	// 读取数据
	public static final void init() {
		StringBuffer taskPath = new StringBuffer();
		taskPath.append("/task/");
		taskPath.append("index.bin");
		DataInputStream input = new DataInputStream("".getClass().getResourceAsStream(taskPath.toString()));

		try {
			short taskCount = input.readShort();
			ids = new short[taskCount];
			names = new String[taskCount];
			activeFlags = new byte[taskCount];

			for (int i = 0; i < taskCount; i++) {
				ids[i] = input.readShort();
				names[i] = input.readUTF();
				activeFlags[i] = 0;
			}

			input.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	// 查找与给定名称对应的任务ID
	private static short findId(String targetName) {
		// Returns -1 for an unknown name, which the callers turn into index -2 and ignore.
		for (int i = 0; i < ids.length; i++) {
			if (targetName.equals(names[i])) {
				return ids[i];
			}
		}
		return -1;
	}

	// 保存
	public static void saveFlags(int recordId) {
		GraphicsUtil.saveRecord(activeFlags, "task", recordId);
	}

	// 读取
	public static void loadFlags(int recordId) {
		// A null record leaves the flags untouched; otherwise it copies as many bytes as fit in
		// both arrays.
		byte[] storedData = GraphicsUtil.loadRecord("task", recordId);
		if (storedData != null) {
			for (int i = 0; i < storedData.length && i < activeFlags.length; i++) {
				activeFlags[i] = storedData[i];
			}
		}
	}

	// 标记任务为进行中
	public static void markActive(String taskName) {
		int taskIndex = findId(taskName) - 1;
		if (taskIndex >= 0 && taskIndex < activeFlags.length) {
			activeFlags[taskIndex] = 1;
		}
	}

	// 清除任务标记
	public static void markInactive(String taskName) {
		int taskIndex = findId(taskName) - 1;
		if (taskIndex >= 0 && taskIndex < activeFlags.length) {
			activeFlags[taskIndex] = 0;
		}
	}

	// 清除所有任务标记
	public static void clearFlags() {
		for (int i = 0; i < activeFlags.length; i++) {
			activeFlags[i] = 0;
		}
	}

	// 读取任务描述文字
	private static String readDescription(int taskId) {
		String desc = "";
		StringBuffer path = new StringBuffer();
		path.append("/task/");
		path.append(taskId);
		path.append(".bin");
		DataInputStream input = new DataInputStream("".getClass().getResourceAsStream(path.toString()));

		try {
			desc = input.readUTF();
			input.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return desc;
	}

	// 当前状态
	public static String describeActive() {
		StringBuffer activeTasks = new StringBuffer();

		for (int i = 0; i < activeFlags.length; i++) {
			if (activeFlags[i] == 1) {
				// 读取任务的描述文字
				String taskDescription = readDescription(i + 1);

				// 查找描述中的占位符，并替换为实际数值
				for (int placeholderStart = taskDescription.indexOf('$'); placeholderStart != -1; placeholderStart = taskDescription.indexOf('$')) {
					StringBuffer updatedDescription = new StringBuffer();
					int placeholderEnd = taskDescription.indexOf('$', placeholderStart + 1);
					String placeholderContent = taskDescription.substring(placeholderStart, placeholderEnd + 1);
					char placeholderType = placeholderContent.charAt(1);
					String placeholderName = placeholderContent.substring(2, placeholderContent.length() - 1);
					int replacedValue = 0;
					short goodsId;

					// Only a 'B' placeholder (66 in ASCII) naming a known goods item gets a count;
					// any other placeholder becomes 0.
					if (placeholderType == 66 && (goodsId = GameData.findGoodsId(placeholderName)) != -1) {
						// 根据物品 ID，计算占位符应替换的数值
						switch (i) {
						case 1:
							// Slot 1 (task id 2) shows how many remain out of 5, so holding 2
							// prints 3.
							replacedValue = 5 - Session.player.getItemAmount(0, goodsId);
							break;
						default:
							replacedValue = Session.player.getItemAmount(0, goodsId);
							break;
						}
					}

					updatedDescription.append(taskDescription.substring(0, placeholderStart));
					updatedDescription.append(replacedValue);
					updatedDescription.append(taskDescription.substring(placeholderEnd + 1));
					taskDescription = updatedDescription.toString();
					updatedDescription.delete(0, updatedDescription.length());
				}
				// 将处理后的任务描述加入 activeTasks 中
				activeTasks.append(taskDescription);
				// Descriptions are joined with '|', and the trailing separator is removed below.
				activeTasks.append("|");
			}
		}

		// 如果有活动任务，返回任务描述
		if (activeTasks.length() > 0) {
			// 去除末尾的 '|' 符号
			activeTasks.deleteCharAt(activeTasks.length() - 1);
			// 返回任务描述
			return activeTasks.toString();
		} else {
			// 如果没有活动任务，返回默认的提示信息
			return "现在没有什么事情可做。";
		}
	}
}
