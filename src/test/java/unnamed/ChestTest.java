/*
 * Tests two chests on the mine map. Without a key, fire at chest 42 opens a key offer of kind 12;
 * with ShopData.paid false the answer is 购买失败, the chest stays in state 0 and no item 75 is added.
 * With paid set, buying gives 5 of item 75, and opening chest 42 uses one and adds six different
 * goods. Chest 41 then uses kind 11, leaves 4 of item 74, and adds two stash entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Chests on map 7: without a key fire opens the SMS offer for keys (unpaid: nothing); with a key they open and give goods (42) or equipment (41). */
public class ChestTest
{
	@Test
	public void chestsOpenWithKeysElseOfferKeys() throws Exception
	{
		Harness.run(Steps.class);
	}

	/**
	 * Finds the Npc sprite with the given npcId, or returns null if no sprite matches.
	 */
	static Npc chest(int id)
	{
		for (int i = 0; i < Session.sprites.size(); i++)
			if (Session.sprites.elementAt(i) instanceof Npc && ((Npc) Session.sprites.elementAt(i)).npcId == id)
				return (Npc) Session.sprites.elementAt(i);
		return null;
	}

	/**
	 * Sums the goods amounts for ids 3 to 31, so the total rises by one for each single goods
	 * gained.
	 */
	static int goods()
	{
		int n = 0;
		for (short id = 3; id <= 31; id++)
			n += Session.player.getItemAmount(0, id);
		return n;
	}

	/** FIRE at a closed chest without its key: the offer's pages, LSK through them, the stand-in's answer. */
	static String buyKeys(int kind)
	{
		// Presses LSK through the offer until it closes or screen 39 shows, waits for a 购买失败 or
		// 购买成功 dialog, dismisses it and returns its text.
		Harness.frameKey(Harness.FIRE);
		Harness.await("the key offer", new Harness.Condition() { public boolean holds() { return GameEngine.suspended; } }, 3000);
		assertEquals(kind, Harness.field(GameEngine.purchaseMenu, "kind"));
		while (GameEngine.suspended && GameEngine.screenId != 39)
			Harness.frameKey(Harness.LSK);
		Harness.await("the answer", new Harness.Condition() { public boolean holds() {
			String t = Harness.awaitDialog();
			return t.equals("购买失败") || t.equals("购买成功"); } }, 8000);
		String t = Harness.awaitDialog();
		Harness.frameKey(Harness.FIRE);
		return t;
	}

	public static class Steps implements Runnable
	{
		public void run()
		{
			Harness.newGame();
			Harness.toMine();
			Harness.walk(Harness.LEFT, Harness.atTile(8, 10));
			Harness.hold(Harness.UP, 600);   // stops below chest 42 (8,7)
			Harness.await("the chest hint", new Harness.Condition() { public boolean holds() { return GameEngine.gameScene.treasureHint; } }, 2000);
			assertEquals("购买失败", buyKeys(12));
			assertFalse(GameEngine.key75OfferPending);
			assertEquals(0, chest(42).state);
			assertEquals(0, Session.player.getItemAmount(0, 75));

			// With paid set, the same offer succeeds, so the second purchase grants the keys.
			ShopData.paid = true;
			buyKeys(12);
			assertEquals(5, Session.player.getItemAmount(0, 75));
			int goods = goods();
			Harness.frameKey(Harness.FIRE);
			assertTrue(Harness.awaitTalk().endsWith("各一个。"));
			assertEquals(2, chest(42).state);   // open
			assertEquals(4, Session.player.getItemAmount(0, 75));
			assertEquals(goods + 6, goods());   // six different goods of 3..31, one each
			Harness.frameKey(Harness.FIRE);

			Harness.walk(Harness.DOWN, Harness.atTile(-1, 9));
			Harness.walk(Harness.RIGHT, Harness.atTile(12, -1));
			Harness.hold(Harness.UP, 400);   // below chest 41 (12,7)
			buyKeys(11);
			int equips = Session.player.stash.size();
			Harness.frameKey(Harness.FIRE);
			assertTrue(Harness.awaitTalk().endsWith("各一件。"));
			assertEquals(2, chest(41).state);
			assertEquals(4, Session.player.getItemAmount(0, 74));
			assertEquals(equips + 2, Session.player.stash.size());
		}
	}
}
