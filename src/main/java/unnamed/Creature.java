/*
 * Creatures are pooled game actors whose movement comes from a small script of (command, argument)
 * char pairs. create() and spawn() take an actor from GameEngine's pool and bind it to a sheet and
 * script through setup() or loadAnim(). They also give it per-type life, points and speed. Each
 * tick update() advances the type's frame animation and then calls step(), which runs one command,
 * moves by offset and may call shoot() to spawn bullet creatures. loadSprites() must fill the
 * static sheets before they are used, and reduceLife() turns a killed creature into a death
 * effect.
 */
package unnamed;

public class Creature extends GameObject {
	/**
	 * Slot 0 serves type 5, slot 1 bullets and most shots, slot 2 the 0x200 left shot, and slot 3
	 * type 8 and the death effect of creatures outside group 0.
	 */
	public final static SpriteSheet[] frameSetA = new SpriteSheet[4];
	/**
	 * Slot 0 is shared by types 1 to 4, which differ only in starting frame; slot 1 is the death
	 * effect for group 0 creatures.
	 */
	public static SpriteSheet[] frameSetB = new SpriteSheet[2];
	public int type;
	public int points; // Points added to the score when this creature dies
	public char[] script; // Pairs of (command, argument)
	/**
	 * scriptPos is the even index of the current command; loops counts wraps back to index 0;
	 * timer is a per-type counter used by update().
	 */
	public int scriptPos, loops, timer;
	/**
	 * Ticks spent so far on the current waiting command, compared against its argument.
	 */
	public char repeatCount;

	/**
	 * Command bits read by step(): 0x100 changes speed. Otherwise the low nibble moves vertically
	 * (0x1 up, 0x2 down, 0x4/0x8 up/down toward a target) and the next nibble horizontally (0x10
	 * left, 0x20 right, 0x40/0x80 toward a target). Bits 0xCC all set mean chase, and bits 0xFC00
	 * fire. Empty arrays leave the creature unmoved.
	 */
	public final static char[]
			idleStep = { 0x0000, 0x0000 },
			moveLeftStep = { 0x0010, 0x0000 },
			moveRightStep = { 0x0020, 0x0000 },
			moveUpStep = { 0x0001, 0x0000 },
			moveDownStep = { 0x0002, 0x0000 },
			moveUpLeftStep = { 0x0011, 0x0000 },
			moveUpRightStep = { 0x0021, 0x0000 },
			moveDownLeftStep = { 0x0012, 0x0000 },
			moveDownRightStep = { 0x0022, 0x0000 },
			chargeAnim = { 0x0130, 0x0003, 0x0010, 0x0000 },
			stopAnim = {},
			spinAnim = { 0x0001, 0x0008, 0x0010, 0x0008, 0x0002, 0x0008, 0x0020, 0x0008 },
			spinAltAnim = {},
			shakeAnim = {},
			shakeAltAnim = { 0x0001, 0x0002, 0x0002, 0x0002 },
			rollAnim = { 0x0010, 0x0000 },
			fallAnim = { 0x0002, 0x0000 },
			bounceAnim = { 0x00CF, 0x0640 },
			slideAnim = { 0x00DF, 0x0E10 },
			burstAnim = {},
			crouchAnim = { 0x0002, 0x0006, 0x1000, 0x0003, 0x0001, 0x0006, 0x0003, 0x0014 },
			lungeAnim = { 0x0003, 0x0014, 0x0010, 0x000A },
			sweepAnim = {},
			flashAnim = {},
			stompAnim = {};

