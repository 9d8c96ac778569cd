/*
 * Walks east and west across the dungeon encounter area until a battle starts, then checks the
 * battle: one or two enemies whose names come from group 1, the single starting hero entering with
 * its stored HP, no boss flag, and map 27 recorded in Session.mapData.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleEncounterTest
{
	@Test
	public void walkingTheDungeonMeetsTheGroupOfItsEncounterTable() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			BattleKit.toDungeon();
			// /map/27.en: group 1 (山贼, 野狼; at most 2) on cols 30..38, rows 21..28; walk east along row 26 and back
			for (int i = 0; i < 20 && !BattleKit.inBattle.holds(); i++)
			{
				// Even legs walk east to column 37 and odd legs walk west to column 31; each leg
				// also stops as soon as a battle begins.
				final boolean east = i % 2 == 0;
				Harness.walk(east ? Harness.RIGHT : Harness.LEFT, new Harness.Condition() {
					public boolean holds() {
						return BattleKit.inBattle.holds() || (east ? Session.player.getTileX() >= 37 : Session.player.getTileX() <= 31); } });
			}
			Harness.awaitScreen(21, 10000);
			BattleScreen b = BattleKit.b();
			assertTrue(b.enemies.length >= 1 && b.enemies.length <= 2);
			for (int i = 0; i < b.enemies.length; i++)
				assertTrue(b.enemies[i].name, b.enemies[i].name.startsWith("山贼") || b.enemies[i].name.startsWith("野狼"));
			assertEquals(1, b.allies.length);
			assertEquals("一叶", b.allies[0].name);
			assertEquals(Session.player.heroes[0].currentStats[RoleData.statIndexOf(4)], b.allies[0].currentHp);
			assertFalse("no boss: fight music", b.bossBattle);
			assertEquals(27, Session.mapData[0]);
		}
	}
}
