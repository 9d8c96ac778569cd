/*
 * Records the hero's tile and facing, flees a battle against group 3, and checks that the return
 * to map 26 puts the hero back on the same tile, facing the same way, and able to walk again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleReturnTest
{
	@Test
	public void afterTheBattleTheHeroStandsWhereItBeganWithControl() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			Harness.hold(Harness.RIGHT, 600);
			Harness.hold(Harness.DOWN, 400);
			int x = Session.player.getTileX(), y = Session.player.getTileY(), dir = Session.player.direction;
			BattleKit.start(3);
			while (BattleKit.b().phase < 6)
			{
				BattleKit.command(0, 0);
				Harness.sleep(1500);
			}
			assertEquals("fled", 8, BattleKit.b().phase);
			// Success is retried in the loop above, since each flee attempt succeeds only half the
			// time.
			BattleKit.toMap();                              // screen 33: LoadTask(2), load2 script, mapinit2
			assertEquals(26, Session.map.mapId);
			assertEquals(x, Session.player.getTileX());
			assertEquals(y, Session.player.getTileY());
			assertEquals(dir, Session.player.direction);
			Harness.hold(Harness.RIGHT, 600);
			assertTrue("the hero walks again", Session.player.getTileX() > x);
		}
	}
}