	public static final void loadSprites() {
		// A garbage collection follows each load; if one load throws, every slot later in this
		// order also stays null.
		try {
			frameSetB[0] = new SpriteSheet(GameUtil.loadResourceImage("/5", 7), 3, 1, 0);
			GameUtil.collectGarbage();
			frameSetB[1] = new SpriteSheet(GameUtil.loadResourceImage("/5", 3), 1, 1, 0);
			GameUtil.collectGarbage();
			frameSetA[0] = new SpriteSheet(GameUtil.loadResourceImage("/5", 6), 3, 1, 0);
			GameUtil.collectGarbage();
			frameSetA[2] = new SpriteSheet(GameUtil.loadResourceImage("/5", 1), 2, 1, 0);
			GameUtil.collectGarbage();
			frameSetA[3] = new SpriteSheet(GameUtil.loadResourceImage("/5", 2), 3, 1, 0);
			GameUtil.collectGarbage();
			frameSetA[1] = new SpriteSheet(GameUtil.loadResourceImage("/5", 0), 2, 1, 0);
		} catch (Exception e) {
			// Sprites that failed to load are left unset
		}
	}

	public static final void releaseSprites() {
		int idx;
		for (idx = 0; idx < frameSetA.length; idx++) {
			if (null != frameSetA[idx])
				frameSetA[idx].dispose();
			frameSetA[idx] = null;
		}
		for (idx = 0; idx < frameSetB.length; idx++) {
			if (null != frameSetB[idx])
				frameSetB[idx].dispose();
			frameSetB[idx] = null;
		}
	}

	/**
	 * Returns false, leaving script state untouched, when the sheet cannot be set. Otherwise it
	 * restarts the script with offset (1,1) and zeroes timer and points, so callers must set these
	 * fields after calling it.
	 */
	public boolean setup(SpriteSheet sheet, char[] script, int group) {
		if (!super.setSprite(sheet))
			return false;
		loops = 0;
		repeatCount = 0x0;
		scriptPos = 0;
		this.script = script;
		offset.set(1, 1);
		timer = 0;
		points = 0;
		GameEngine.setGroup(this, group);
		return true;
	}

	/**
	 * Same reset as setup() but from a named image; loops keeps its previous value.
	 */
	public final boolean loadAnim(String name, char[] script, int group) {
		if (!super.setSpriteNamed(name))
			return false;
		repeatCount = 0x0;
		scriptPos = 0;
		this.script = script;
		offset.set(1, 1);
		timer = 0;
		points = 0;
		GameEngine.setGroup(this, group);
		return true;
	}

