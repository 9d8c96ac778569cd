/*
 * Drives the SMS shop from a new game using Harness key presses. It opens the second entry's page
 * to check its filled text and cancels it, then buys through buy(), first while ShopData.paid is
 * still false and then after setting it. Finally it reads back the records the paid purchases
 * stored. The steps share the game's static state, so each purchase starts from the menu and
 * cursor the previous step left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Purchase flow from the SMS shop: filled text page, RSK cancels, unpaid fails granting nothing, paid grants and stores. */
public class SmsPurchaseTest
{
	@Test
	public void purchaseFlow() throws Exception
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
			Harness.press(Harness.DOWN);
			Harness.press(Harness.FIRE);  // 洗髓经
			assertTrue(GameEngine.suspended);
			String text = "";
			for (int i = 0; i < GameEngine.purchaseMenu.lines.length; i++)
				text += GameEngine.purchaseMenu.lines[i];
			// The page lines are joined before the check, so a phrase wrapped across two lines
			// still matches, and no '%' may remain anywhere in the page.
			assertTrue(text, text.startsWith("洗髓经") && text.indexOf("信息费2元，需发送1条短信") > 0 && text.indexOf('%') < 0);
			Harness.press(Harness.RSK);
			assertFalse(GameEngine.suspended);
			assertEquals(30, GameEngine.screenId);

			// With paid still false, this purchase must report failure, leave item 63 of kind 0 at
			// zero and leave smsCounts[1] unchanged at zero.
			buy(1, "购买失败");
			assertEquals(0, Session.player.getItemAmount(0, 63));
			assertEquals(0, GameEngine.purchaseMenu.smsCounts[1]);

			// ShopData.sendMessage returns this flag, so every message sent from here on answers
			// as paid.
			ShopData.paid = true;
			buy(1, "购买成功");
			assertEquals(1, Session.player.getItemAmount(0, 63));
			// Two purchases of entry 0 take expMultiplier to 4.
			buy(0, "购买成功");
			buy(0, "购买成功");
			assertEquals(4, GameEngine.expMultiplier);
			// Each purchase result is read back as record 1 of its named record store through
			// GraphicsUtil.loadRecord.
			byte[] multiple = GraphicsUtil.loadRecord("Multiple", 1);
			assertEquals(4, multiple[0]);
			assertEquals(1, multiple[1]);
			assertEquals(1, GraphicsUtil.loadRecord("cheat", 1)[0]);
			assertEquals(0, GraphicsUtil.loadRecord("sms", 1)[0]);
			assertEquals(20, GraphicsUtil.loadRecord("rePrice", 1)[0]);
		}

		/** Menu entry `row` → page → LSK sends (screen 39) → back on the menu with `result`. */
		private static void buy(int row, String result)
		{
			// Moves down `row` entries from wherever the cursor already is, so it does not reset
			// to the top first.
			for (int i = 0; i < row; i++)
				Harness.press(Harness.DOWN);
			Harness.press(Harness.FIRE);
			assertTrue(GameEngine.suspended);
			Harness.press(Harness.LSK);
			assertEquals(39, GameEngine.screenId);
			// Sending finishes asynchronously, so this waits up to five seconds for screen 30 with
			// no page suspended before reading the result dialog.
			Harness.await("the menu again", new Harness.Condition() { public boolean holds() {
				return GameEngine.screenId == 30 && !GameEngine.suspended; } }, 5000);
			assertEquals(result, Harness.awaitDialog());
			// FIRE dismisses the result dialog so the next purchase starts on the bare menu.
			Harness.press(Harness.FIRE);
		}
	}
}
