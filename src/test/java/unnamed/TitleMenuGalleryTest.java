/*
 * Opens the character gallery by setting title mode 4 and pressing FIRE. It checks that RIGHT
 * steps through all sixteen ids, wrapping around, that each id has a head image, and that RSK
 * returns to screen 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class TitleMenuGalleryTest
{
	@Test
	public void leftRightCycleAllSixteenCharactersAndAKeyCloses() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			try
			{
				// headImage is private in GameScreen, so reflection reads it.
				java.lang.reflect.Field head = GameScreen.class.getDeclaredField("headImage");
				head.setAccessible(true);
				Harness.toMenu();
				GameEngine.mode = 4;
				Harness.press(Harness.FIRE);
				Harness.awaitScreen(36, 2000);
				assertEquals("一叶", GameEngine.screen.npcNameLines[0] + GameEngine.screen.npcNameLines[1]);
				for (int i = 1; i <= 16; i++)
				{
					Harness.press(Harness.RIGHT);
					// The sixteenth press wraps from 15 to 16 % 16 = 0.
					assertEquals(i % 16, GameEngine.npcInfoId);
					assertNotNull(head.get(GameEngine.screen));
				}
				Harness.press(Harness.LEFT);
				assertEquals(15, GameEngine.npcInfoId);
				Harness.press(Harness.RSK);
				Harness.awaitScreen(3, 2000);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
