package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** pauseApp pauses the game on the map; only the centre key resumes it, through the loading notice, back to the map. */
public class PauseTest
{
	@Test
	public void pauseAndResume() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			base.MainMidlet.instance.pauseApp();
			assertTrue(GameEngine.paused);
			// Keys other than FIRE do nothing while paused, even 2.5 s later.
			Harness.press(Harness.DOWN);
			Harness.sleep(2500);
			assertTrue(GameEngine.paused);
			Harness.press(Harness.FIRE);
			Harness.await("the loading notice", new Harness.Condition() { public boolean holds() { return GameEngine.canvas.loading; } }, 5000);
			Harness.await("the game again", new Harness.Condition() { public boolean holds() { return !GameEngine.canvas.loading; } }, 30000);
			assertEquals(10, GameEngine.screenId);
			int x = Session.player.getTileX();
			// Holding RIGHT for 600 ms must move the hero at least one tile, so input works again
			// after resuming.
			Harness.hold(Harness.RIGHT, 600);
			assertTrue(Session.player.getTileX() > x);
		}
	}
}
