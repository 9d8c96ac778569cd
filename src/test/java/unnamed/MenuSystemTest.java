/*
 * In the system menu, this test opens the settings screen (5) and comes back. It saves with money
 * set to 4321, then polls the "hero" record until that value appears. After setting money to 1, it
 * confirms a load and expects 4321 restored, which shows the game state was read back from the
 * saved records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MenuSystemTest
{
	@Test
	public void systemMenuSavesOpensOptionsAndLoadsAfterAsking() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			Harness.mainMenu(7);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(35, 2000);
			Harness.press(Harness.UP);                 // wraps to 6, then back to 3 设置
			Harness.press(Harness.UP);
			Harness.press(Harness.UP);
			Harness.press(Harness.UP);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(5, 2000);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(35, 2000);
			Session.player.counters[0] = 4321;
			Harness.press(Harness.DOWN);               // 1 保存
			Harness.press(Harness.FIRE);
			Harness.await("the saved money", new Harness.Condition() { public boolean holds() {
				return savedMoney() == 4321; } }, 3000);
			Harness.await("保存成功 to close", new Harness.Condition() { public boolean holds() {
				return Boolean.FALSE.equals(Harness.field(GameEngine.gameScene, "saveOpen")); } }, 3000);
			assertEquals(true, GraphicsUtil.recordStoreExists("map"));
			assertEquals(true, GraphicsUtil.recordStoreExists("task"));
			// This changes the money after the save, so only a real load can bring back 4321.
			Session.player.counters[0] = 1;
			Harness.press(Harness.DOWN);               // 2 读取
			Harness.press(Harness.FIRE);
			assertEquals("确定读取进度？", Harness.awaitDialog());
			Harness.press(Harness.FIRE);
			Harness.await("the loaded game", new Harness.Condition() { public boolean holds() {
				return GameEngine.screenId == 10 && GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
			assertEquals(4321, Session.player.counters[0]);
		}

		/**
		 * The test reads the first int of record 1 in store "hero". It returns -1 when the record
		 * is absent or unreadable, so the await keeps polling.
		 */
		static int savedMoney()
		{
			try
			{
				byte[] hero = GraphicsUtil.loadRecord("hero", 1);
				return hero == null ? -1 : new DataInputStream(new ByteArrayInputStream(hero)).readInt();
			}
			catch (Exception e) { return -1; }
		}
	}
}
