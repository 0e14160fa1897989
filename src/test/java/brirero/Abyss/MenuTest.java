/*
 * Drives the game through its start, menus and option screens in the headless host, checking
 * screen states, menu texts and the two record stores it writes. Each test starts its own host,
 * and the @After method ends the MIDlet and its game loop. Host.restart starts the MIDlet again in
 * the same host, whose in-memory stores survive, so a value still set afterwards must have been
 * read back from the store. Records are read as one name and one int each, the layout that write
 * below produces.
 */
package brirero.Abyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 11 to 14, 17 and 18: the start, the menus and what they keep. */
public class MenuTest
{
	/**
	 * Host.stop does nothing once the loader is cleared, so a test that has already stopped the
	 * host is not stopped twice.
	 */
	@After
	public void stop() throws Exception
	{
		Host.stop();
	}

	@Test
	public void startShowsLogoThenTitleWithMusicThenMenu() throws Exception
	{
		Host.start();
		// Read straight after start, before any wait, so this is the first screen, with the
		// background image already loaded.
		assertEquals(1,Host.screen());
		assertNotNull(Host.get("GameEngine","backgroundImage"));
		Host.waitScreen(2,6);
		// Music is checked between the title screen and the menu, the span in which it must have
		// started.
		Host.waitFor(() -> Boolean.valueOf(null != Host.get("GameUtil","currentMusic")),2);
		Host.waitScreen(3,6);
		assertEquals("NEW GAME",Host.text(0));
	}

	@Test
	public void menuSelectionWrapsBothWays() throws Exception
	{
		Host.start();
		Host.toMenu();
		// Six menu texts: UP from index 0 wraps to the last one, EXIT, and DOWN from there wraps
		// back to 0 before stepping on to HIGH SCORES.
		assertEquals(6,((char[][])Host.get("GameEngine","texts")).length);
		Host.press(Canvas.UP);
		assertEquals("EXIT",Host.text(Host.num("GameEngine","selection")));
		Host.press(Canvas.DOWN);
		assertEquals(0,Host.num("GameEngine","selection"));
		Host.press(Canvas.DOWN);
		assertEquals("HIGH SCORES",Host.text(Host.num("GameEngine","selection")));
	}

	@Test
	public void fireModeIsKeptForTheNextStart() throws Exception
	{
		Host.start();
		Host.toMenu();
		// The fire-mode screen opens on TOGGLE, and one step down then FIRE turns auto-fire off.
		assertEquals("TOGGLE",Host.nextOption("FIRE MODE",16));
		assertEquals(Boolean.FALSE,Host.get("Hero","autoFire"));
		Host.restart();
		// Still off after a restart in the same host, which only holds if the value came back from
		// the Settings store; the record shows firing=0.
		assertEquals(Boolean.FALSE,Host.get("Hero","autoFire"));
		assertEquals("firing=0 hud=0 sound=1",Host.record("Settings"));
	}

	@Test
	public void soundLevelIsKeptForTheNextStart() throws Exception
	{
		Host.start();
		Host.toMenu();
		// The sound screen opens on LOW, and one step down sets the volume to 2.
		assertEquals("LOW",Host.nextOption("SOUND",18));
		assertEquals(2,Host.num("GameUtil","volume"));
		Host.restart();
		assertEquals(2,Host.num("GameUtil","volume"));
	}

	@Test
	public void creditsStepOnWithFireBackToTheMenu() throws Exception
	{
		Host.start();
		Host.toMenu();
		Host.choose("CREDITS");
		Host.waitScreen(11,2);
		assertEquals("ABYSS",Host.text(1));
		// Each FIRE steps through credit screens 12 to 14, and one more returns to the menu.
		for (int screen=12;screen <= 14;screen++)
		{
			Host.press(Canvas.FIRE);
			Host.waitScreen(screen,2);
		}
		assertEquals("RILEY",Host.text(0));
		Host.press(Canvas.FIRE);
		Host.waitScreen(3,2);
	}

	@Test
	public void highScoreTableShowsTheStoredScoresBestFirst() throws Exception
	{
		Host.start();
		Host.toMenu();
		Host.choose("HIGH SCORES");
		Host.waitScreen(15,2);
		// The table's rows start at text 2, best first, so five scores fill rows 2 to 6.
		assertEquals("SEA - 10000",Host.text(2));
		assertEquals("ALX - 1000",Host.text(6));
		Host.press(Canvas.FIRE);
		Host.waitScreen(3,2);
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception
	{
		Host.start();
		Host.toMenu();
		// The stores written at start are deleted, so whatever exists after EXIT was written by
		// the exit path itself.
		RecordStore.deleteRecordStore("Settings");
		RecordStore.deleteRecordStore("HIGH SCORES");
		MIDlet midlet=MIDletBridge.getCurrentMIDlet();
		// UP from the first item wraps to EXIT.
		Host.press(Canvas.UP);
		Host.press(Canvas.FIRE);
		// The host drops the MIDlet's context once the MIDlet is destroyed.
		Host.waitFor(() -> Boolean.valueOf(null == MIDletBridge.getMIDletContext(midlet)),5);
		assertEquals("firing=1 hud=0 sound=1",Host.record("Settings"));
		// Records are stored lowest score first, the reverse of the table's order.
		assertEquals("ALX=1000 KLP=2000 RLY=5000 JRD=7500 SEA=10000",Host.record("HIGH SCORES"));
	}

	@Test
	public void storesAreWrittenWithDefaultsThenReadAtStart() throws Exception
	{
		Host.start();
		assertEquals("firing=1 hud=0 sound=1",Host.record("Settings"));
		assertEquals("ALX=1000 KLP=2000 RLY=5000 JRD=7500 SEA=10000",Host.record("HIGH SCORES"));
		Host.stop();
		// Written while the MIDlet is stopped, so the next start must read these values rather
		// than the defaults.
		write("HIGH SCORES",new String[] { "AAA","BBB","CCC","DDD","EEE" },new int[] { 10,20,30,40,50 });
		write("Settings",new String[] { "firing","hud","sound" },new int[] { 0,0,0 });
		Host.restart();
		// The arrays follow record order: the last record, EEE, is at index 4 and the first value,
		// 10, at index 0.
		assertEquals("EEE",((String[])Host.get("GameScreen","scoreNames"))[4]);
		assertEquals(10,((int[])Host.get("GameScreen","scoreValues"))[0]);
		assertFalse(((Boolean)Host.get("Hero","autoFire")).booleanValue());
		assertEquals(0,Host.num("GameUtil","volume"));
	}

	/**
	 * Deleting first means each record's id starts again at 1, which Host.record relies on;
	 * deleteRecordStore throws if the store is missing, so the game must already have created it.
	 */
	private static void write(String store,String[] names,int[] values) throws Exception
	{
		RecordStore.deleteRecordStore(store);
		RecordStore rs=RecordStore.openRecordStore(store,true);
		for (int i=0;i < names.length;i++)
		{
			java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out=new java.io.DataOutputStream(bo);
			out.writeUTF(names[i]);
			out.writeInt(values[i]);
			rs.addRecord(bo.toByteArray(),0,bo.size());
		}
		rs.closeRecordStore();
	}
}
