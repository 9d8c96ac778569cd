package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuStatusTest
{
	@Test
	public void statusShowsEachHeroOfThePartyAndGoesBack() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			Harness.mainMenu(1);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(13, 2000);
			// heroIndex starts at the party's first hero.
			assertEquals(0, Harness.field(GameEngine.gameScene, "heroIndex"));
			Harness.press(Harness.RIGHT);           // one hero in the party: no switching
			assertEquals(0, Harness.field(GameEngine.gameScene, "heroIndex"));
			// Hero id 3 shows as index 2. Index 1 stays out of the party and is skipped by LEFT
			// and RIGHT.
			Session.player.setSelected((short) 3, 1); // as script op 0x32 does when 程咬金 joins
			Harness.press(Harness.RIGHT);
			assertEquals(2, Harness.field(GameEngine.gameScene, "heroIndex"));
			Harness.press(Harness.RIGHT);           // wraps over the heroes not in the party
			assertEquals(0, Harness.field(GameEngine.gameScene, "heroIndex"));
			Harness.press(Harness.LEFT);
			assertEquals(2, Harness.field(GameEngine.gameScene, "heroIndex"));
			Harness.press(Harness.RSK);
			Harness.awaitScreen(27, 2000);
		}
	}
}
