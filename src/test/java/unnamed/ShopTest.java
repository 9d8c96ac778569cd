/*
 * Buys and sells at the shop keeper on map 26. Two goods 3 at 30 each take money from 5000 to
 * 4940. An order of eleven goods 45 at 450 is refused for lack of money, followed by an SMS offer
 * that RSK declines. Selling one goods 4 at 50 then brings money to 4990 and leaves 19.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest
{
	@Test
	public void shopKeeperSellsAndBuys() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		/**
		 * From (8,5), holding DOWN faces the keeper below, and the key is held until the shop
		 * screen (38) opens.
		 */
		static void talkToKeeper()
		{
			Harness.walk(Harness.UP, Harness.atTile(8, 5));
			Harness.walk(Harness.DOWN, new Harness.Condition() { public boolean holds() { return GameEngine.screenId == 38; } });
		}

		public void run()
		{
			Harness.newGame();
			ExploreScene p = Session.player;
			Harness.walk(Harness.LEFT, Harness.atTile(8, 5));
			talkToKeeper();                               // 杂货店掌柜 (npc 45 at 8,8): op 0x23 kind 0
			assertEquals(0, GameEngine.gameScene.shopKind);
			Harness.frameKey(Harness.FIRE);               // 买
			Harness.awaitScreen(18, 3000);
			short[] list = (short[]) Harness.field(GameEngine.gameScene, "shopList");
			// The range 3 to 45 inclusive gives 45 - 3 + 1 = 43 entries.
			assertEquals(43, list.length);                // goods 3..45 before story step 22
			assertEquals(3, list[0]);
			assertEquals(45, list[42]);
			Harness.frameKey(Harness.FIRE);               // 金创药, 30 each
			Harness.frameKey(Harness.RIGHT);
			// The quantity starts at 1, and each RIGHT adds one.
			assertEquals(2, GameEngine.gameScene.quantity);
			Harness.frameKey(Harness.FIRE);
			Harness.frameKey(Harness.FIRE);               // yes
			assertEquals("购买成功", Harness.awaitDialog());
			assertEquals(4940, p.counters[0]);
			assertEquals(2, p.getItemAmount(0, 3));
			Harness.frameKey(Harness.FIRE);
			Harness.frameKey(Harness.UP);                 // the last entry: goods 45, 450 each
			Harness.frameKey(Harness.FIRE);
			for (int i = 0; i < 10; i++)
				Harness.frameKey(Harness.RIGHT);
			// Ten RIGHT presses raise the quantity from 1 to 11, and 11 × 450 = 4950.
			assertEquals(11, GameEngine.gameScene.quantity);  // 4950 > 4940
			Harness.frameKey(Harness.FIRE);
			Harness.frameKey(Harness.FIRE);
			assertEquals("金钱不足", Harness.awaitDialog());
			assertEquals(4940, p.counters[0]);
			assertEquals(0, p.getItemAmount(0, 45));
			assertTrue(GameEngine.moneyOfferPending);          // the SMS offer 5 comes next
			Harness.frameKey(Harness.FIRE);
			Harness.await("the SMS offer", new Harness.Condition() { public boolean holds() { return GameEngine.suspended; } }, 2000);
			Harness.frameKey(Harness.RSK);                // no: back in the shop
			Harness.awaitScreen(18, 3000);
			assertFalse(GameEngine.suspended);
			Harness.frameKey(Harness.RSK);
			Harness.awaitScreen(10, 3000);
			talkToKeeper();
			Harness.frameKey(Harness.DOWN);               // 卖
			Harness.frameKey(Harness.FIRE);
			Harness.awaitScreen(19, 3000);
			Harness.frameKey(Harness.FIRE);               // the first entry: 小还丹 (20 from the new game), sells at 50
			Harness.frameKey(Harness.FIRE);
			Harness.frameKey(Harness.FIRE);
			// Here 4940 + 50 = 4990, and the stock of goods 4 drops from 20 to 19.
			assertEquals(4990, p.counters[0]);
			assertEquals(19, p.getItemAmount(0, 4));
			Harness.frameKey(Harness.RSK);
			Harness.awaitScreen(10, 3000);
		}
	}
}
