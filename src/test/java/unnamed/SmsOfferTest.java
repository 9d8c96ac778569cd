package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game events' offers: the first entry into a dungeon (mapHintPending) opens kind 7, script op 0x3e (stoneOfferPending) kind 4; both return to the map. */
public class SmsOfferTest
{
	@Test
	public void eventOffersOpenTheirKindAndReturnToTheMap() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			GameEngine.mapHintPending = true;  // as Session.updateFade does on the first entry into a dungeon
			// The game loop picks up the flag on its own, so the test waits for the page instead
			// of checking at once.
			Harness.await("the offer page", new Harness.Condition() { public boolean holds() { return GameEngine.suspended; } }, 3000);
			assertTrue(GameEngine.purchaseMenu.lines[0], GameEngine.purchaseMenu.lines[0].startsWith("初入险地"));
			// Closing the offer must lead back to the map, screen 10.
			assertEquals(10, GameEngine.purchaseMenu.returnScreen);
			Harness.press(Harness.RSK);
			// The pause gives the game time to close the page and resume before the checks.
			Harness.sleep(500);
			assertFalse(GameEngine.suspended);
			// Closing consumes the pending flag, so the offer is shown only once.
			assertFalse(GameEngine.mapHintPending);
			assertEquals(10, GameEngine.screenId);
			GameEngine.stoneOfferPending = true;  // as ScriptRunner op 0x3e does at story 5 or 20
			Harness.await("the offer page", new Harness.Condition() { public boolean holds() { return GameEngine.suspended; } }, 3000);
			assertTrue(GameEngine.purchaseMenu.lines[0], GameEngine.purchaseMenu.lines[0].startsWith("获得鸣石"));
			Harness.press(Harness.RSK);
			Harness.sleep(500);
			assertFalse(GameEngine.suspended || GameEngine.stoneOfferPending);
			assertEquals(10, GameEngine.screenId);
		}
	}
}
