package brirero.Abyss;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet in MicroEmulator's headless host, drives it with key events and reaches the
 * game's static state through the MIDlet's class loader, where the host has loaded it.
 */
final class Host
{
	/**
	 * Null while no MIDlet is attached; stop relies on this, so a second stop does nothing.
	 */
	static ClassLoader loader;

	/** Starts the host with the given arguments; its record stores are kept in memory. */
	static void start(String... args) throws Exception
	{
		final ArrayList params=new ArrayList(Arrays.asList(args));
		params.add("brirero.Abyss.AbyssMIDlet");
		// A new host makes its own device only when no earlier one is left.
		Field device=DeviceFactory.class.getDeclaredField("device");
		device.setAccessible(true);
		device.set(null,null);
		// The MIDlet class name goes after the caller's arguments.
		Headless.main((String[])params.toArray(new String[0]));
		attach();
	}

	/** Starts the MIDlet again in the same host, which keeps its record stores. */
	static void restart() throws Exception
	{
		stop();
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
	}

	private static void attach() throws Exception
	{
		// The game's classes as the host loaded them are not the ones on the test's class path, so
		// all game state is reached through this loader.
		loader=MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor(new Callable() { public Object call() throws Exception {
			DisplayAccess display=MIDletBridge.getMIDletAccess().getDisplayAccess();
			// Ready once the engine is the display's current screen.
			return Boolean.valueOf(null != display && null != engine() && display.getCurrent() == engine());
		}},10);
	}

	/** Ends the MIDlet as the host does, and the game loop that it leaves running. */
	static void stop() throws Exception
	{
		if (null != loader)
		{
			MIDletBridge.notifyDestroyed();
			// Setting the static stopped flag is what ends the game loop.
			Field f=type("GameEngine").getDeclaredField("stopped");
			f.setAccessible(true);
			f.set(null,Boolean.TRUE);
			loader=null;
		}
	}

	static Class type(String name) throws Exception
	{
		// Names resolve only within package unnamed.
		return loader.loadClass("unnamed."+name);
	}

	static Object get(String cls,String name) throws Exception
	{
		return type(cls).getField(name).get(null);
	}

	static int num(String cls,String name) throws Exception
	{
		return ((Number)get(cls,name)).intValue();
	}

	static void set(String cls,String name,Object value) throws Exception
	{
		type(cls).getField(name).set(null,value);
	}

	/** A public field of one of the game's objects. */
	static Object field(Object o,String name) throws Exception
	{
		return o.getClass().getField(name).get(o);
	}

	static int num(Object o,String name) throws Exception
	{
		return ((Number)field(o,name)).intValue();
	}

