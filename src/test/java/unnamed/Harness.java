package unnamed;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts base.MainMidlet in MicroEmulator's headless host, in this JVM, and runs a test's steps
 * inside the MIDlet's own class loader, so that they see the running game's GameEngine.
 * Steps are Runnable classes (no lambdas: the host rewrites every class it loads).
 */
public final class Harness
{
	/**
	 * Polled by await every 50 ms until it holds or the time runs out.
	 */
	public interface Condition { boolean holds(); }

	/**
	 * Key codes handed to canvas.keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	/** Starts the MIDlet (once per test JVM) and runs the steps in its class loader. */
	static void run(Class steps) throws Exception
	{
		// Runs the host at a 320×240 device size.
		Headless.main(new String[] {"--resizableDevice", "320", "240", "base.MainMidlet"});
		MIDlet midlet = null;
		// Polls up to 300 × 50 ms = 15 s for the MIDlet. If none appears, midlet stays null and
		// the next line throws.
		for (int i = 0; i < 300 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
			sleep(50);
		MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
		// Puts the test classes on the MIDlet's loader so that Steps is loaded there. Loaded by
		// the test's own loader, it would see a separate GameEngine class with separate statics.
		loader.addURL(Harness.class.getProtectionDomain().getCodeSource().getLocation());
		((Runnable) loader.loadClass(steps.getName()).newInstance()).run();
	}

	/** Waits for the sound prompt, answers "no" (RSK), and waits for the title animation (screen 2). */
	static void toTitle()
	{
		awaitScreen(1, 15000);
		press(RSK);
		awaitScreen(2, 5000);
	}

	/** Goes behind the title's memory check to the title menu (screen 3). */
	static void toMenu()
	{
		toTitle();
		GameEngine.setScreen(3);
		awaitScreen(3, 5000);
	}

	/** Title menu → 新游戏 (entry 0): waits for map 26 on screen 10 with player control (registers[10] == 1). */
	static void newGame()
	{
		toMenu();
		press(FIRE);
		await("new game on map 26 with control", new Condition() { public boolean holds() {
			return GameEngine.screenId == 10 && Session.map != null && Session.map.mapId == 26
				&& GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
	}

	/** On the map: LSK opens the in-game main menu (screen 27), DOWN moves its cursor to entry n. */
	static void mainMenu(int n)
	{
		press(LSK);
		awaitScreen(27, 3000);
		for (int i = 0; i < n; i++)
			press(DOWN);
	}

	/** Reads a field of a game object by name (private ones too). */
	static Object field(Object target, String name)
	{
		try
		{
			java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}

	/** Waits for Session's dialog box (showDialog) and returns its text; answers it later with FIRE/LEFT. */
	static String awaitDialog()
	{
		await("a dialog", new Condition() { public boolean holds() {
			return Boolean.TRUE.equals(field(GameEngine.gameScene, "dialogShown")); } }, 3000);
		sleep(400);  // the box opens in 6 frames before it takes keys
		StringBuffer s = new StringBuffer();
		String[] lines = (String[]) field(GameEngine.gameScene, "dialogLines");
		for (int i = 0; i < lines.length; i++)
			s.append(lines[i]);
		return s.toString();
	}

	/** Holds a key over exactly one frame start, so wasPressed and wasHeld see it in one frame only (menus act on wasHeld). */
	static void frameKey(int keyCode)
	{
		// The key goes down, then the wait lasts until frameCount changes, so at least one frame
		// starts with the key held.
		final long f = GameEngine.frameCount;
		GameEngine.canvas.keyPressed(keyCode);
		while (GameEngine.frameCount == f)
			sleep(2);
		sleep(10);
		GameEngine.canvas.keyReleased(keyCode);
		// After the release, waits until frameCount exceeds f + 2 so the release is seen before
		// the next key.
		await("two frames", new Condition() { public boolean holds() { return GameEngine.frameCount > f + 2; } }, 2000);
	}

	/** Holds a key until the condition holds (e.g. the hero reached a tile), then releases it. */
	static void walk(int keyCode, Condition until)
	{
		GameEngine.canvas.keyPressed(keyCode);
		// finally releases the key even when the wait times out, so it does not stay held into
		// later steps.
		try { await("walking from " + Session.player.posX + "," + Session.player.posY, until, 30000); }
		finally { GameEngine.canvas.keyReleased(keyCode); }
		sleep(100);
	}

	/** The hero stands on tile (col,row); a negative col or row matches any. */
	static Condition atTile(final int col, final int row)
	{
		return new Condition() { public boolean holds() {
			return (col < 0 || Session.player.getTileX() == col) && (row < 0 || Session.player.getTileY() == row); } };
	}

	/** The text of Session's talk box (showTalk), pages joined, or null when none is shown. */
	static String talkText()
	{
		String[] lines = (String[]) field(GameEngine.gameScene, "popupLines");
		// popupLines can be set while the box is closed, so popupOpen decides whether a talk box
		// is shown.
		if (lines == null || !Boolean.TRUE.equals(field(GameEngine.gameScene, "popupOpen")))
			return null;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			s.append(lines[i]);
		return s.toString();
	}

	/**
	 * Waits up to 5 s for a talk box and returns its text.
	 */
	static String awaitTalk()
	{
		await("a talk box", new Condition() { public boolean holds() { return talkText() != null; } }, 5000);
		return talkText();
	}

	/** New game, then the elder's script (npc33, map 26) to its last choice: option 0 goes to map 7 (story 6). */
	static void elderScript(int option)
	{
		// Walking up stops as soon as the elder's talk box opens.
		walk(UP, new Condition() { public boolean holds() { return talkText() != null; } });
		frameKey(FIRE);   // 秋一叶's line -> the elder's line
		frameKey(FIRE);   // -> message box
		awaitDialog();
		frameKey(FIRE);
		awaitStoryText();
		frameKey(FIRE);
		awaitScreen(15, 3000);   // timed notice, then the bubble and the choice
		await("the choice", new Condition() { public boolean holds() {
			return Boolean.TRUE.equals(field(GameEngine.gameScene, "panelOpen")); } }, 6000);
		// Option n is reached with n DOWNs from the first option.
		for (int i = 0; i < option; i++)
			frameKey(DOWN);
		frameKey(FIRE);
	}

	/** Waits for the story page (screen 14) to show all its text: it takes a key only then. */
	static void awaitStoryText()
	{
		awaitScreen(14, 3000);
		await("the story text", new Condition() { public boolean holds() {
			return ((Integer) field(GameEngine.gameScene, "textOffset")).intValue()
				>= ((Integer) field(GameEngine.gameScene, "textScrollMax")).intValue(); } }, 8000);
	}

	/** On the map: LSK → 系统 (entry 7) → 保存; waits for 保存成功 to close, leaving the system menu (screen 35) on 保存. */
	static void save()
	{
		mainMenu(7);
		press(FIRE);
		awaitScreen(35, 2000);
		press(DOWN);
		press(FIRE);
		// The save box must already be open here; the two presses before it take 600 ms.
		org.junit.Assert.assertEquals(true, field(GameEngine.gameScene, "saveOpen"));
		await("保存成功 to close", new Condition() { public boolean holds() {
			return Boolean.FALSE.equals(field(GameEngine.gameScene, "saveOpen")); } }, 3000);
	}

	/** elderScript(0), then map 7 with control, the first-entry SMS offer (kind 7) refused. */
	static void toMine()
	{
		elderScript(0);
		await("map 7", new Condition() { public boolean holds() {
			return GameEngine.screenId == 10 && Session.map.mapId == 7 && GameEngine.scriptRunner.registers[10] == 1; } }, 20000);
		await("the first-entry offer", new Condition() { public boolean holds() { return GameEngine.suspended; } }, 5000);
		frameKey(RSK);
		await("back on the map", new Condition() { public boolean holds() { return !GameEngine.suspended; } }, 3000);
		sleep(300);
	}

	/**
	 * Not tied to frames: the key stays down 150 ms, over however many frames run in that time,
	 * then 150 ms up.
	 */
	static void press(int keyCode)
	{
		GameEngine.canvas.keyPressed(keyCode);
		sleep(150);
		GameEngine.canvas.keyReleased(keyCode);
		sleep(150);
	}

	static void hold(int keyCode, long ms)
	{
		GameEngine.canvas.keyPressed(keyCode);
		sleep(ms);
		GameEngine.canvas.keyReleased(keyCode);
		sleep(150);
	}

	static void awaitScreen(final int id, long ms)
	{
		await("screen " + id, new Condition() { public boolean holds() { return GameEngine.screenId == id; } }, ms);
	}

	static void await(String what, Condition c, long ms)
	{
		// The condition is tested before the first sleep, so one that already holds returns at
		// once.
		long end = System.currentTimeMillis() + ms;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameEngine.screenId + ")");
			sleep(50);
		}
	}

	static void sleep(long ms)
	{
		// Turns an interrupt into an unchecked exception, because Runnable.run and Condition.holds
		// cannot throw checked ones.
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}
}
