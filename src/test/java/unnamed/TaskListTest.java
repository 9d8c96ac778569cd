package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu 任务: nothing to do on a new game; after the elder's script marks 采药, its text with the $B小还丹$ count. */
public class TaskListTest
{
	@Test
	public void taskListShowsMarkedTasks() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			Harness.mainMenu(3);
			Harness.frameKey(Harness.FIRE);
			assertEquals("现在没有什么事情可做。", Harness.awaitTalk());
			// FIRE closes the empty-list talk box before the script runs.
			Harness.frameKey(Harness.FIRE);
			Harness.elderScript(1);   // marks 采药, stays on map 26
			Harness.sleep(500);
			Harness.mainMenu(3);
			Harness.frameKey(Harness.FIRE);
			// The 小还丹 count, 20 here, is filled into the task text.
			assertEquals("采药：替老人把小还丹带下山，身上还有20颗。", Harness.awaitTalk());
		}
	}
}
