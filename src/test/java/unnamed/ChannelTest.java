package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChannelTest
{
	@Test
	public void meridiansOpenAPointAndTeachThePathsSkill() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			ExploreScene p = Session.player;
			assertEquals(0, p.heroes[0].skillSlots[0]);  // 一叶 learns his skills through the meridians only
			// With the story counter at 7, the menu entry for the meridians is available.
			p.counters[1] = 7;                      // story step 7 (a script's H事件 assignment): 经脉 is open
			Harness.frameKey(Harness.LSK);
			Harness.awaitScreen(27, 3000);
			for (int i = 0; i < 4; i++)
				Harness.frameKey(Harness.DOWN);
			// Four steps down from 0 reach entry 4.
			assertEquals(4, GameEngine.gameScene.cursor);
			Harness.frameKey(Harness.FIRE);
			Harness.awaitScreen(34, 3000);
			// One point is left for the next opening.
			assertEquals(1, p.getRemainingPoints());  // level 1: 10 points, 9 spent on point 0 (open)
			Harness.frameKey(Harness.UP);               // point 4 above the start, cost 1
			Harness.frameKey(Harness.FIRE);
			// Opening a point costs a point and marks it as 1.
			assertEquals(1, p.channelOpen[4]);
			assertEquals(0, p.getRemainingPoints());
			// Completing a path adds its skill to the first free slot.
			assertEquals(1, p.heroes[0].skillSlots[0]); // path 0-4 complete: skill 1 (破军剑), and no other
			assertEquals(0, p.heroes[0].skillSlots[1]);
			// The failed opening below leaves the point closed and shows a message.
			Harness.frameKey(Harness.LEFT);             // point 5, needs 1 point more than left
			Harness.frameKey(Harness.FIRE);
			assertEquals("修炼值不足", Harness.awaitDialog());
			assertEquals(0, p.channelOpen[5]);
			Harness.frameKey(Harness.FIRE);
			// Key code 35 is '#', which moves the target skill to the next one.
			Harness.frameKey(35);                       // #: next target skill
			assertEquals(1, GameEngine.gameScene.selectedSkill);
			Harness.frameKey(Harness.RSK);
			Harness.awaitScreen(10, 3000);
			// Leaving the meridians after story step 6 suspends the map under an offer, declined
			// with RSK.
			assertTrue(GameEngine.suspended);           // story > 6: the SMS offer 1 (洗髓经) comes up over the map
			Harness.frameKey(Harness.RSK);
			Harness.await("the offer declined", new Harness.Condition() { public boolean holds() { return !GameEngine.suspended; } }, 3000);

			// 状态: his skill list is the meridian targets; fire on one he lacks opens the meridians on that skill
			Harness.frameKey(Harness.LSK);
			Harness.awaitScreen(27, 3000);
			// The menu kept its cursor from the first visit.
			while (GameEngine.gameScene.cursor != 1)    // the menu keeps its cursor (经脉)
				Harness.frameKey(Harness.UP);
			Harness.frameKey(Harness.FIRE);
			Harness.awaitScreen(13, 3000);
			Harness.frameKey(Harness.DOWN);
			Harness.frameKey(Harness.DOWN);             // the third, 烈焰斩, not learnt yet
			// Reads private fields of the scene to check which skill was picked.
			assertEquals("烈焰斩", GameData.findSkillName(((short[]) Harness.field(GameEngine.gameScene, "skillIds"))[2]));
			Harness.frameKey(Harness.FIRE);
			Harness.awaitScreen(34, 3000);
			assertEquals(2, GameEngine.gameScene.selectedSkill);
			assertEquals("烈焰斩", Harness.field(Harness.field(GameEngine.gameScene, "skillScreen"), "str_skillname"));

			p.heroes[0].setSkill(2, 0);
			p.heroes[0].setSkill(3, 0);                 // 破军剑, 回春术, 烈焰斩
			// Removing slot 1 shifts the later skills up and leaves a 0 at the end.
			p.heroes[0].setSkill(1, 1);                 // script op 0x42 takes one away: the others move up
			assertEquals(2, p.heroes[0].skillSlots[0]);
			assertEquals(3, p.heroes[0].skillSlots[1]);
			assertEquals(0, p.heroes[0].skillSlots[2]);
		}
	}
}
