/*
 * Plays level 1 in the headless host from NEW GAME on, pressing keys and reading the engine's
 * static state between frames. It checks scrolling, steering and firing, pickups, the bomb, losing
 * a life, game over with name entry, pausing, a second new game, the level's end, and the HUD at
 * several screen sizes. Many checks sample the view's x, which grows by one each frame while the
 * world scrolls, to tell whether play is running or paused. Each test starts its own host and the
 * @After method stops it; the screen-size test starts and stops a host for every size itself.
 */
package brirero.Abyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 4 and 6 to 10, 15, 16 and 19: a game of level 1, from NEW GAME on. */
public class PlayTest
{
	@After
	public void stop() throws Exception
	{
		Host.stop();
	}

	private static int heroX() throws Exception
	{
		return Host.num(Host.field(Host.hero(),"position"),"px");
	}

	private static int heroY() throws Exception
	{
		return Host.num(Host.field(Host.hero(),"position"),"py");
	}

	private static void toggleAutoFire() throws Exception
	{
		Host.press(Canvas.FIRE);
		// With auto-fire on, FIRE flips fireToggle; the check confirms it is now off.
		assertEquals(Boolean.FALSE,Host.get("Hero","fireToggle"));
	}

	@Test
	public void newGameTellsTheStoryLoadsTheLevelAndPlays() throws Exception
	{
		Host.start();
		Host.toMenu();
		Host.choose("NEW GAME");
		Host.waitScreen(4,2);
		assertEquals("THE EVIL",Host.text(1));
		Host.press(Canvas.FIRE);
		Host.waitScreen(6,20);
		assertEquals(100,Host.num("GameScreen","progress"));
		assertTrue(Boolean.TRUE.equals(Host.field(Host.hero(),"active")));
		assertEquals(40*16,Host.num(Host.get("GameEngine","screenRect"),"px"));
		// The farthest body's backdrop is filled with the level's sea colour.
		for (Object body : Host.items("bodies"))
		{
			// The first drawable of each body is tested; the first repeating layer found ends the
			// test, and reaching the end of the loop means there was none.
			Object layer=Host.field(Host.field(Host.field(body,"drawables"),"head"),"item");
			if (Host.type("RepeatingLayer").isInstance(layer))
			{
				int[] pixel=new int[1];
				((javax.microedition.lcdui.Image[][])Host.field(layer,"tiles"))[0][0].getRGB(pixel,0,1,0,0,1,1);
				// The mask drops the alpha byte so only the colour is compared.
				assertEquals(0x66BBCC,pixel[0] & 0xFFFFFF);
				return;
			}
		}
		throw new AssertionError("no backdrop");
	}

	@Test
	public void worldScrollsHeroSteersAndFires() throws Exception
	{
		Host.start();
		Host.newGame();
		final int x0=Host.viewX();
		// Waits for scrolling, hero shots (type 5) and an enemy (type 11), so play is fully under
		// way before steering.
		Host.waitFor(() -> Boolean.valueOf(Host.viewX() > x0+10),3);
		Host.waitFor(() -> Boolean.valueOf(!Host.creatures(5).isEmpty()),3);
		Host.waitFor(() -> Boolean.valueOf(!Host.creatures(11).isEmpty()),8);

		// RIGHT held: the hero moves ahead of the scroll up to the view's right edge.
		final int ahead=heroX()-Host.viewX();
		Host.hold(Host.action(Canvas.RIGHT));
		Thread.sleep(3000);
		// The hero stops where its position plus half its width meets the 176-pixel right edge; a
		// width of 16, for example, would stop it at 168.
		final int edge=176-Host.num(Host.field(Host.hero(),"size"),"px")/2;
		assertEquals(edge,heroX()-Host.viewX());
		Host.release(Host.action(Canvas.RIGHT));
		// Checked after the hold, to show the hero really moved forward and did not start at the
		// edge.
		assertTrue(edge > ahead);
		// DOWN held: down to the field's bottom, the sprite easing to its last frame.
		Host.hold(Host.action(Canvas.DOWN));
		Thread.sleep(1500);
		assertEquals(128-8,heroY());
		// The sprite reaches frame 4 while moving down and stays there.
		assertEquals(4,Host.num(Host.hero(),"frame"));
		Host.release(Host.action(Canvas.DOWN));

		// FIRE toggles auto-fire off: the shots in flight leave the view and no more follow.
		toggleAutoFire();
		// The shots already in flight leave the view first; the next half second shows no new ones
		// are fired.
		Host.waitFor(() -> Boolean.valueOf(Host.creatures(5).isEmpty()),3);
		Thread.sleep(500);
		assertTrue(Host.creatures(5).isEmpty());
	}

