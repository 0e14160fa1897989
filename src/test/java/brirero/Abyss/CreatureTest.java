package brirero.Abyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Creature;
import unnamed.GameEngine;
import unnamed.GameUtil;
import unnamed.Hero;

/** Job 5: the creatures' damage rules and movement scripts. */
public class CreatureTest
{
	/**
	 * Value damageFrom gives for a hit that kills outright.
	 */
	private static final int KILL=Integer.MAX_VALUE;

	/**
	 * Builds a creature with only type, group and frame set.
	 */
	private static Creature creature(int type,int group,int frame)
	{
		Creature c=new Creature();
		c.type=type;
		c.group=group;
		c.frame=frame;
		return c;
	}

	@Test
	public void damageRulesDecideWhatEachHitDeals()
	{
		GameUtil.initPlayers(8);
		Hero hero=new Hero();
		GameEngine.focusActor=hero;
		Creature enemy=creature(11,2,0);
		Creature heroShot=creature(5,0,1);
		Creature poweredShot=creature(5,0,2);
		Creature enemyShot=creature(6,2,0);
		Creature pickup=creature(3,1,1);

		// Hero shots deal 2, or 3 from power frame 2 on, and die on what they hit.
		assertEquals(2,enemy.damageFrom(heroShot));
		assertEquals(3,enemy.damageFrom(poweredShot));
		assertEquals(KILL,heroShot.damageFrom(enemy));
		// The two kinds of shot pass through each other.
		assertEquals(0,enemyShot.damageFrom(heroShot));
		assertEquals(0,heroShot.damageFrom(enemyShot));
		// Tiles kill enemy shots and hero shots, not enemies.
		assertEquals(KILL,enemyShot.damageFrom(null));
		assertEquals(KILL,heroShot.damageFrom(null));
		assertEquals(0,enemy.damageFrom(null));
		// Contact with the hero kills an enemy; the hero takes one while its cooldown is over.
		assertEquals(KILL,enemy.damageFrom(hero));
		// Hero.cooldown is static, so it is set before each hero check rather than left from
		// earlier code.
		Hero.cooldown=0;
		assertEquals(1,hero.damageFrom(enemy));
		Hero.cooldown=5;
		assertEquals(0,hero.damageFrom(enemy));
		assertEquals(0,hero.damageFrom(null));
		// Pickups neither hurt nor are hurt.
		assertEquals(0,pickup.damageFrom(hero));
		assertEquals(0,heroShot.damageFrom(pickup));

		// A kill by the rules turns the enemy into its explosion and pays its score.
		enemy.life=2;
		enemy.points=100;
		Hero.score=0;
		enemy.reduceLife(enemy.damageFrom(heroShot));
		assertEquals(8,enemy.type);
		assertEquals(100,Hero.score);
	}

	/** Spawns a creature as the level's map events do, at a point of the view. */
	static Object spawn(int type,int dx,int y) throws Exception
	{
		// The engine's lock keeps frames out, so the spawned creature is still the head of
		// waitingList when read.
		synchronized (Host.engine())
		{
			// Vector2 is loaded through the MIDlet's class loader so the game accepts the
			// argument.
			Object v=Host.type("Vector2").getConstructor(int.class,int.class).newInstance(Host.viewX()+dx,y);
			// The engine is the call's target, so it has to be a GameScreen.
			Host.call(Host.engine(),"GameScreen","onEvent",type,v);
			return Host.field(Host.field(Host.get("GameEngine","waitingList"),"head"),"item");
		}
	}

