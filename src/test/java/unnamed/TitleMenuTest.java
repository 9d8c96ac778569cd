/*
 * Checks the title cursor GameEngine.mode: one step per key, '2' and '8' moving it like UP and
 * DOWN, and wrapping between 0 and 6. It also checks that entry 6 reaches screen 9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest
{
	@Test
	public void cursorStepsOnePerKeyAndWrapsAndExitEndsTheLoop() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.toMenu();
			assertEquals(0, GameEngine.mode);
			Harness.press(Harness.DOWN);
			assertEquals(1, GameEngine.mode);
			Harness.press('2');
			Harness.press(Harness.UP);
			assertEquals(6, GameEngine.mode);
			Harness.press('8');
			assertEquals(0, GameEngine.mode);
			Harness.press(Harness.LEFT);
			assertEquals(6, GameEngine.mode);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(9, 2000);
			// An unchanged frameCount after 300 ms shows the loop has stopped.
			long frames = GameEngine.frameCount;
			Harness.sleep(300);
			assertEquals(frames, GameEngine.frameCount);
		}
	}
}
