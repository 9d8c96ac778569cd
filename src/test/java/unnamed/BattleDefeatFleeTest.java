/*
 * Tries to flee from group 3 until the battle ends and expects a successful flee: register 13 is 2
 * and no exp or money is gained. Then, with the hero at 1 HP, an attack lets the enemy's reply end
 * the battle in phase 7, and fire leads to screen 3 with register 13 at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleDefeatFleeTest
{
	@Test
	public void fleeEndsARandomBattleWithoutRewardsAndDefeatEndsTheGame() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			RoleData hero = Session.player.heroes[0];
			int money = Session.player.counters[0];
			BattleKit.start(3);
			while (BattleKit.b().phase < 6)               // 50%: a failed try lets the wolf bite
			{
				BattleKit.command(0, 0);
				Harness.sleep(1500);
			}
			assertEquals("fled", 8, BattleKit.b().phase);
			BattleKit.toMap();
			assertEquals(2, GameEngine.scriptRunner.registers[13]);
			assertEquals(0, hero.exp);
			assertEquals(money, Session.player.counters[0]);

			hero.currentStats[RoleData.statIndexOf(4)] = 1;   // one bite is enough
			BattleKit.start(3);
			// Waits for the turn, so the enemy's reply has already happened when phase is read.
			BattleKit.command(1, 0);
			assertEquals(7, BattleKit.b().phase);
			Harness.press(Harness.FIRE);                   // screen 31 clears the world, back to the title
			Harness.awaitScreen(3, 10000);
			assertEquals(0, GameEngine.scriptRunner.registers[13]);
		}
	}
}
