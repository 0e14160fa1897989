/*
 * Loads the font from section 0 of resource "/t", starts the engine with a GameScreen, selects
 * screen 1 and shows the engine; the lifecycle callbacks hand resume, pause and quit to
 * GameEngine.
 */
package brirero.Abyss;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Creature;
import unnamed.GameEngine;
import unnamed.GameScreen;
import unnamed.GameUtil;

public final class AbyssMIDlet extends MIDlet
{
	public AbyssMIDlet() throws Exception
	{
		Image i=GameUtil.loadResourceImage("/t",0);

		// A 9 by 5 grid gives 45 glyphs, enough for drawText's highest index, 44.
		GameUtil.loadFont(i,9,5);
		
		GameEngine.start(this,new GameScreen(),Creature.class,30);
	
		GameScreen.setScreen(1);
		Display.getDisplay(this).setCurrent(GameEngine.instance);
	}

	public final void startApp() throws MIDletStateChangeException
	{
		GameEngine.instance.resume();
	}

	public final void pauseApp()
	{
		GameEngine.pause();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		GameEngine.instance.onQuit();
	}

}
