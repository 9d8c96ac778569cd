/*
 * Walks the help pages (mode 3, screen 6) and the about screen (mode 5, screen 4). It reads
 * GameScreen's private page fields through field() and checks that both return to title menu 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTextTest
{
	@Test
	public void helpPagesAndAboutGoBackToTheMenu() throws Exception
	{
		Harness.run(Steps.class);
	}

	/**
	 * Reads a private int field of the current GameEngine.screen by reflection.
	 */
	static int field(String name) throws Exception
	{
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(GameEngine.screen);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			try
			{
				Harness.toMenu();
				GameEngine.mode = 3;
				Harness.press(Harness.FIRE);
				Harness.awaitScreen(6, 2000);
				assertEquals(1, field("maxPage"));
				Harness.press(Harness.DOWN);
				assertEquals(1, field("textPage"));
				Harness.press('2');
				assertEquals(0, field("textPage"));
				Harness.press(Harness.FIRE);
				Harness.awaitScreen(3, 2000);
				GameEngine.mode = 5;
				// Pressing '5' opens the selected entry here, just as FIRE does.
				Harness.press('5');
				Harness.awaitScreen(4, 2000);
				Harness.press(Harness.LSK);
				Harness.awaitScreen(3, 2000);
				Harness.sleep(200);
				assertEquals(3, GameEngine.screenId);
			}
			catch (Exception e)
			{
				// Runnable.run cannot throw checked reflection exceptions, so they are rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}
	}
}
