/*
 * Opens the main menu and checks several things. The opening LSK does not also select. Entry 0
 * gives a locked message that FIRE closes. The cursor wraps from 0 to 8 and back. FIRE on 8
 * returns to the map, and RSK also leaves the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuMainTest
{
	@Test
	public void mainMenuOpensMovesSaysLockedAndCloses() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			Harness.mainMenu(0);
			Harness.sleep(300);
			assertEquals(27, GameEngine.screenId);  // the LSK that opened it does not also select
			assertEquals(0, GameEngine.gameScene.cursor);
			Harness.press(Harness.FIRE);            // 0 挖掘: story step 0 < 6
			assertEquals("功能尚未开启", Harness.awaitDialog());
			Harness.press(Harness.FIRE);
			Harness.sleep(300);
			assertEquals(Boolean.FALSE, Harness.field(GameEngine.gameScene, "dialogShown"));
			// The cursor has nine entries, 0 to 8, so UP from 0 lands on the last.
			Harness.press(Harness.UP);              // wraps to 8 返回
			assertEquals(8, GameEngine.gameScene.cursor);
			Harness.press(Harness.DOWN);
			assertEquals(0, GameEngine.gameScene.cursor);
			Harness.press(Harness.UP);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(10, 2000);
			Harness.mainMenu(3);
			Harness.press(Harness.RSK);
			Harness.awaitScreen(10, 2000);
		}
	}
}