	@Test
	public void levelCreaturesMoveByTheirScripts() throws Exception
	{
		Host.start();
		try
		{
			Host.newGame();
			Host.press(Canvas.FIRE);
			// FIRE turns auto-fire off; waiting for the type-5 shots to clear keeps them from
			// hitting the creatures spawned below.
			Host.waitFor(() -> Boolean.valueOf(Host.creatures(5).isEmpty()),3);
			// The seed makes the two type-21 spawns take one script each.
			((java.util.Random)Host.get("GameEngine","random")).setSeed(16);
			Map<String,Object> c=new HashMap<String,Object>();
			c.put("roll",spawn(21,170,56));
			c.put("shake",spawn(21,100,72));
			c.put("fall",spawn(24,120,40));
			c.put("charge",spawn(26,170,88));
			c.put("spin",spawn(30,100,104));
			c.put("crouch",spawn(25,140,56));
			c.put("lunge",spawn(35,170,100));
			assertSame(Host.get("Creature","rollAnim"),Host.field(c.get("roll"),"script"));
			assertSame(Host.get("Creature","shakeAltAnim"),Host.field(c.get("shake"),"script"));

			// One sample of every creature per frame, keyed by the view's x, which moves one a frame.
			Map<String,Map<Integer,int[]>> seen=new HashMap<String,Map<Integer,int[]>>();
			for (String k : c.keySet())
			{
				seen.put(k,new HashMap<Integer,int[]>());
			}
			// Sampling every 5 ms catches every frame; samples within one frame share a key and
			// overwrite each other.
			long end=System.currentTimeMillis()+2500;
			while (System.currentTimeMillis() < end)
			{
				synchronized (Host.engine())
				{
					for (String k : c.keySet())
					{
						Object p=Host.field(c.get(k),"position");
						seen.get(k).put(Integer.valueOf(Host.viewX()),new int[] { Host.num(p,"px"),Host.num(p,"py") });
					}
				}
				Thread.sleep(5);
			}
			assertEquals("[-10, 0]",move(seen.get("roll"),10));
			assertEquals("[0, 0]",move(seen.get("shake"),4));
			assertEquals("[0, 2]",range(seen.get("shake")));
			assertEquals("[0, 10]",move(seen.get("fall"),10));
			assertEquals("[-30, 0]",move(seen.get("charge"),10));
			assertEquals("[0, 0]",move(seen.get("spin"),32));
			assertEquals("[8, 8]",range(seen.get("spin")));
			assertEquals("[0, 0]",move(seen.get("crouch"),33));
			assertEquals("[0, 6]",range(seen.get("crouch")));
			assertEquals("[-30, 0]",move(seen.get("lunge"),30));
			// The crouching creature fires enemy shots to the left.
			assertFalse(Host.creatures(6).isEmpty());
		}
		finally
		{
			Host.stop();
		}
	}

	/**
	 * How far a creature moved in the given number of frames, the same over every such span seen
	 * after the spawning frame.
	 */
	private static String move(Map<Integer,int[]> track,int frames)
	{
		List<String> moves=new ArrayList<String>();
		// The spawning frame is skipped, since movement may not start there.
		Integer first=java.util.Collections.min(track.keySet());
		for (Integer at : track.keySet())
		{
			if (at.equals(first))
			{
				continue;
			}
			// Spans that end on an unseen frame are skipped; differing moves come back as a list,
			// which fails the expected single pair.
			int[] later=track.get(Integer.valueOf(at.intValue()+frames));
			if (null != later)
			{
				String m="["+(later[0]-track.get(at)[0])+", "+(later[1]-track.get(at)[1])+"]";
				if (!moves.contains(m))
				{
					moves.add(m);
				}
			}
		}
		// The track must cover more frames than the span measured.
		assertTrue("too few frames seen",track.size() > frames);
		return moves.size() == 1?moves.get(0):moves.toString();
	}

	private static String range(Map<Integer,int[]> track)
	{
		int minX=Integer.MAX_VALUE,maxX=Integer.MIN_VALUE,minY=Integer.MAX_VALUE,maxY=Integer.MIN_VALUE;
		for (int[] p : track.values())
		{
			minX=Math.min(minX,p[0]);
			maxX=Math.max(maxX,p[0]);
			minY=Math.min(minY,p[1]);
			maxY=Math.max(maxY,p[1]);
		}
		// Width and height of the box the creature covered, e.g. [0, 2] for a two pixel vertical
		// sway.
		return "["+(maxX-minX)+", "+(maxY-minY)+"]";
	}
}