	/**
	 * Returns null when the pool is empty, when the type has no case here (such as 7, 9 or 10), or
	 * when sprite setup fails; in the last two cases removeActor hands the actor back.
	 */
	public static GameObject create(int type, Vector2 position) {
		Creature c;
		boolean success = false;
		c = (Creature) GameEngine.pollActor();
		if (null != c) {
			c.type = type;
			c.position.copyFrom(position);
			switch (type) {
			case 1:
				success = c.setup(frameSetB[0], idleStep, 1);
				c.frame = 2;
				break;
			case 2:
				// Type 2 is only made while the hero's life plus Hero.power is below 3; life 1 and
				// power 1 give 2, so it is created.
				if (GameEngine.focusActor.life + Hero.power >= 3)
					break;
				success = c.setup(frameSetB[0], idleStep, 1);
				c.frame = 2;
				break;
			case 3:
				success = c.setup(frameSetB[0], idleStep, 1);
				c.frame = 1;
				break;
			case 4:
				success = c.setup(frameSetB[0], idleStep, 1);
				break;
			case 5:
				success = c.setup(frameSetA[0], idleStep, -1);
				break;
			case 6:
				success = c.setup(frameSetA[1], idleStep, -1);
				break;
			case 8:
				success = c.setup(frameSetA[3], idleStep, -1);
				break;
			case 11:
				success = c.loadAnim("/m.png", idleStep, 2);
				// Stats are assigned after loadAnim because it resets points to 0 and offset to
				// (1,1).
				c.life = 10;
				c.points = 100;
				break;
			case 12:
				success = c.loadAnim("/l.png", stopAnim, 2);
				c.life = 8;
				c.points = 150;
				break;
			case 13:
				// nextInt() may be negative, so the remainder runs from -3 to 3; only 0 picks
				// shakeAnim.
				success = c.loadAnim("/y.png", (((GameEngine.random.nextInt() % 4) != 0)
						? spinAltAnim : shakeAnim), 2);
				c.life = 6;
				c.points = 100;
				break;
			case 14:
				success = c.loadAnim("/y.png", flashAnim, 2);
				c.life = 6;
				c.points = 100;
				break;
			case 15:
				success = c.loadAnim("/g.png", stopAnim, 2);
				c.life = 16;
				c.points = 100;
				c.position.py += 6;
				break;
			case 16:
				success = c.loadAnim("/g.png", stopAnim, 2);
				c.life = 16;
				c.points = 100;
				c.position.py -= 6;
				c.transform = 0x2;
				break;
			case 17:
				success = c.loadAnim("/y.png", stompAnim, 2);
				c.life = 6;
				c.points = 100;
				break;
			case 21:
				success = c.loadAnim("/p.png", (((GameEngine.random.nextInt() % 2) == 0)
						? rollAnim : shakeAltAnim), 2);
				c.points = 100;
				break;
			case 22:
				success = c.loadAnim("/m.png", bounceAnim, 2);
				c.life = 8;
				c.points = 100;
				break;
			case 24:
				success = c.loadAnim("/u.png", fallAnim, 2);
				c.life = 10;
				c.points = 350;
				c.offset.px = 2;
				break;
			case 25:
				success = c.loadAnim("/t.png", crouchAnim, 2);
				GameEngine.setGroup(c, 2);
				c.life = 16;
				c.points = 350;
				break;
			case 26:
				success = c.loadAnim("/c.png", chargeAnim, 2);
				c.life = 10;
				c.points = 200;
				// Shifted by a sixth of its height; a size.py of 24 moves it down 4.
				c.position.py += c.size.py / 6;
				break;
			case 30:
				success = c.loadAnim("/mm.png", spinAnim, 2);
				c.life = 12;
				c.points = 200;
				break;
			case 31:
				success = c.loadAnim("/w.png", (((GameEngine.random.nextInt() % 2) == 0)
						? rollAnim : shakeAltAnim), 2);
				c.life = 6;
				c.points = 100;
				c.offset.py = 0x3;
				c.position.py -= c.size.py / 6;
				break;
			case 32:
				success = c.loadAnim("/a.png", sweepAnim, 2);
				c.life = 8;
				c.points = 300;
				c.offset.px = 2;
				break;
			case 33:
				success = c.loadAnim("/u.png", slideAnim, 2);
				c.life = 8;
				c.points = 350;
				c.offset.px = 3;
				c.offset.py = 1;
				break;
			case 34:
				success = c.loadAnim("/k.png", burstAnim, 2);
				c.life = 10;
				c.points = 250;
				break;
			case 35:
				success = c.loadAnim("/t.png", lungeAnim, 2);
				GameEngine.setGroup(c, 2);
				c.life = 16;
				c.points = 350;
				c.offset.px = 3;
				break;
			default:
				break;
			}
			if (!success) // A creature that is not set up goes back to the free list
				GameEngine.removeActor(c);
		}
		return (success ? c : null);
	}

	public void clear() {
	}

	public void update() {
		switch (type) {
		// Timer 1–4 shows frame 0 and 5–8 shows frame 1, then it jumps back to 1; after the first
		// pass frame 0 lasts 3 ticks and frame 1 lasts 4.
		case 6: // Bullet
			timer++;
			if (timer > 4) {
				frame = 1;
				if (timer == 8)
					timer = 1;
			} else
				frame = 0;
			break;
		case 7: // Death Effect A
			active = (--life > 0);
			break;
		case 8: // Death Effect B
			// Counts down from the 12 set by reduceLife(): 11 shows frame 0, 10–9 frame 1, 8–7
			// frame 2, 6–5 frame 1, and 4–1 frame 0; reaching 0 deactivates it.
			timer--;
			if (timer <= 0) {
				active = false;
				break;
			}
			switch (timer) {
			case 3:
			case 4:
			case 11:
			case 12:
				frame = 0;
				break;
			case 5:
			case 6:
			case 9:
			case 10:
				frame = 1;
				break;
			case 7:
			case 8:
				frame = 2;
				break;
			default:
				break;
			}
			break;
		case 13:
		case 14:
		case 17:
			timer++;
			// Wraps at twice Counter.value(), so each frame holds for two ticks; with a value of
			// 4, timer runs 0..7 and frame runs 0..3.
			if (timer >= Counter.value() * 2)
				timer = 0;
			frame = (timer / 2);
			if (frame == 3)
				transform = 0x2;
			else
				transform = 0;
			break;
		default:
			break;
		}
		step();
	}

