package unnamed;

/** Battle steps shared by the Battle*Test classes (runs inside the MIDlet's class loader). */
final class BattleKit
{
	static BattleScreen b()
	{
		return GameEngine.battleScreen;
	}

	/** Starts a battle against a group as StageMap.triggerEncounter does, and waits for the first command. */
	static void start(int group)
	{
		// Screen 32 starts the battle for this group. Screen 21 is the battle itself.
		GameEngine.battleGroupId = (short) group;
		GameEngine.setScreen(32);
		Harness.awaitScreen(21, 10000);
		awaitTurn();
	}

	/** Waits until a hero chooses a command (phase 1, no slide running) or the battle has ended. */
	static void awaitTurn()
	{
		Harness.await("a command or the end", new Harness.Condition() { public boolean holds() {
			BattleScreen b = b();
			// Input is accepted only in phase 1 with no slide running. A null screen means the
			// battle is already gone.
			return b == null || b.phase >= 6 || (b.phase == 1 && b.switchTimer == 0); } }, 30000);
		Harness.sleep(200);
	}

	/** Chooses command c (0 flee, 1 attack, 2 skill, 3 item), entry listIndex of its list, the first target. */
	static void command(int c, int listIndex)
	{
		// DOWN counts as "next", which moves the cursor forward with wrap-around.
		while (b().menuCursor != c)
			Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		if (c >= 2)
		{
			for (int i = 0; i < listIndex; i++)
				Harness.press(Harness.DOWN);
			Harness.press(Harness.FIRE);
		}
		// A target prompt is confirmed on its first target.
		if (b().phase == 3)
			Harness.press(Harness.FIRE);
		awaitTurn();
	}

	/** Closes the result panel, waits for the map, declines a post-battle offer (true if one was shown), waits for control. */
	static boolean toMap()
	{
		Harness.press(Harness.FIRE);
		Harness.await("the map, or an offer over it", new Harness.Condition() { public boolean holds() {
			// Waits for screen 10 with register 10 at 1, or for an offer that suspends the engine.
			return GameEngine.suspended || GameEngine.screenId == 10 && GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
		boolean offer = GameEngine.suspended;
		if (offer)
			Harness.press(Harness.RSK);
		Harness.await("control on the map", new Harness.Condition() { public boolean holds() {
			return GameEngine.screenId == 10 && !GameEngine.suspended && GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
		return offer;
	}

	/** New game, then out of map 26 (col < 6) into the dungeon, map 27, arriving at (20,26). */
	static void toDungeon()
	{
		Harness.newGame();
		Harness.walk(Harness.LEFT, new Harness.Condition() { public boolean holds() {
			return GameEngine.screenId == 10 && Session.map.mapId == 27 && GameEngine.scriptRunner.registers[10] == 1; } });
	}

	/**
	 * True from the moment a battle is requested until the battle screen closes.
	 */
	static Harness.Condition inBattle = new Harness.Condition() { public boolean holds() {
		return GameEngine.screenId == 21 || GameEngine.screenId == 32; } };
}
