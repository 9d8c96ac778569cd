package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 继续 with no save starts a new game. Then it saves with the system menu, goes 返回标题 (asked twice) and takes 继续
 * on the title: the same path a new start of the MIDlet takes (LoadTask mode 1 reads the stores hero, map and task),
 * so it does not depend on other tests' saves or on test order.
 */
public class SaveContinueTest
{
	@Test
	public void continueOnTheTitleResumesTheSavedGame() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.toMenu();
			// Without the "hero" store, 继续 finds no save. The delete fails harmlessly when the
			// store does not exist.
			try { javax.microedition.rms.RecordStore.deleteRecordStore("hero"); } catch (Exception e) { }
			Harness.press(Harness.DOWN);               // 1 继续 with no save: a new game
			Harness.press(Harness.FIRE);
			Harness.await("a new game", new Harness.Condition() { public boolean holds() {
				return GameEngine.screenId == 10 && GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
			assertEquals(5000, Session.player.counters[0]);
			final int x = Session.player.getTileX(), y = Session.player.getTileY();
			Session.player.counters[0] = 777;
			// Added to the new game's 20 of goods 8, so 25 are expected after loading.
			Session.player.addItemAmount(0, 8, 5);
			Session.player.heroes[0].exp = 42;
			Harness.save();
			Session.player.counters[0] = 1;            // after the save: lost
			Session.player.heroes[0].exp = 0;
			// save leaves the system menu on 1 保存; two UPs wrap to 6.
			Harness.press(Harness.UP);
			Harness.press(Harness.UP);                 // 6 返回标题
			Harness.press(Harness.FIRE);
			// 返回标题 asks twice; FIRE answers yes both times.
			assertEquals("该操作会失去尚未保存的进度", Harness.awaitDialog());
			Harness.press(Harness.FIRE);
			assertEquals("是否返回？", Harness.awaitDialog());
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(3, 3000);
			Harness.press(Harness.DOWN);               // 1 继续
			Harness.press(Harness.FIRE);
			Harness.await("the continued game", new Harness.Condition() { public boolean holds() {
				return GameEngine.screenId == 10 && GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
			assertEquals(26, Session.map.mapId);
			assertEquals(x, Session.player.getTileX());
			assertEquals(y, Session.player.getTileY());
			assertEquals(777, Session.player.counters[0]);
			assertEquals(25, Session.player.getItemAmount(0, 8));
			assertEquals(42, Session.player.heroes[0].exp);

			// a save whose map record is gone: 继续 falls back to a new game, loaded once
			try { javax.microedition.rms.RecordStore.deleteRecordStore("map"); } catch (Exception e) { throw new RuntimeException(e); }
			Session.player.counters[0] = 1;
			Harness.mainMenu(7);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(35, 2000);
			Harness.press(Harness.UP);                 // 6 返回标题
			Harness.press(Harness.FIRE);
			Harness.awaitDialog();
			Harness.press(Harness.FIRE);
			Harness.awaitDialog();
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(3, 3000);
			Harness.press(Harness.DOWN);               // 1 继续
			Harness.press(Harness.FIRE);
			Harness.await("the fallback game", new Harness.Condition() { public boolean holds() {
				// 5000 is the new game's money: 继续 started fresh rather than loading part of the
				// save.
				return GameEngine.screenId == 10 && Session.player.counters[0] == 5000 && GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
			int heroes = 0;
			// Exactly one player entry in the sprites shows the fallback loaded the game once.
			for (int i = 0; i < Session.sprites.size(); i++)
				if (Session.sprites.elementAt(i) == Session.player)
					heroes++;
			assertEquals(1, heroes);
		}
	}
}
