/*
 * Walks across map exits and checks that story counter counters[1] rises by one on each crossing.
 * It goes 3 on map 26, then 4 on map 27, then 5 back on map 26, arriving at tile (9,5).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapChangeTest
{
	@Test
	public void exitOfMap26LeadsToDungeon27AndBack() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		/**
		 * Holds the key through the whole transition and releases it only once the target map is
		 * on screen 10 with control restored.
		 */
		static void walkUntilMap(int key, final int mapId)
		{
			GameEngine.canvas.keyPressed(key);
			Harness.await("map " + mapId, new Harness.Condition() { public boolean holds() {
				return GameEngine.screenId == 10 && Session.map.mapId == mapId
					&& GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
			GameEngine.canvas.keyReleased(key);
			Harness.sleep(150);
		}

		public void run()
		{
			Harness.newGame();
			assertEquals(3, Session.player.counters[1]);
			walkUntilMap(Harness.LEFT, 27);     // col < 6 on map 26 -> H3 -> fade -> LoadTask -> map 27
			assertEquals(4, Session.player.counters[1]);
			walkUntilMap(Harness.UP, 26);       // row < 10 on map 27 -> H4 -> back to map 26
			assertEquals(5, Session.player.counters[1]);
			assertEquals(9, Session.player.getTileX());
			assertEquals(5, Session.player.getTileY());
		}
	}
}
