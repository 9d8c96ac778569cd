package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map 26's NPCs: the elder's script (talk with head, message, story page, notice, bubble, choice) and 罗成 joining. */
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
			assertNull(Harness.field(GameEngine.gameScene, "popupSprite"));
			Harness.frameKey(Harness.FIRE);
			assertEquals("老人给了你一些指点。", Harness.awaitDialog());
			Harness.frameKey(Harness.FIRE);
			Harness.awaitScreen(14, 3000);
			Harness.sleep(4000);
			Harness.frameKey(Harness.FIRE);
			Harness.awaitScreen(15, 3000);
			assertEquals("三日后", ((String[]) Harness.field(GameEngine.gameScene, "textLines"))[0]);
			Harness.await("the bubble over the hero", new Harness.Condition() { public boolean holds() {
				return Session.battle.timer == 4 && GameEngine.screenId == 10; } }, 5000);
			assertEquals(275, GameEngine.canvas.actorCount);
			Harness.await("the choice", new Harness.Condition() { public boolean holds() {
				return Boolean.TRUE.equals(Harness.field(GameEngine.gameScene, "panelOpen")); } }, 5000);
			assertEquals(0, Session.battle.timer);
			Harness.frameKey(Harness.DOWN);
			Harness.frameKey(Harness.FIRE);   // 先不去
			assertEquals(2, GameEngine.messageLog.registers[9]);
			Harness.sleep(500);
			assertEquals(26, Session.map.mapId);

			// 罗成 (npc 34 at 11,3): step down, right to column 11, face up
			Harness.walk(Harness.DOWN, Harness.atTile(9, 5));
			Harness.walk(Harness.RIGHT, Harness.atTile(11, 5));
			Harness.walk(Harness.UP, new Harness.Condition() { public boolean holds() { return Harness.talkText() != null; } });
			assertEquals("罗成：师弟，此去凶险，我与你同行如何？", Harness.talkText());
			Harness.frameKey(Harness.FIRE);
			Harness.sleep(300);
			Harness.frameKey(Harness.FIRE);   // 同行
			assertEquals("罗成：走吧。", Harness.awaitTalk());
			assertTrue(Session.battle.heroes[1].dirty);
			Npc follower = null;
			for (int i = 0; i < Session.sprites.size(); i++)
			{
				Object o = Session.sprites.elementAt(i);
				assertTrue(!(o instanceof Npc) || ((Npc) o).npcId != 34);   // the NPC left the map
				if (o instanceof Npc && ((Npc) o).kind == 3)
					follower = (Npc) o;
			}
			assertEquals(1, follower.npcId);
			Harness.frameKey(Harness.FIRE);
			final int x = follower.posX;
			final Npc f = follower;
			Harness.walk(Harness.LEFT, Harness.atTile(8, Session.battle.getTileY()));
			assertTrue(f.posX < x);   // hero 2 follows
		}
	}
}