	public boolean step() {
		char ch;
		boolean act = false, dwell = false;
		if (0 == script.length) // An empty script leaves the creature where it is
			return true;
		ch = script[scriptPos];
		if (0x0003 == ch) { // NOP
			dwell = (0x0 != script[scriptPos + 1]);
		} else if (0x100 == (ch & 0x100)) { // Change Speed
			// Speed changes complete at once. Low bits 3 set offset.py, 0x1 adds and 0x2
			// subtracts; with no low bits, 0x30 sets offset.px, 0x20 adds and anything else
			// subtracts. For example, 0x130 with 3 gives offset.px = 3.
			if (0x0 != (ch & 0x3)) {
				if (0x3 == (ch & 0x3))
					offset.py = script[scriptPos + 1];
				else if (0x1 == (ch & 0x1))
					offset.py += script[scriptPos + 1];
				else
					offset.py -= script[scriptPos + 1];
			} else {
				if (0x30 == (ch & 0x30))
					offset.px = script[scriptPos + 1];
				else if (0x20 == (ch & 0x20))
					offset.px += script[scriptPos + 1];
				else
					offset.px -= script[scriptPos + 1];
			}
			act = true;
		} else {
			if (0x0 != (ch & 0xF)) {
				// Target moves step by at most offset.py without overshooting and complete once
				// position.py equals dest. The argument is in tenths of screen height; 5 on a
				// 160-high screen gives 80.
				if (0x0 != (ch & 0xC)) {
					int dest, delta;
					// The hero's y is followed only within the argument distance and in a
					// direction 0x1 (up) or 0x2 (down) allows; otherwise dest is the current y and
					// the command completes at once.
					if (0xCC == (ch & 0xCC)) { // Chase
						if (0x0 != (ch & 0x3)
								&& (Vector2.isWithinDistance(position, GameEngine.focusActor.position, script[scriptPos + 1]))) {
							dest = GameEngine.focusActor.position.py;
							if (0x0 == (ch & 0x1) && dest < position.py)
								dest = position.py;
							else if (0x0 == (ch & 0x2) && dest > position.py)
								dest = position.py;
						} else
							dest = position.py;
					} else
						dest = (script[scriptPos + 1] * GameEngine.screenRect.py / 10);
					delta = dest - position.py;
					if (0x4 == (ch & 0x4) && position.py > dest)
						position.py -= (-delta < offset.py ? -delta : offset.py);
					if (0x8 == (ch & 0x8) && position.py < dest)
						position.py += (delta < offset.py ? delta : offset.py);
					if (position.py == dest)
						act = true;
				} else {
					// Plain moves repeat every tick for as many ticks as the argument; an argument
					// of 0 never advances.
					if (0x1 == (ch & 0x1))
						position.py -= offset.py;
					else
						position.py += offset.py;
					dwell = (0x0 != script[scriptPos + 1]);
				}
			}
			if (0x0 != (ch & 0xF0)) {
				// Here the target is in tenths of screen width past the world's current x, and
				// chase follows the hero only in directions allowed by 0x10 (left) and 0x20
				// (right).
				if (0x0 != (ch & 0xC0)) {
					int dest, delta;
					if (0xCC == (ch & 0xCC)) { // Chase
						if (0x0 != (ch & 0x30)
								&& (Vector2.isWithinDistance(position, GameEngine.focusActor.position, script[scriptPos + 1]))) {
							dest = GameEngine.focusActor.position.px;
							if (0x0 == (ch & 0x10) && dest < position.px)
								dest = position.px;
							else if (0x0 == (ch & 0x20) && dest > position.px)
								dest = position.px;
						} else
							dest = position.px;
					} else
						dest = (script[scriptPos + 1] * GameEngine.screenWidth / 10 + GameEngine.world.currentPos.px);
					delta = dest - position.px;
					if (0x80 == (ch & 0x80) && position.px < dest)
						position.px += (delta < offset.px ? delta : offset.px);
					if (0x40 == (ch & 0x40) && position.px > dest)
						position.px -= (-delta < offset.px ? -delta : offset.px);
					if (position.px == dest)
						act = true;
				} else {
					if (0x20 == (ch & 0x20))
						position.px += offset.px;
					else
						position.px -= offset.px;
					dwell = (0x0 != script[scriptPos + 1]);
				}
			}
			// Shots are tried after movement, and any fire bit completes the command immediately.
			if (shoot())
				act = true;
		}
		if (dwell) {
			repeatCount++;
			if (repeatCount >= script[scriptPos + 1])
				act = true;
		}
		if (act) {
			// Scripts need even length so that scriptPos + 1 stays in range after wrapping.
			scriptPos = (scriptPos + 2) % script.length;
			ch = script[scriptPos];
			repeatCount = 0x0;
			if (scriptPos == 0)
				loops++;
		}
		return true;
	}

