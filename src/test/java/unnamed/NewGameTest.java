/*
 * After a new game, this checks the starting state: tile (9,5), hero 一叶 in the party, 5000 money,
 * and loading finished with no loading animation left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void newGameLoadsMap26WithTheHeroUnderControl() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			ExploreScene hero = Session.player;
			assertEquals(9, hero.getTileX());
			assertEquals(5, hero.getTileY());
			assertEquals("一叶", hero.heroes[0].name);
			assertTrue(hero.heroes[0].inParty);
			assertEquals(5000, hero.counters[0]);
			assertEquals(false, GameEngine.gameScene.loading);
			assertTrue(MainCanvas.loadingAnim == null);
		}
	}
}
