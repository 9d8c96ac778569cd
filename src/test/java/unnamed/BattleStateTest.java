package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleStateTest
{
	@Test
	public void aSkillsStateIsStoredAppliedAndRevertedAfterItsTurns() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			// A second hero makes two commands per round.
			Session.player.setSelected((short) 2, 1);       // 罗成 joins, as op 0x32 in his script does
			BattleKit.start(3);
			Combatant luo = BattleKit.b().allies[1];
			BattleKit.command(3, 0);                        // 一叶: 小还丹 (the wolf must live)
			BattleKit.command(2, 2);                        // 罗成: 金刚护体, state 1 (defence +20) for 3 turns
			// The state applies as soon as the skill is used.
			assertEquals(20, luo.defenseBonus);
			BattleKit.command(3, 0);
			BattleKit.command(1, 0);
			// Still active one round later.
			assertEquals(20, luo.defenseBonus);
			BattleKit.command(3, 0);
			BattleKit.command(1, 0);                        // his third turn: the state ends
			assertEquals(0, luo.defenseBonus);
		}
	}
}