	/**
	 * Uses the argument as both parts of each bullet's offset, and returns true whenever any bit
	 * of 0xFC00 is set, even when no case matches.
	 */
	public boolean shoot() {
		char ch;
		boolean act = false;
		ch = script[scriptPos];
		if (0x0 != (ch & 0xFC00)) {
			int angle, move;
			final GameObject hero = GameEngine.focusActor;
			angle = script[scriptPos + 1];
			move = script[scriptPos + 1];
			switch (ch & 0xFC00) {
			case 0x8000:
				spawn(frameSetA[1], group, 6, moveDownStep, position.px, position.py, angle, move);
				break;
			case 0x4000:
				spawn(frameSetA[1], group, 6, moveUpStep, position.px, position.py, angle, move);
				break;
			case 0x2000:
				spawn(frameSetA[1], group, 6, moveRightStep, position.px, position.py, angle, move);
				break;
			case 0x1000:
				if (0x200 == (ch & 0x200))
					spawn(frameSetA[2], group, 6, moveLeftStep, position.px, position.py, angle, move);
				else
					spawn(frameSetA[1], group, 6, moveLeftStep, position.px, position.py, angle, move);
				break;
			case 0x400:
				// 0x200 fires the four straight directions; without it, the four diagonals.
				if (0x200 == (ch & 0x200)) {
					spawn(frameSetA[1], group, 6, moveUpStep, position.px, position.py, angle, move);
					spawn(frameSetA[1], group, 6, moveDownStep, position.px, position.py, angle, move);
					spawn(frameSetA[1], group, 6, moveLeftStep, position.px, position.py, angle, move);
					spawn(frameSetA[1], group, 6, moveRightStep, position.px, position.py, angle, move);
				} else {
					spawn(frameSetA[1], group, 6, moveUpRightStep, position.px, position.py, angle, move);
					spawn(frameSetA[1], group, 6, moveDownRightStep, position.px, position.py, angle, move);
					spawn(frameSetA[1], group, 6, moveDownLeftStep, position.px, position.py, angle, move);
					spawn(frameSetA[1], group, 6, moveUpLeftStep, position.px, position.py, angle, move);
				}
				break;
			case 0x800: {
				char[] dir = null;
				int dX = Math.abs(position.px - hero.position.px), dY = Math.abs(position.py - hero.position.py);
				boolean right = false, up = false;
				if (hero.position.px > position.px)
					right = true;
				if (hero.position.py < position.py)
					up = true;
				// A straight shot needs the smaller distance below 383 thousandths of the larger;
				// otherwise the shot is diagonal at half speed. dX 100 with dY 30 gives 300,
				// straight right or left, while dY 50 gives 500, diagonal, turning argument 4 into
				// (2,2). The 0 == dY test means both distances are 0, and the shot then goes down.
				if (dX > dY) {
					if ((1000 * dY / dX) < 383) {
						if (right)
							dir = moveRightStep;
						else
							dir = moveLeftStep;
					}
				} else if (0 == dY || (1000 * dX / dY) < 383) {
					if (up)
						dir = moveUpStep;
					else
						dir = moveDownStep;
				}
				if (null == dir) {
					if (up) {
						if (right)
							dir = moveUpRightStep;
						else
							dir = moveUpLeftStep;
					} else {
						if (right)
							dir = moveDownRightStep;
						else
							dir = moveDownLeftStep;
					}
					angle /= 2;
					move /= 2;
				}
				spawn(frameSetA[1], group, 6, dir, position.px, position.py, angle, move);
				break; }
			default:
				break;
			}
			act = true;
		}
		return act;
	}