	@Test
	public void manualFireModeShootsOncePerFire() throws Exception
	{
		Host.start();
		Host.toMenu();
		assertEquals("TOGGLE",Host.nextOption("FIRE MODE",16));
		Host.choose("NEW GAME");
		Host.waitScreen(4,2);
		Host.press(Canvas.FIRE);
		Host.waitScreen(6,20);
		Thread.sleep(1000);
		// In manual mode no shot appears in a whole second of play.
		assertTrue(Host.creatures(5).isEmpty());
		Host.press(Canvas.FIRE);
		// One press and release gives exactly one shot, and still one 300 ms later, so a single
		// FIRE does not repeat.
		assertEquals(1,Host.creatures(5).size());
		Thread.sleep(300);
		assertEquals(1,Host.creatures(5).size());
	}

	@Test
	public void shotsKillAnEnemyForItsScore() throws Exception
	{
		Host.start();
		Host.newGame();
		assertEquals(0,Host.num("Hero","score"));
		Host.waitFor(() -> Boolean.valueOf(Host.num("Hero","score") > 0),15);
		// The first enemy killed pays 100.
		assertEquals(100,Host.num("Hero","score"));
	}

	@Test
	public void pickupsRaisePowerLifeAndTheTwoCounters() throws Exception
	{
		Host.start();
		Host.newGame();
		final Object hero=Host.hero();
		// The level's pickups arrive in the order these waits follow, each raising one counter by
		// one.
		assertEquals("power 0 life 1 bombs 1 lives 2",counters(hero));
		Host.waitFor(() -> Boolean.valueOf(Host.num("Hero","power") == 1),10);
		assertEquals("power 1 life 2 bombs 1 lives 2",counters(hero));
		// At full life and power a type-2 event spawns nothing, and its actor stays free.
		synchronized (Host.engine())
		{
			final int free=Host.items("actors").size();
			CreatureTest.spawn(2,100,56);
			assertEquals(free,Host.items("actors").size());
		}
		Host.waitFor(() -> Boolean.valueOf(Host.num("Hero","bombs") == 2),5);
		assertEquals("power 1 life 2 bombs 2 lives 2",counters(hero));
		Host.waitFor(() -> Boolean.valueOf(Host.num("Hero","lives") == 3),5);
		assertEquals("power 1 life 2 bombs 2 lives 3",counters(hero));
		Host.waitFor(() -> Boolean.valueOf(Host.num("Hero","power") == 2),5);
		assertEquals("power 2 life 2 bombs 2 lives 3",counters(hero));
	}

	private static String counters(Object hero) throws Exception
	{
		return "power "+Host.num("Hero","power")+" life "+Host.num(hero,"life")+" bombs "+Host.num("Hero","bombs")+" lives "+Host.num("Hero","lives");
	}

	@Test
	public void bombBlastsTheEnemiesOnScreenThenPlayGoesOn() throws Exception
	{
		Host.start();
		Host.newGame();
		// Auto-fire is turned off so the score below can only come from the bomb.
		toggleAutoFire();
		Host.waitFor(() -> Boolean.valueOf(!Host.creatures(11).isEmpty()),8);
		final Object overlay=Host.get("GameScreen","overlay");
		Host.press(Canvas.GAME_A);
		// GAME_A starts transition 2 at once, shows the overlay, uses the only bomb and pays for
		// the enemy it blasts.
		assertEquals(2,Host.num("GameScreen","transitionState"));
		assertEquals(Boolean.TRUE,Host.field(overlay,"visible"));
		assertEquals(0,Host.num("Hero","bombs"));
		assertEquals(100,Host.num("Hero","score"));
		Host.waitFor(() -> Boolean.valueOf(Host.num("GameScreen","transitionState") == 0),5);
		assertEquals(Boolean.FALSE,Host.field(overlay,"visible"));
		final int x0=Host.viewX();
		Host.waitFor(() -> Boolean.valueOf(Host.viewX() > x0+5),2);
		// With no bomb left, GAME_B does nothing.
		Host.press(Canvas.GAME_B);
		// With bombs at 0, GAME_B starts no transition.
		assertEquals(0,Host.num("GameScreen","transitionState"));
	}

