/*
 * Plays a new game to map 7 and checks digging there. The first five digs each add one of the
 * goods looked up by name, and each message ends with the count still to find. Later digs
 * alternate between two tiles. Each of these either yields nothing or raises the summed amounts of
 * goods 74, 75 and 22 by one, and a second dig on the same spot is refused. The test then talks to
 * the elder, which clears activeFlags[1], and checks that digging is refused back on map 26.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Digging on map 7 (story 6): 地根 first (task 2 counts down), then the /map/7.dig table; refusals where the code says so. */
public class DigTest
{
	@Test
	public void digGivesGoodsOrNothingWhereAllowed() throws Exception
	{
		Harness.run(Steps.class);
	}

	/** FIRE on the map; returns the text of the dialog or talk box that follows. */
	static String dig()
	{
		Harness.frameKey(Harness.FIRE);
		// Either box may follow FIRE, so the wait accepts a shown dialog or a talk box and gives
		// up after four seconds.
		Harness.await("a dig result", new Harness.Condition() { public boolean holds() {
			return Boolean.TRUE.equals(Harness.field(GameEngine.gameScene, "dialogShown")) || Harness.talkText() != null; } }, 4000);
		if (Harness.talkText() != null)
		{
			String t = Harness.talkText();
			Harness.frameKey(Harness.FIRE);
			// The FIRE above has already closed the talk box, so the next dig starts back on the
			// map.
			return t;
		}
		String t = Harness.awaitDialog();
		// Waiting for the dialog to close keeps the next dig's FIRE from being taken by this box.
		Harness.await("the dialog to close", new Harness.Condition() { public boolean holds() {
			return !Boolean.TRUE.equals(Harness.field(GameEngine.gameScene, "dialogShown")); } }, 4000);
		return t;
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			Harness.toMine();
			short root = GameData.findGoodsId("地根");
			for (int i = 1; i <= 5; i++)
			{
				// The count in the text falls as the amount rises: on dig i = 1 it expects 4 still
				// missing, and on dig 5 it expects 0.
				assertTrue(dig().endsWith("还差" + (5 - i) + "个。"));
				assertEquals(i, Session.player.getItemAmount(0, root));
			}
			boolean found = false, nothing = false;
			// The loop stops as soon as both outcomes have been seen, and it gives up after 30
			// rounds.
			for (int i = 0; i < 30 && !(found && nothing); i++)
			{
				int keys = Session.player.getItemAmount(0, 74) + Session.player.getItemAmount(0, 75) + Session.player.getItemAmount(0, 22);
				String t = dig();
				if (t.equals("啥也没挖到"))
					nothing = true;
				else
				{
					assertTrue(t, t.startsWith("挖到了"));
					assertEquals(keys + 1, Session.player.getItemAmount(0, 74) + Session.player.getItemAmount(0, 75) + Session.player.getItemAmount(0, 22));
					found = true;
				}
				assertEquals("不能在同一地点连续挖掘", dig());
				// Each round moves one tile, to (9,10) on even rounds and (10,10) on odd ones, so
				// the next round's first dig is not refused.
				Harness.walk(i % 2 == 0 ? Harness.LEFT : Harness.RIGHT, Harness.atTile(i % 2 == 0 ? 9 : 10, 10));
			}
			assertTrue(found && nothing);

			// back to map 26 with the elder (16,7): his script clears task 地根; map 26 forbids digging
			Harness.walk(Harness.RIGHT, Harness.atTile(16, 10));
			Harness.walk(Harness.UP, new Harness.Condition() { public boolean holds() { return Harness.talkText() != null; } });
			assertEquals("老人：五个地根都找齐了。", Harness.talkText());
			assertEquals(0, TaskRegistry.activeFlags[1]);
			Harness.frameKey(Harness.FIRE);
			Harness.await("story 7", new Harness.Condition() { public boolean holds() { return Session.player.counters[1] == 7; } }, 2000);
			Harness.sleep(300);
			Harness.frameKey(Harness.FIRE);   // 回去
			Harness.await("map 26", new Harness.Condition() { public boolean holds() {
				// The condition registers[10] == 1 marks player control again after the scripted
				// return.
				return GameEngine.screenId == 10 && Session.map.mapId == 26 && GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
			Harness.sleep(1500);
			assertEquals("这里不能挖掘", dig());
		}
	}
}
