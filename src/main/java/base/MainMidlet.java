/*
 * Entry point: the first startApp builds one GameEngine, makes its static canvas current and runs
 * the engine on a new thread. Later startApp calls and pauseApp only pass show and hide
 * notifications to that canvas.
 */
package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameEngine;

public class MainMidlet extends MIDlet{
	public MainMidlet() {
		instance=this;
	}
	public static MainMidlet instance;
	public static GameEngine engine;
	
	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		engine=null;
    }

    public void pauseApp() {
    	if(GameEngine.canvas!=null)
    		GameEngine.canvas.hideNotify();
    }

    public void startApp() throws MIDletStateChangeException {
    	// A non-null engine means the MIDlet is resuming after pauseApp rather than starting.
    	if(engine==null){
	    	engine=new GameEngine(this);
	    	Display.getDisplay(this).setCurrent(GameEngine.canvas);
	    	new Thread(engine).start();
    	}else
    		GameEngine.canvas.showNotify();
    }
}