	@Test
	public void losingALifeRespawnsTheHeroAfterTheFade() throws Exception
	{
		Host.start();
		Host.newGame();
		// UP held: the hero hits the ceiling's collision tiles, once per cooldown.
		Host.hold(Host.action(Canvas.UP));
		Host.waitFor(() -> Boolean.valueOf(Host.num(Host.hero(),"life") == 0),6);
		Host.waitFor(() -> Boolean.valueOf(Host.num("Hero","lives") == 1),6);
		Host.release(Host.action(Canvas.UP));
		// The ship is active during the fade, and is cleared once the transition returns to 0.
		assertTrue(Boolean.TRUE.equals(Host.field(Host.get("Hero","ship"),"active")));
		Host.waitFor(() -> Boolean.valueOf(Host.num("GameScreen","transitionState") == 1),3);
		Host.waitFor(() -> Boolean.valueOf(Host.num("GameScreen","transitionState") == 0),3);
		assertNull(Host.get("Hero","ship"));
		assertEquals(1,Host.num(Host.hero(),"life"));
		// The hero comes back 24 pixels into the view at y 56, with one life.
		assertEquals(24,heroX()-Host.viewX());
		assertEquals(56,heroY());
		final int x0=Host.viewX();
		Host.waitFor(() -> Boolean.valueOf(Host.viewX() > x0+5),2);
		assertEquals(6,Host.screen());
	}

	@Test
	public void gameOverWithAHighScoreLeadsToNameEntryAndTheTable() throws Exception
	{
		Host.start();
		Host.newGame();
		// Stands for kills worth more than the table's lowest score.
		Host.set("Hero","score",Integer.valueOf(1500));
		Host.hold(Host.action(Canvas.UP));
		Host.waitScreen(7,25);
		Host.release(Host.action(Canvas.UP));
		assertEquals("GAME OVER",Host.text(0));
		// LEFT leaves the game-over screen for name entry, which starts at A with the other
		// letters shown as dots.
		Host.press(Canvas.LEFT);
		Host.waitScreen(8,2);
		assertEquals("A..",Host.text(4));
		Host.press(Canvas.UP);
		Host.press(Canvas.FIRE);
		// UP turns A into B, and FIRE keeps it and starts the next letter at A.
		assertEquals("BA.",Host.text(4));
		Host.press(Canvas.LEFT);
		// LEFT goes back one letter and clears the one it leaves.
		assertEquals("B..",Host.text(4));
		Host.press(Canvas.FIRE);
		Host.press(Canvas.FIRE);
		Host.press(Canvas.DOWN);
		// Two FIREs keep A and start the third letter at A, and DOWN from A wraps to Z.
		assertEquals("BAZ",Host.text(4));
		Host.press(Canvas.FIRE);
		Host.waitScreen(15,2);
		assertEquals("BAZ - 1500",Host.text(6));
		// The new score takes the lowest entry's place, first in the store's lowest-first order.
		assertEquals("BAZ=1500 KLP=2000 RLY=5000 JRD=7500 SEA=10000",Host.record("HIGH SCORES"));
		Host.press(Canvas.FIRE);
		Host.waitScreen(3,2);
		assertEquals("NEW GAME",Host.text(0));
	}

