package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuItemsTest
{
	@Test
	public void itemsScreenUsesGoodsAndEquipsOrRefusesWithTheReason() throws Exception
	{
		Harness.run(Steps.class);
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			RoleData hero = Session.player.heroes[0];
			// Stat slots are looked up through statIndexOf rather than used as fixed indices.
			int hp = RoleData.statIndexOf(4), attack = RoleData.statIndexOf(0);
			hero.currentStats[hp] = 1;                     // hurt, as after a battle
			int atk = hero.currentStats[attack];
			Session.player.addItemAmount(1, 7, 1);     // 皮甲: not for 一叶's class
			Session.player.addItemAmount(1, 6, 1);     // 青钢剑: +25 attack, 一叶's 铁剑 gives +5
			Harness.mainMenu(2);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(16, 2000);             // list: 皮甲, 青钢剑, goods 4, 8, 10
			confirm();
			assertEquals("一叶不能使用该装备", Harness.awaitDialog());
			Harness.press(Harness.FIRE);
			Harness.press(Harness.DOWN);               // 否: back to the list
			Harness.press(Harness.FIRE);
			Harness.press(Harness.DOWN);
			confirm();
			assertEquals("一叶更换装备", Harness.awaitDialog());
			Harness.press(Harness.FIRE);
			assertEquals(6, hero.equipIds[0]);
			// 青钢剑's +25 replaces the 铁剑's +5, so attack rises by 20.
			assertEquals(atk + 20, hero.currentStats[attack]);
			assertEquals(1, Session.player.getItemAmount(1, 1)); // the old sword went to the stash
			assertEquals(0, Session.player.getItemAmount(1, 6));
			Harness.press(Harness.DOWN);               // 皮甲, 铁剑, [小还丹] ...
			confirm();
			assertEquals("使用了小还丹", Harness.awaitDialog());
			Harness.press(Harness.FIRE);
			// From 1 hp, 小还丹 restores 100, capped at the hero's maximum.
			assertEquals(Math.min(101, hero.statCaps[hp]), hero.currentStats[hp]);
			// The new game's 20, less the one just used.
			assertEquals(19, Session.player.getItemAmount(0, 4));
			Harness.press(Harness.DOWN);
			Harness.press(Harness.FIRE);
			Harness.press(Harness.RSK);
			Harness.awaitScreen(27, 2000);
			// Both lists are emptied so the items screen opens with nothing in it.
			Session.player.inventory.removeAllElements();  // everything used or sold
			Session.player.stash.removeAllElements();
			while (GameEngine.gameScene.cursor != 2)   // the yes/no box moved the shared cursor
				Harness.press(Harness.DOWN);
			Harness.press(Harness.FIRE);
			Harness.awaitScreen(16, 2000);
			Harness.press(Harness.FIRE);               // an empty list: nothing to open
			// shopState stays 0: FIRE on an empty list opens no detail.
			assertEquals(new Integer(0), Harness.field(GameEngine.gameScene, "shopState"));
			Harness.press(Harness.RSK);
			Harness.awaitScreen(27, 2000);
		}

		/** FIRE on the list opens the detail, FIRE asks, FIRE answers yes. */
		static void confirm()
		{
			Harness.press(Harness.FIRE);
			Harness.press(Harness.FIRE);
			Harness.press(Harness.FIRE);
		}
	}
}
