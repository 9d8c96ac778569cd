package unnamed;

import java.io.File;
import java.net.URL;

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
	public interface Condition { boolean holds(); }

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	/** Starts the MIDlet (once per test JVM) and runs the steps in its class loader. */
	static void run(Class steps) throws Exception
	{
		Headless.main(new String[] {"--resizableDevice", "320", "240", "base.MainMidlet"});
		MIDlet midlet = null;
		for (int i = 0; i < 300 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
			sleep(50);
		MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
		loader.addURL(new File("target/test-classes").toURI().toURL());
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
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}
}
