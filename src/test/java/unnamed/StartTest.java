/*
 * Brings the game to the title with Harness, presses FIRE and expects screen 40 within five
 * seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startReachesTitleAndTheMemoryCheckHoldsBehindIt() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.toTitle();
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(40, 5000);
			assertEquals(40, GameEngine.screenId);
		}
	}
}
