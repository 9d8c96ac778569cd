/*
 * Opens the main menu at entry 5 and then the fusion screen (37). The first recipe is refused for
 * a missing input, and money stays at 5000. After the inputs are added, it succeeds: money goes
 * from 5000 to 4900, the inputs reach zero and item (1,6) is given. Refusing the SMS offer with
 * RSK returns to the recipes, where the second recipe costs 120 (4900 to 4780).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FusionTest
{
	@Test
	public void fusionTakesTheCostAndGivesTheRewardOrSaysWhatIsMissing() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			ExploreScene p = Session.player;
			Harness.frameKey(Harness.LSK);
			Harness.awaitScreen(27, 3000);
			for (int i = 0; i < 5; i++)
				Harness.frameKey(Harness.DOWN);
			Harness.frameKey(Harness.FIRE);             // 合成 (mode 1: equipment from /fusion/1.bin)
			Harness.awaitScreen(37, 3000);
			Harness.frameKey(Harness.FIRE);             // 青钢剑 <- 100 money, 铁剑, 2 铁矿石: no 铁剑 in the bag
			assertEquals("铁剑数量不足", Harness.awaitDialog());
			assertEquals(5000, p.counters[0]);
			Harness.frameKey(Harness.FIRE);
			p.addItemAmount(1, 1, 1);                   // bought in the shop
			p.addItemAmount(0, 12, 2);
			Harness.frameKey(Harness.FIRE);             // success chance 100
			assertEquals("得到青钢剑", Harness.awaitDialog());
			assertEquals(4900, p.counters[0]);
			assertEquals(0, p.getItemAmount(1, 1));
			assertEquals(0, p.getItemAmount(0, 12));
			assertEquals(1, p.getItemAmount(1, 6));
			Harness.frameKey(Harness.FIRE);
			Harness.await("the SMS offer 4 (鸣石) after a 合成 success", new Harness.Condition() { public boolean holds() {
				return GameEngine.suspended; } }, 2000);
			Harness.frameKey(Harness.RSK);              // no: back to the recipes
			Harness.awaitScreen(37, 3000);
			p.addItemAmount(0, 20, 2);
			p.addItemAmount(0, 72, 2);
			Harness.frameKey(Harness.DOWN);             // 精钢剑 <- 120, 青钢剑, 2 精铁, 2 鸣石; 50%, else 青钢剑 back
			Harness.frameKey(Harness.FIRE);
			Harness.awaitDialog();
			assertEquals(4780, p.counters[0]);
			// Success or failure, exactly one sword remains: either the new item (1,11) or the
			// returned (1,6).
			assertEquals(1, p.getItemAmount(1, 11) + p.getItemAmount(1, 6));
			assertEquals(0, p.getItemAmount(0, 72));
		}
	}
}
