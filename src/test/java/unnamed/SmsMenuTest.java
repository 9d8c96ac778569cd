package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** RSK on the map opens the SMS shop (screen 30): eight entries, up/down wrap, 返回游戏 or RSK back, a maxed entry says so. */
public class SmsMenuTest
{
	@Test
	public void smsShopMenu() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			Harness.press(Harness.RSK);
			Harness.awaitScreen(30, 3000);
			assertEquals(8, PurchaseMenu.itemNames.length);
			Harness.press(Harness.DOWN);
			assertEquals(1, GameEngine.purchaseCursor);
			Harness.press(Harness.UP);
			Harness.press(Harness.UP);
			// Two UP presses from entry 1 pass 0 and wrap to 7, the last of the eight entries.
			assertEquals(7, GameEngine.purchaseCursor);
			Harness.press(Harness.FIRE);
			// Entry 7 is 返回游戏, which leaves the shop for the map, screen 10.
			Harness.awaitScreen(10, 3000);
			Harness.press(Harness.RSK);
			Harness.awaitScreen(30, 3000);
			Harness.press(Harness.RSK);
			Harness.awaitScreen(10, 3000);
			GameEngine.purchaseMenu.cheatFlags[0] = 1;  // double exp already bought to its top
			Harness.press(Harness.RSK);
			Harness.awaitScreen(30, 3000);
			Harness.press(Harness.FIRE);
			assertEquals("该功能已开启", Harness.awaitDialog());
			// A maxed entry only shows the dialog; no purchase page opens and the shop stays open.
			assertFalse(GameEngine.suspended);
			assertEquals(30, GameEngine.screenId);
		}
	}
}
