/*
 * Opens the options screen (5) as the third title entry. It checks that soundSetting alternates
 * between 0 and 1 on RIGHT, '4' and LEFT, and that FIRE returns to menu 3 keeping 1 with music
 * loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class TitleMenuOptionsTest
{
	@Test
	public void soundToggleAppliesAndReturnsToTheMenu() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.toMenu();
			Harness.press(Harness.DOWN);
			Harness.press(Harness.DOWN);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(5, 2000);
			assertEquals(0, MainCanvas.soundSetting);
			Harness.press(Harness.RIGHT);
			assertEquals(1, MainCanvas.soundSetting);
			// Starting at 1, '4' sets it back to 0.
			Harness.press('4');
			assertEquals(0, MainCanvas.soundSetting);
			Harness.press(Harness.LEFT);
			assertEquals(1, MainCanvas.soundSetting);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(3, 2000);
			Harness.sleep(200);
			assertEquals(3, GameEngine.screenId);
			assertEquals(1, MainCanvas.soundSetting);
			assertNotNull(MainCanvas.music);
		}
	}
}