	/**
	 * Returns null in screen state 9, when Vector2.containsPoint rejects (x, y) against the
	 * world's current x, world offset and screen height, or when the pool is empty. offset is set
	 * after setup(), which would reset it; step() then moves by speed horizontally and damage
	 * vertically.
	 */
	public static final Creature spawn(SpriteSheet sheet, int group, int type, char[] script, int x, int y, int speed,
			int damage) {
		if (GameScreen.screenState == 9)
			return null;
		Creature r = null;
		Vector2.tempCenter.set(x, y);
		Vector2.tempHalf.set(GameEngine.world.currentPos.px, 0);
		Vector2.tempOffset.set(GameEngine.world.offset.px, GameEngine.screenRect.py);
		if (!Vector2.containsPoint(Vector2.tempCenter, Vector2.tempHalf, Vector2.tempOffset))
			return null;
		r = (Creature) GameEngine.pollActor();
		if (null != r) {
			r.setup(sheet, script, group);
			r.type = type;
			r.position.set(x, y);
			r.offset.set(speed, damage);
			GameEngine.registerActor(r, 0);
		}
		return r;
	}

	/**
	 * Types 5 and 6 never damage each other. A group 2 creature takes Integer.MAX_VALUE from the
	 * focus actor, or from a null source if it is type 6; another group 0 source counts only if
	 * type 5, dealing 3 at frame above 1, else 2. A group 0 creature takes Integer.MAX_VALUE from
	 * a null or group 2 source.
	 */
	public int damageFrom(GameObject actor0) {
		if (null != actor0 && (actor0 instanceof Creature)) {
			Creature c2 = (Creature) actor0;
			if ((type == 0x6 && c2.type == 0x5) || (type == 0x5 && c2.type == 0x6))
				return 0;
		}
		int damage = 0;
		switch (group) {
		case 2:
			if (null == actor0) {
				if (type == 6)
					damage = Integer.MAX_VALUE;
			} else if (actor0.group == 0) {
				if (actor0 == GameEngine.focusActor)
					damage = Integer.MAX_VALUE;
				else {
					if (((Creature) actor0).type != 5)
						break;
					damage = (actor0.frame > 1 ? 3 : 2);
				}
			}
			break;
		case 0:
			if (null != actor0 && actor0.group != 2)
				break;
			return Integer.MAX_VALUE;
		default:
			break;
		}
		return damage;
	}

	public void reduceLife(int value) {
		life -= value;
		// Score is added before setup(), which zeroes points, and timer and type are set after it
		// because it clears timer. Group 0 creatures become type 7 with timer 2, others type 8
		// with timer 12, both in group -1.
		if (life <= 0) {
			active = false;
			if (group == 0) {
				GameUtil.queueMusic(GameUtil.players[2], false);
				setup(frameSetB[1], idleStep, -1);
				timer = 2;
				type = 7;
			} else {
				Hero.score += points;
				GameUtil.queueMusic(GameUtil.players[4], false);
				setup(frameSetA[3], idleStep, -1);
				timer = 12;
				type = 8;
			}
		}
	}

}
