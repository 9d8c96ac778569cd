/*
 * Fights group 3 with an attack, a skill and an item, checking the damage, the skill's gauge cost
 * and the item use after each, then keeps casting the skill until the battle is won. It then
 * checks the rewards: exp scaled by the multiplier, money added, HP and gauge written back, and
 * register 13 at 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleVictoryTest
{
	@Test
	public void attackSkillAndItemWinAndTheRewardsAreGiven() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			GameEngine.expMultiplier = 2;
			RoleData hero = Session.player.heroes[0];
			int money = Session.player.counters[0];
			int potions = Session.player.getItemAmount(0, 4);
			hero.setSkill(1, 0);                            // 破军剑, as an open meridian path gives it
			BattleKit.start(3);
			Combatant me = BattleKit.b().allies[0], wolf = BattleKit.b().enemies[0];
			assertEquals("野狼甲", wolf.name);

			BattleKit.command(1, 0);                        // attack
			// Expects plain attack damage of attackPower minus the wolf's defense.
			assertEquals(wolf.maxHp - (me.attackPower - wolf.defense), wolf.currentHp);
			assertTrue("the wolf bites back", me.currentHp < me.maxHp);
			int mp = me.gauge, hp = wolf.currentHp;
			BattleKit.command(2, 0);                        // 破军剑: 400% of the attack, 10 MP
			assertEquals(mp - 10, me.gauge);
			// Skill damage is four times attackPower, and HP cannot drop below zero.
			assertEquals(Math.max(hp - me.attackPower * 4, 0), wolf.currentHp);
			hp = me.currentHp;
			BattleKit.command(3, 0);                        // 小还丹: +100 HP, one used
			assertEquals(potions - 1, Session.player.getItemAmount(0, 4));
			while (BattleKit.b().phase < 6)
				BattleKit.command(2, 0);
			assertEquals(6, BattleKit.b().phase);
			// Recorded at victory to check that writeBack stores exactly these values.
			int leftHp = me.currentHp, leftMp = me.gauge;

			assertTrue("the post-battle offer is shown", BattleKit.toMap());
			// 15 exp x 2 (difficulty), 10 money x 1 (speed), HP/MP kept
			assertEquals(30, hero.exp);
			assertEquals(money + 10, Session.player.counters[0]);
			assertEquals(leftHp, hero.currentStats[RoleData.statIndexOf(4)]);
			assertEquals(leftMp, hero.currentStats[RoleData.statIndexOf(6)]);
			assertEquals(1, GameEngine.scriptRunner.registers[13]);
		}
	}
}
