/*
 * Hero is the player actor: each update steers it with the held keys inside the visible world
 * area, then fires missiles, spends bombs and counts down its timers. Lives, score, power, bombs
 * and ship are static, so they are shared by every Hero instance. When reduceLife takes life below
 * zero, a pooled Creature is stored in ship. While ship is set, steering stops and fire only
 * updates ship. Once ship turns inactive, the hero respawns near the view's left edge, is pushed
 * out of colliding tiles, and a fade starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Hero extends GameObject {
		public static int frames;
		public static int bombs = 1;
		public static int power;
		public static int powerTimer = 200;
		public static boolean autoFire = true;
		public static boolean fireToggle = true;
		public static int cooldown = 40;
		public static int lives = 2;
		public static int score;
		public static int invulnTimer;
		public static int shotTimer;
		public static Creature ship;
		public static int kills;
		public static int collisionRadius;
		
	public Hero() {
	 // Group 0 is tested against group 2 actors and against the tiles of each CollisionMap
	 // listener in updateActors.
	 GameEngine.setGroup(this, 0);
	}
	
	/**
	 * Reset the hero for the next life.
	 * @param reset If true, reset the state of the hero to the game's initial state.
	 */
	public final void reset(final boolean reset) {
		 ship = null;
			active = true;
		 frame = 2;
			frames = 0;
	 cooldown = 40;

	 // Only a full reset restores the starting bombs, score, power, lives and life; a respawn
	 // keeps them.
	 if (reset) {
				bombs = 1;
			 score  = 0;
	   power = 0;
	   powerTimer = 200;
	   lives = 2;
	   life = 1;
		 }
	}
	
	/**
	 * Update the hero depending on its current state and process input.
	 */
	@Override
	public final void update() {
		steer();
		fire();
	}

	private final void steer() {
	 if (null != ship) return;
	 
	 final Vector2 cameraP = GameEngine.world.currentPos;
		final Vector2 screenP = GameEngine.world.offset;
		final int keysHeld = GameEngine.keysHeld;
		if (0 != (keysHeld & GameCanvas.DOWN_PRESSED)) {
		 // Moving down tilts frame toward frameCount() - 1, moving up tilts it toward 0, and at
		 // rest it eases back to 2.
		 if (frame < Counter.frameCount() - 1) frame++;
		 position.py += offset.py;
			// The clamp keeps the hero's centre half a height inside the bottom edge at
			// currentPos.py + offset.py.
			int bottom = cameraP.py + screenP.py - 
			size.py / 2;
		 if (position.py > bottom) 
   position.py = bottom;		
		} else if (0 != (keysHeld & GameCanvas.UP_PRESSED)) {
		 if (frame > 0) frame--;
			position.py -= offset.py;
			final int top = cameraP.py + size.py / 2;
			if (position.py < top) position.py = top;
		} else {
		 if (frame < 2) frame++;
		 else if (frame > 2) frame--;
		}
  
		if (0 != (keysHeld & GameCanvas.RIGHT_PRESSED)) {
		 position.px += offset.px;
			int right = cameraP.px + screenP.px - 
			            size.px / 2;
			if (position.px > right)
				position.px = right;		
		} else if (0 != (keysHeld & GameCanvas.LEFT_PRESSED)) {
		 position.px -= offset.px;
			int left = cameraP.px + size.px / 2;
			if (position.px < left)
				position.px = left;
		}
	}

	public void fire() {
	 GameObject missile;
	 int n;
	 if (null != ship) {
	  ship.update();
	  
	  if (!ship.active) {
	   if (lives > 0)
	    reset(false);
	   power = 0;
	   bombs = 1;
	   life = 1;
	   // The respawn x is one hero width right of the view's left edge; the y ignores the camera's
	   // y.
	   position.set(GameEngine.world.currentPos.px + size.px, GameEngine.world.offset.py / 2 - size.py / 2);
	   n = 0;
	   ListNode node = GameEngine.world.listeners.head;
	   final Vector2 v = Vector2.tempCenter;
	   // Push the respawn position out of any colliding tiles.
	   while (null != node) {
	    // Each pass moves 7 units, up for kind 2 and down for kind 3, until tileAt reports 0 for
	    // this map.
	    do {
	     v.px = position.px;
	     v.py = position.py;
	     n = ((CollisionMap) node.item).tileAt(v);
	     if (n == 2) {
	      position.py -= 7;
	     } else if (n == 3) {
	      position.py += 7;
	     }
	    } while (n != 0);
	    node = node.next;
	   }
	   
			 	if (lives <= 0)
			 	 active = false;
	
			 	GameScreen.beginFade(1);
			 }
			} else {
			final int keysHeld = GameEngine.keysHeld;
			final int keysPressed = GameEngine.keysPressed;
			if (invulnTimer > 0) invulnTimer--;
			if (shotTimer > 0) shotTimer--;
		 
		 n = 0;
		 frames++;
		 // Frames must exceed shotDelay, so at power 0 a shot fires at most every 6th update, and
		 // every 5th with power.
		 int shotDelay = power > 0? 4: 5;
		 if (autoFire) {
		  // With autoFire on, FIRE toggles continuous fire instead of shooting once.
		  if (0 != (GameEngine.keysPressed & GameCanvas.FIRE_PRESSED)) {
		   fireToggle = !fireToggle;
		  }
		  if (fireToggle && frames > shotDelay)
		   n = 1;
		 } else if (frames > shotDelay && 0 != (GameEngine.keysPressed & GameCanvas.FIRE_PRESSED)) {
		  n = 1;
		 }
		 
		 if (n != 0) {
		  frames = 0;
		  // Missiles move at twice the hero's horizontal step.
		  n = (offset.px << 1);
		  if (power == 3) {
		   missile = Creature.spawn(Creature.frameSetA[0], group, 5, 
		   								         Creature.moveRightStep,
		   								         position.px + size.px / 2,
		   								         position.py, n, 0);
		   if (missile != null) {
		    // The two side missiles are spawned only if the centre one was, offset by two thirds
		    // of its height.
		    int sideOffset = (missile.size.py << 1) / 3;
		    missile.frame = 2;
		    missile.life = 2;
		    Creature.spawn(Creature.frameSetA[0], group, 5, 
      								        Creature.moveRightStep,
      								        position.px,
      								        position.py + sideOffset, n, 0);
		    Creature.spawn(Creature.frameSetA[0], group, 5, 
		   								        Creature.moveRightStep,
		   								        position.px,
		   								        position.py - sideOffset, n, 0);
		   }
		  } else {
		   missile = Creature.spawn(Creature.frameSetA[0], group, 5, 
	    										          Creature.moveRightStep,
	    										          position.px + size.px / 2,
	    										          position.py + size.py / 8, n, 0);
	    if (null != missile) {
	     missile.frame = power;
	     if (power > 1) 
	      missile.life = 2;
	    }
		  }
		 }
		 
			
		// powerTimer runs down only at power 3; at 0 power drops to 2, and the next pickup back to
		// 3 resets it to 200.
		n = (power == 3? 1 : 0);
		if (n != 0) {
	  if (--powerTimer <= 0) {
	   power--;
			 }
		}
		
		// A bomb needs GAME_A or GAME_B, at least one bomb, and beginFade(2) returning true; it
		// calls damageFrom(this) on every group 2 actor in updateList.
		if (bombs > 0 && (((GameEngine.keysPressed & GameCanvas.GAME_A_PRESSED) != 0) || (GameEngine.keysPressed & GameCanvas.GAME_B_PRESSED) != 0) && GameScreen.beginFade(2)) {
			ListNode actor = GameEngine.updateList.head;
			while (null != actor) {
			 if (((GameObject) actor.item).group == 2) {
			  ((GameObject) actor.item).damageFrom(this);
			 }
			 actor = actor.next;
			}
			
			bombs--;
		}
		 
		 if (cooldown > 0) cooldown--; 
			
		}
	}
	
	/**
	 * Draw the hero on every other frame of the cooldown.
	 */
	@Override
	public boolean draw(final Graphics g, final Scene b) {
  // Drawn only on even cooldown values, so the hero blinks while recovering and is hidden while
  // ship is set.
  if (active && null == ship && 0 == 
	 		                     (cooldown % 2)) {
   return super.draw(g, b);
  }
  
  return false;
 }
	
	/**
	 * The hero is always on-screen
	 */
	@Override
	public boolean collidesWith(final Scene world) {
		 return true;
	}
	
	/**
	 * Collect a pickup, or report a hit from a tile (null) or an actor of group 2.
	 */
	@Override
	public int damageFrom(final GameObject item) {
	 // A null item is a tile hit; it costs 1 only when cooldown is 0 and no ship is active.
	 if (item == null) {
	  if ((ship != null && ship.active)) return 0;
		 if (cooldown == 0) {
		  GameUtil.queueMusic(GameUtil.players[4], false);
		  return 1;
		 }
		 
		 return 0;
	 }
	 
		switch (((Creature) item).type) {
  case 1:
  case 2: {
			GameUtil.queueMusic(GameUtil.players[3], false);
			if (power < 3) {
			 power++;
			 if (power == 3) {
			 	powerTimer = 200;
			 }
			} else {
			 powerTimer = 200;
			}
			// Life is capped at 2 by power pickups.
			if (life < 2) life++;
			item.active = false;
		 	break;
		}
  case 3: {
			GameUtil.queueMusic(GameUtil.players[3], false);
			if (bombs < 5)
				bombs++;
			item.active = false;
			break;
   }
		case 4: {
			GameUtil.queueMusic(GameUtil.players[3], false);
			lives++;
			item.active = false;
			break;
		}
		default: {
		 if (cooldown == 0 && item.group == 2) {
		 	 return 1;
		 }
  }
		}
		
		return 0;
	}
	
	public void reduceLife(final int n) {
	 life -= n;

	 // Every hit restarts the 40-step cooldown, which blocks further damage. Starting from life 1,
	 // the second hit leaves -1 and triggers the ship.
	 cooldown = 40;
	 if (life < 0) {
	  GameUtil.queueMusic(GameUtil.players[5], true);
	  // If the pool is empty, pollActor returns null and no ship is set up.
	  ship = (Creature) GameEngine.pollActor();
	  if (null != ship) {
	   ship.setup(Creature.frameSetA[3], 
  	    									Creature.idleStep,
  	    									-1);
	   ship.timer = 12;
	   ship.type = 8;
	   ship.position.copyFrom(position);
	   GameEngine.registerActor(ship, 0);
	  }
	  // fire() respawns only while lives stays above 0, and deactivates the hero once it reaches
	  // 0.
	  if (lives > 0) lives--;
	 }
	}

	@Override
	public void clear() {}
}