	/** Calls a public method of the game whose name and argument count match; null target for static. */
	static Object call(Object target,String cls,String name,Object... args) throws Exception
	{
		// The first method whose name and argument count match is invoked; overloads with the same
		// count are not told apart.
		for (Method m : type(cls).getMethods())
		{
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				return m.invoke(target,args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object engine() throws Exception
	{
		return get("GameEngine","instance");
	}

	static Object hero() throws Exception
	{
		return get("GameEngine","focusActor");
	}

	static String text(int row) throws Exception
	{
		synchronized (engine())
		{
			// The row is copied into a String under the lock, between frames.
			return new String(((char[][])get("GameEngine","texts"))[row]);
		}
	}

	/** The world's view: x of its left edge, which grows one pixel a frame while the world scrolls. */
	static int viewX() throws Exception
	{
		// The test classes use this as a frame clock.
		return num(field(get("GameEngine","world"),"currentPos"),"px");
	}

	/** The items of one of the engine's NodeLists. */
	static List items(String list) throws Exception
	{
		ArrayList result=new ArrayList();
		synchronized (engine())
		{
			for (Object n=field(get("GameEngine",list),"head");null != n;n=field(n,"next"))
			{
				result.add(field(n,"item"));
			}
		}
		return result;
	}

	/** The creatures of a type that are updated and drawn. */
	static List creatures(int type) throws Exception
	{
		ArrayList result=new ArrayList();
		for (Object o : items("updateList"))
		{
			if (type("Creature").isInstance(o) && num(o,"type") == type && Boolean.TRUE.equals(field(o,"active")))
			{
				result.add(o);
			}
		}
		return result;
	}

	/**
	 * Presses and releases a key through the host's display. The engine's lock is held while the
	 * host delivers the press, so that the frame that reads it is not the one that clears it.
	 */
	static void key(int keyCode) throws Exception
	{
		hold(keyCode);
		release(keyCode);
	}

	static void hold(int keyCode) throws Exception
	{
		synchronized (engine())
		{
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
			// The press is delivered under the engine's lock; the game then gets 150 ms of frames
			// after the lock is released.
			Thread.sleep(50);
		}
		Thread.sleep(150);
	}

	static void release(int keyCode) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(100);
	}

	/** The host's key code for a game action such as Canvas.FIRE. */
	static int action(int gameAction) throws Exception
	{
		return ((Canvas)engine()).getKeyCode(gameAction);
	}

	static void press(int gameAction) throws Exception
	{
		key(action(gameAction));
	}

	/** The screen, read between frames so that the screen's texts are set with it. */
	static int screen() throws Exception
	{
		synchronized (engine())
		{
			return num("GameScreen","screenState");
		}
	}

	static void waitScreen(final int screen,int seconds) throws Exception
	{
		waitFor(new Callable() { public Object call() throws Exception {
			return Boolean.valueOf(screen() == screen);
		}},seconds);
	}

	/** From the start to the main menu, skipping the title splash with FIRE. */
	static void toMenu() throws Exception
	{
		waitScreen(2,10);
		press(Canvas.FIRE);
		waitScreen(3,5);
	}

	/** Moves the menu's selection to the item and opens it. */
	static void choose(String item) throws Exception
	{
		// At most eight DOWN presses; if the item never shows, FIRE opens whatever is selected.
		for (int i=0;i < 8 && !text(num("GameEngine","selection")).equals(item);i++)
		{
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
	}

	/**
	 * Opens an option screen from the menu, moves its selection down one and takes it, back to
	 * the menu.
	 * @return The choice that was selected on opening.
	 */
	static String nextOption(String item,int screen) throws Exception
	{
		choose(item);
		waitScreen(screen,2);
		String was=text(num("GameEngine","selection"));
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitScreen(3,2);
		return was;
	}

	/** From the start to play: NEW GAME, the story skipped, the level loaded. */
	static void newGame() throws Exception
	{
		toMenu();
		choose("NEW GAME");
		waitScreen(4,5);
		press(Canvas.FIRE);
		waitScreen(6,20);
	}

	/** Reads the int values of a record store that the game wrote: one (name, value) per record. */
	static String record(String store) throws Exception
	{
		RecordStore rs=RecordStore.openRecordStore(store,false);
		StringBuffer s=new StringBuffer();
		// Record IDs are read as 1..getNumRecords, which holds only for a store with no deleted
		// records.
		for (int i=1;i <= rs.getNumRecords();i++)
		{
			java.io.DataInputStream in=new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(i)));
			// Each record is writeUTF then writeInt, as MenuTest.write writes it.
			s.append(i > 1?" ":"").append(in.readUTF()).append('=').append(in.readInt());
		}
		rs.closeRecordStore();
		return s.toString();
	}

	static void waitFor(Callable condition,int seconds) throws Exception
	{
		// Long arithmetic keeps a large timeout from overflowing.
		long end=System.currentTimeMillis()+seconds*1000L;
		while (!Boolean.TRUE.equals(condition.call()))
		{
			if (System.currentTimeMillis() > end)
			{
				// AssertionError makes a timeout count as a test failure.
				throw new AssertionError("timed out after "+seconds+" s");
			}
			Thread.sleep(20);
		}
	}
}
