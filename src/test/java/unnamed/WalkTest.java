package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest
{
	@Test
	public void heroWalksIsStoppedByRockAndTheViewFollows() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			final ExploreScene hero = Session.player;
			// right from (9,5): the rock at cols 14-15 (rows 3-8) stops him at col 13
			Harness.hold(Harness.RIGHT, 2500);
			assertEquals(13, hero.getTileX());
			assertEquals(5, hero.getTileY());
			// up to row 2 ('2' key), then right along row 2 to the next rock (cols 24-26, rows 0-6)
			GameEngine.canvas.keyPressed('2');
			// '2' stays pressed until the hero reaches row 2.
			Harness.await("row 2", new Harness.Condition() { public boolean holds() { return hero.getTileY() == 2; } }, 5000);
			// Releasing '2' stops him on row 2 before walking right with '6'.
			GameEngine.canvas.keyReleased('2');
			Harness.hold('6', 4000);
			assertEquals(23, hero.getTileX());
			// The hero's screen x is his map x minus scrollX, and it must stay between 0 and 320
			// once the view has scrolled past 100.
			int onScreen = hero.posX - Session.map.scrollX;
			assertTrue("view follows: scrollX=" + Session.map.scrollX, Session.map.scrollX > 100 && onScreen > 0 && onScreen < 320);
		}
	}
}
