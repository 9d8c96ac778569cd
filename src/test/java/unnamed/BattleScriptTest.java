package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleScriptTest
{
	@Test
	public void theDungeonBanditStartsAScriptedBattleWhoseResultTheScriptReads() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			BattleKit.toDungeon();
			// Gives him a skill strong enough to end the fight by repeating it.
			Session.player.heroes[0].setSkill(1, 0);        // 破军剑, as an open meridian path gives it
			// mapinit2 placed 山贼头目 (npc 43) at (24,24); walk under him and up into him: his script runs op 0x25 group 2
			Harness.walk(Harness.RIGHT, new Harness.Condition() { public boolean holds() {
				return Session.player.getTileX() >= 24; } });
			Harness.walk(Harness.UP, BattleKit.inBattle);
			Harness.awaitScreen(21, 10000);
			BattleKit.awaitTurn();
			BattleScreen b = BattleKit.b();
			assertEquals("山贼头目", b.enemies[0].name);
			assertTrue("a unique enemy: boss music", b.bossBattle);
			assertTrue(GameEngine.scriptedBattle);
			// -1 while no result has been written yet.
			assertEquals(-1, GameEngine.scriptRunner.registers[13]);
			BattleKit.command(0, 0);                        // no escape from a story battle
			// The refused flee keeps the battle in phase 1.
			assertEquals(1, BattleKit.b().phase);
			while (BattleKit.b().phase < 6)
				BattleKit.command(2, 0);
			assertEquals(6, BattleKit.b().phase);

			BattleKit.toMap();
			assertEquals(27, Session.map.mapId);
			// A win writes 1, which the map script reads.
			assertEquals(1, GameEngine.scriptRunner.registers[13]);
			assertEquals("mapinit2 went on with the result: the bandit is beaten", 2, GameEngine.scriptRunner.variables[1]);
			// leave() clears the scripted flag.
			assertFalse(GameEngine.scriptedBattle);
			assertEquals(24, Session.player.getTileX());
		}
	}
}