	@Test
	public void aKeyWithNoGameActionOrAHiddenDisplayPausesAndContinueResumes() throws Exception
	{
		Host.start();
		Host.newGame();
		Thread.sleep(500);
		// KEY_STAR maps to no game action, so it pauses play into the menu, whose first item
		// becomes CONTINUE.
		Host.key(Canvas.KEY_STAR);
		Host.waitScreen(3,2);
		assertEquals("CONTINUE",Host.text(0));
		final int x0=Host.viewX();
		Thread.sleep(500);
		// The view has not moved in half a second, so play is stopped while paused.
		assertEquals(x0,Host.viewX());
		Host.press(Canvas.FIRE);
		Host.waitScreen(6,2);
		Host.waitFor(() -> Boolean.valueOf(Host.viewX() > x0),2);
		// Only a few frames after resuming, the view is just past where it stopped, so play went
		// on from the pause rather than catching up.
		assertTrue(Host.viewX() < x0+10);

		final Display display=Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another displayable hides the game's canvas, which pauses play in the same way.
		display.setCurrent(new Form("away"));
		Host.waitScreen(3,2);
		display.setCurrent((javax.microedition.lcdui.Displayable)Host.engine());
		// Gives the host time to show the canvas again before the key is sent.
		Thread.sleep(300);
		Host.press(Canvas.FIRE);
		Host.waitScreen(6,2);
		final int x1=Host.viewX();
		Host.waitFor(() -> Boolean.valueOf(Host.viewX() > x1),2);
	}

	@Test
	public void aNewGameFromThePauseMenuReleasesTheLevelBefore() throws Exception
	{
		Host.start();
		Host.newGame();
		final Object layer=Host.field(Host.field(Host.field(Host.get("GameEngine","world"),"drawables"),"head"),"item");
		// A reference to the running level's tile sprites, kept to check after the next game has
		// loaded.
		final Object tiles=Host.field(layer,"tileSprites");
		Host.key(Canvas.KEY_STAR);
		Host.waitScreen(3,2);
		Host.choose("NEW GAME");
		Host.waitScreen(4,2);
		Host.press(Canvas.FIRE);
		Host.waitScreen(6,20);
		// The old level's frames are cleared, so the new game released the level it replaced.
		assertNull(Host.field(tiles,"frames"));
	}

	@Test
	public void levelEndShowsCompletionThanksAndCreditsThenTheMenu() throws Exception
	{
		// A 176 by 140 device is too short for the thanks text, so the scrolling below can be
		// checked.
		Host.start("--resizableDevice","176","140");
		Host.newGame();
		Host.waitScreen(9,40);
		assertEquals("WELL DONE",Host.text(0));
		Host.waitScreen(10,20);
		assertEquals("THANK YOU",Host.text(2));
		// Twelve lines do not fit 140 pixels, so the text scrolls up.
		final int y0=Host.num(Host.get("GameEngine","camera"),"py");
		Host.waitFor(() -> Boolean.valueOf(Host.num(Host.get("GameEngine","camera"),"py") < y0),2);
		for (int screen=11;screen <= 14;screen++)
		{
			Host.press(Canvas.FIRE);
			Host.waitScreen(screen,2);
		}
		Host.press(Canvas.FIRE);
		Host.waitScreen(3,2);
	}

	@Test
	public void eachScreenSizeGetsItsHudLayoutAndPlays() throws Exception
	{
		// Each row is a width, a height and the layout mode the game must choose for them; 120 by
		// 120 gets mode 0.
		final int[][] sizes={ { 176,220,1 },{ 176,180,2 },{ 128,160,3 },{ 128,150,4 },{ 120,120,0 } };
		for (int i=0;i < sizes.length;i++)
		{
			Host.start("--resizableDevice",""+sizes[i][0],""+sizes[i][1]);
			Host.newGame();
			assertEquals(sizes[i][2],Host.num("GameScreen","layoutMode"));
			final int x0=Host.viewX();
			Host.waitFor(() -> Boolean.valueOf(Host.viewX() > x0+15),3);
			// The life meter, the HUD's last part, is drawn and grows toward the hero's life.
			assertTrue(Host.num("GameScreen","meterWidth") > 10);
			// Each host is stopped before the next start, which then builds a new device of the
			// next size.
			Host.stop();
		}
	}
}
