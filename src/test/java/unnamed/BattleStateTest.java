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
			BattleKit.start(3);
			Combatant me = BattleKit.b().allies[0];
			BattleKit.command(2, 1);                        // 金刚护体: state 1 (defence +20) for 3 turns
			assertEquals(20, me.hitOffset);
			BattleKit.command(1, 0);
			assertEquals(20, me.hitOffset);
			BattleKit.command(1, 0);                        // third turn: the state ends
			assertEquals(0, me.hitOffset);
		}
	}
}
