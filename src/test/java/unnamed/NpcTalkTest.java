package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Map 26's NPCs: the elder's script (talk with head, message, story page, notice, bubble, choice), a save and 读取 facing
 * him, and 罗成 joining: he leaves with the hero for map 27 and is not on map 26 again.
 */
public class NpcTalkTest
{
	@Test
	public void npcScriptsTalkAndHeroTwoJoins() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			Harness.walk(Harness.UP, new Harness.Condition() { public boolean holds() { return Harness.talkText() != null; } });
			assertEquals("秋一叶：老人家，这里是什么地方？", Harness.talkText());
			assertNotNull(Harness.field(GameEngine.gameScene, "popupSprite"));   // head 1 on the talk box
			Harness.frameKey(Harness.FIRE);
			assertTrue(Harness.awaitTalk().startsWith("老人：这里是昆仑山。"));
			// The elder's line shows no head.
			assertNull(Harness.field(GameEngine.gameScene, "popupSprite"));
			Harness.frameKey(Harness.FIRE);
			assertEquals("老人给了你一些指点。", Harness.awaitDialog());
			Harness.frameKey(Harness.FIRE);
			Harness.awaitStoryText();
			Harness.frameKey(Harness.FIRE);
			Harness.awaitScreen(15, 3000);
			assertEquals("三日后", ((String[]) Harness.field(GameEngine.gameScene, "textLines"))[0]);
			Harness.await("the bubble over the hero", new Harness.Condition() { public boolean holds() {
				return Session.player.state == 4 && GameEngine.screenId == 10; } }, 5000);
			// The bubble is shown while the hero is in state 4.
			assertEquals(275, GameEngine.canvas.bubbleIndex);
			Harness.await("the choice", new Harness.Condition() { public boolean holds() {
				return Boolean.TRUE.equals(Harness.field(GameEngine.gameScene, "panelOpen")); } }, 5000);
			// The hero is back in state 0 once the choice opens.
			assertEquals(0, Session.player.state);
			Harness.frameKey(Harness.DOWN);
			Harness.frameKey(Harness.FIRE);   // 先不去
			assertEquals(2, GameEngine.scriptRunner.registers[9]);
			Harness.sleep(500);
			// 先不去 leaves the hero on map 26: no map change within 500 ms.
			assertEquals(26, Session.map.mapId);

			// saved facing the elder, then 系统 → 读取: the map script runs to its end although he touches the hero
			final Npc keeper = npc(45);
			Harness.save();
			Harness.press(Harness.DOWN);               // 2 读取
			Harness.press(Harness.FIRE);
			assertEquals("确定读取进度？", Harness.awaitDialog());
			Harness.press(Harness.FIRE);
			Harness.await("the loaded map with control and its shop keepers", new Harness.Condition() { public boolean holds() {
				return GameEngine.screenId == 10 && npc(45) != null && npc(45) != keeper && npc(46) != null
					&& GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
			Harness.sleep(500);
			assertNull(Harness.talkText());            // his talk waits until the hero steps away and back

			// 罗成 (npc 34 at 11,3): step down, right to column 11, face up
			Harness.walk(Harness.DOWN, Harness.atTile(9, 5));
			Harness.walk(Harness.RIGHT, Harness.atTile(11, 5));
			Harness.walk(Harness.UP, new Harness.Condition() { public boolean holds() { return Harness.talkText() != null; } });
			assertEquals("罗成：师弟，此去凶险，我与你同行如何？", Harness.talkText());
			Harness.frameKey(Harness.FIRE);
			// The pause lets the choice open before FIRE picks 同行.
			Harness.sleep(300);
			Harness.frameKey(Harness.FIRE);   // 同行
			assertEquals("罗成：走吧。", Harness.awaitTalk());
			assertTrue(Session.player.heroes[1].inParty);
			Npc follower = null;
			for (int i = 0; i < Session.sprites.size(); i++)
			{
				Object o = Session.sprites.elementAt(i);
				assertTrue(!(o instanceof Npc) || ((Npc) o).npcId != 34);   // the NPC left the map
				// The follower is the NPC of kind 3; its npcId must be 1.
				if (o instanceof Npc && ((Npc) o).kind == 3)
					follower = (Npc) o;
			}
			assertEquals(1, follower.npcId);
			Harness.frameKey(Harness.FIRE);           // they leave together for map 27 (story 4), as the exit at col < 6 does
			Harness.await("map 27", new Harness.Condition() { public boolean holds() {
				return GameEngine.screenId == 10 && Session.map.mapId == 27 && GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
			assertEquals(4, Session.player.counters[1]);
			// The map change rebuilt the sprites, so the follower is looked up again on map 27.
			for (int i = 0; i < Session.sprites.size(); i++)
				if (Session.sprites.elementAt(i) instanceof Npc && ((Npc) Session.sprites.elementAt(i)).kind == 3)
					follower = (Npc) Session.sprites.elementAt(i);
			// Taken before walking: the follower must end up further left.
			final int x = follower.posX;
			final Npc f = follower;
			Harness.walk(Harness.LEFT, Harness.atTile(16, -1));
			assertTrue(f.posX < x);   // hero 2 follows

			// Walking up leaves map 27 and returns to map 26, which advances the story step to 5.
			Harness.walk(Harness.UP, new Harness.Condition() { public boolean holds() {   // back to map 26 (story 5)
				return GameEngine.screenId == 10 && Session.map.mapId == 26 && GameEngine.scriptRunner.registers[10] == 1; } });
			assertEquals(5, Session.player.counters[1]);
			assertNull(npc(34));                       // he joined: not back at (11,3)
		}

		/**
		 * The first NPC sprite with that npcId, or null if the map has none.
		 */
		static Npc npc(int id)
		{
			for (int i = 0; i < Session.sprites.size(); i++)
				if (Session.sprites.elementAt(i) instanceof Npc && ((Npc) Session.sprites.elementAt(i)).npcId == id)
					return (Npc) Session.sprites.elementAt(i);
			return null;
		}
	}
}
