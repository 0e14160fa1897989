package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine extends Canvas implements Runnable {
   public static final Random random = new Random();

	public static int frameRate = 15;
	
	public static volatile boolean paused = true;
	
	public static final NodeList bodies = new NodeList();
	
	public static final Scene world = new Scene();
   
	public static final Vector2 screenRect = new Vector2();
	
	public static int screenWidth;
	
	public static int keysHeld;
	
	public static int keysPressed;
	
	public static boolean actionPressed;
	
	public static boolean keyPressedFlag;
	
	public static int viewWidth;

	public static int viewHeight;
	
	public static int frameDivisor = frameRate;
	
	private static boolean stopped;

	public static final Hashtable imageCache = new Hashtable();
	
	public static Class actorClass;	
	
	public static MIDlet midlet;	
	
	public static GameEngine instance;	
		
	public static Thread gameThread;	
		
	public static GameObject focusActor;	
		
	public static short stateBits;
	
	public static short prevStateBits;

	public static short state;
	
	public static short prevState;
	
	public static int background;
	
	public static Image backgroundImage;
	
	public static final Vector2 camera = new Vector2();
	
	public static int anchor;
	
	public static char texts[][];
	
	public static int selection; 	
	
	public static Image backBuffer;
	
	public static Graphics backBufferGraphics;
		
	public static final NodeList actors = new NodeList();
	
	public static final NodeList updateList = new NodeList();	
	
	public static final NodeList waitingList = new NodeList();	
		
	public static final NodeList[] actorGroups;	

	static {
			actorGroups = new NodeList[3];
			for (int i = 0 ; i < actorGroups.length ; i++) {
				actorGroups[i] = (new NodeList());
			}
	}
	
	/**
	 * Set up the engine, fill the free list with new actors and start the game thread.
	 * @param midletApp The running MIDlet.
	 * @param engine The game view.
	 * @param actorType The class of the pooled actors.
	 * @param actorCount The number of pooled actors to create.
	 * @throws Exception 
	 */
	public static final void start(final MIDlet midletApp, 
			                         final GameEngine engine, 
			                         final Class actorType, 
			                         final int actorCount) throws Exception {
		
		midlet = midletApp;
		
		actorClass = actorType;
		
		// Set the global instance to the game view.
		instance = engine;
		
		// Create the thread that runs the engine's loop.
		gameThread = new Thread(engine);
    
		for (int i = 0 ; i < actorCount ; i++) {
      final GameObject actor = (GameObject) actorType.newInstance();
      actors.addFirst(actor.updateNode);
   }
    
	 // Add the world to the end of the rendering list.
		addBody(world, 1);
    
		gameThread.start();
	}
	
	public GameEngine(final int playerCount) {
		instance = this;
		
		setFullScreenMode(true);
		
		Thread.yield();
		
		viewWidth = getWidth();
		
		viewHeight = getHeight();
		
		screenRect.px = viewWidth;
		screenRect.py = viewHeight;
		
		screenWidth = viewWidth;
    
		GameUtil.initPlayers(playerCount);
    
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(viewWidth, viewHeight);
				
			backBufferGraphics = backBuffer.getGraphics();
		}
	}

	public final void paint(final Graphics graphics) {
		// Without platform double buffering all drawing goes to backBuffer, which the constructor
		// creates only in that case, and is copied to the screen in one call at the end.
		final Graphics g = isDoubleBuffered()? 
				                   graphics: backBufferGraphics;

		// Clear the screen with the background color, if it is set.
		if (1 == (state & 1)) {
			GameUtil.setColor(g, background);
			g.fillRect(0, 0, viewWidth, viewHeight);
		}
  
		// Render any bodies.
		if (4 == (state & 4)) {
			drawBodies(g);
		}
  
		// Draw the background image
		if (64 == (state & 0x40)) {
			g.drawImage(backgroundImage, camera.px, camera.py, anchor);
		}
  
		// Render the loading progress.
		if (2 == (state & 2)) {
			drawProgress(g);
		}		
  
		// Draw the HUD.
		if (8 == (state & 8)) {
			drawHud(g);
		}
  
		// Draw a list of visible map rows.
		if (32 == (state & 0x20)) {
			int p = camera.py;
			// Rows are spaced one and a half font heights apart, e.g. a 10 pixel font gives 15
			// pixel steps.
			final int h = GameUtil.font.frameSize.py * 3/2;
			for (int i = 0 ; i < texts.length ; i++) {
				GameUtil.drawText(g, texts[i], camera.px, p, anchor);
				p += h;
			}
		}
  
		// Draw the current message.
		if (16 == (state & 0x10)) {
			drawMessage(g);
		}
  
		// Draw the UI.
		if (256 == (state & 0x100)) {
			drawUi(g);
		}		
		// Draw a 'DEMO' watermark in the center-top of the screen.
		GameUtil.drawText(g, "DEMO".toCharArray(), viewWidth / 2, 0,
				                                                      Graphics.TOP | Graphics.HCENTER);
  
		// Draw the off-screen graphics to the main display graphics.
		if (!isDoubleBuffered()) {
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Draw the current game message.
	 * @param g
	 */
	public void drawMessage(final Graphics g) {
		final int x = viewWidth / 2;
		final int y = viewHeight - (GameUtil.font.frameSize.py * 2);
		// selection must be a valid index into texts whenever state bit 0x10 is set.
		GameUtil.drawText(g, texts[selection], x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	/**
	 * Draw all registered bodies.
	 * @param graphics The Graphics object.
	 */
	public void drawBodies(final Graphics graphics) {
		ListNode node = bodies.head;
		while (null != node) {
			((Scene) node.item).draw(graphics);
		 node = node.next;
		}
	}
	
	/**
	 * Loads the level, called each frame while state bit 2 is set; returning false stops the game
	 * loop.
	 */
	public abstract boolean loadLevel();
	
	/**
	 * Draw the loading progress.
	 * @param graphics The Graphics object.
	 */
	public abstract void drawProgress(final Graphics graphics);
	
	/**
	 * Should be implemented by the subclass.
	 * @param graphics The Graphics object.
	 */
	public abstract void drawHud(final Graphics graphics);
	
	/**
	 * Draw any visual UI.
	 * @param graphics The Graphics object.
	 */
	public abstract void drawUi(final Graphics graphics);
	
	/**
	 * The main game loop.
	 */
	public void run() {
		// Process input, update, and render to the display.
		try{	
	// Calculate the total frame time in order to yield the remaining time
			// to other threads.
			final int frequency = (1000 / frameDivisor);
			long timestamp;
			long timeSpent;

			while (false == stopped) {
				timestamp = System.currentTimeMillis();

				// Check for command actions.
				synchronized (instance) {
					// Switch on the current state bits to figure out what needs to be done.
					if (8 == (8 & stateBits)) {
						processInput();
					}
					if (4 == (4 & stateBits)) {
						if (paused) {
							Thread.yield();
						} else {
							stepWorld();
						}
					}
					
					// Process any music which has been queued by game objects during their
					// update cycle.
					GameUtil.playQueued();
					if (2 == (2 & stateBits)) {
						if (!loadLevel()) {
							stopped = true;
						}
					}
					if (256 == (0x100 & stateBits)) {
						update();
					}
					if (16 == (0x10 & stateBits)) {
						moveSelection();
					}
					
					// Reset the input-related flags so new input can be processed during 
					// the next iteration.
					keysPressed = 0;
					keyPressedFlag = false;
					actionPressed = false;
    
					// Request a repaint of the display.
					repaint();
				}
				
				// Called outside the lock because paint runs on the UI thread and the wait could
				// otherwise block against key handlers.
				serviceRepaints();
  
				timeSpent = System.currentTimeMillis() - timestamp;
				if (timeSpent < frequency) {
					try {
						// Sleeps only the remainder of the frame budget; an overlong frame starts
						// the next one at once.
						Thread.sleep(frequency - timeSpent);
					} catch (InterruptedException e) {
          // Do nothing.
					}
				}
			}
			} catch (final Exception e) {
			e.printStackTrace();
			}
	}
	
	/*
	 * The game-specific logic for each update cycle is handled here by the subclass.
	 */
	public abstract void update();
	
	/**
	 * The game-specific logic for processing input is handled here by the subclass.
	 */
	public abstract void processInput();
	
	/**
	 * Advance the bodies and the actors by one step.
	 */
	public void stepWorld() {
		ListNode node = bodies.head;
		while (null != node) {
		 ((Scene) node.item).update();
		 node = node.next;
		}
		
		updateActors();
	}
	
	/**
	 * Handle collision detection and remove actors that are off-screen.
	 */
	private static void updateActors() {
	
		// Handle detecting collisions between two actor types.
   GameObject actor1, actor2;
   ListNode next, nextInner, node1, node2;
   
   // The focus actor hits at most one actor of group 1.
   node1 = actorGroups[1].head;
   while (null != node1) {
    next = node1.next;
    actor1 = (GameObject) node1.item;
    if (instance.collide(focusActor, actor1)) break;
    node1 = next;
   }
   
   // Each actor of group 0 hits at most one actor of group 2.
   node1 = actorGroups[0].head;
   while (null != node1) {
    // The next node is saved before collide, since damage can move or unlink the current node.
    next = node1.next;
    actor1 = (GameObject) node1.item;
    node2 = actorGroups[2].head;
    while (null != node2) {
     actor2 = (GameObject) node2.item;
     nextInner = node2.next;
     if (instance.collide(actor1, actor2)) break;
     node2 = nextInner;
    }
    node1 = next;
   }
  
  ListNode tileNode, node;
  CollisionMap tileMap;
  GameObject actor;
  final Vector2 v = Vector2.tempCenter;
  
  // Check each listener (TileMap) for collisions with the actors of group 0.
  tileNode = world.listeners.head;
  while (null != tileNode) {
   tileMap = (CollisionMap) tileNode.item;
   
   node = actorGroups[0].head;
   while (null != node) {
    next = node.next;
    actor = (GameObject) node.item;
    v.px = actor.position.px;
    v.py = actor.position.py;
    // A nonzero tile kind is passed as a null item, which damageFrom treats as a tile hit.
    if (0 != tileMap.tileAt(v)) {
			    final int damage = actor.damageFrom(null);
			    if (damage > 0) {
			     actor.reduceLife(damage);
			    }
						}
			   
			   node = next;
			  }
			  
			  tileNode = tileNode.next;
			 }
  
			 // Update actors with bounding boxes inside the world bounding box.
			 node = updateList.head;
			 while (null != node) {
			  actor = (GameObject) node.item;
			  next = node.next;
   if (actor.collidesWith(world)) {
    actor.update();
			   } else {
			    // Off-world actors leave both the draw and update lists; dead ones are parked in
			    // waitingList, live pooled ones return to the free list.
			    world.drawables.remove(actor.drawNode);
			    updateList.remove(node);
			    if (actor.isDead()) {
			     waitingList.addLast(node);
			    } else if (actorClass.isInstance(actor)) {
			     removeActor(actor);
			    }
			   }
			   node = next;
		  } 
		  
		  // Add actors back to the update list which are no longer off-screen.
		  node = waitingList.head;
		  while (null != node) {
		   actor = (GameObject) node.item;
		   next = node.next;
			  if (actor.collidesWith(world)) {
    waitingList.remove(node);
    if (actor.isVisible()) {
			    updateList.addLast(node);
			    world.drawables.addLast(actor.drawNode);
			    actor.update();
		     } else {
			     removeActor(actor);
		     }
			   }
			   node = next;
		  }
	}

	/**
	 * Check for collisions between two actors and apply the damage each one deals.
	 * @param a The first actor.
	 * @param b The second actor.
	 * @return True if the two actors overlap.
	 */
	public boolean collide(final GameObject a, final GameObject b) {
		if (Vector2.overlapsCentered(a.position, a.size, b.position, b.size)) {
			// Both sides compute damage before either loses life, so the order of the arguments
			// does not change the result.
			final int d1 = a.damageFrom(b);
			final int d2 = b.damageFrom(a);
			if (d1 > 0) {
				a.reduceLife(d1);
			}
			if (d2 > 0) {
				b.reduceLife(d2);
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Move the currently-highlighted selection either 'up' or 'down'.
	 */
	public void moveSelection() {
		// Bits follow 1 << getGameAction: 2 is UP and 0x40 is DOWN; the index wraps at both ends.
		if (GameCanvas.UP_PRESSED == (keysPressed & GameCanvas.UP_PRESSED)) {
			selection--;
			if (selection < 0) {
				selection = (texts.length - 1);
			}
		} else if (GameCanvas.DOWN_PRESSED == (keysPressed & GameCanvas.DOWN_PRESSED)) {
			selection++;
			if (selection >= texts.length) {
				selection = 0;
			}
		}
	}
	
	/**
	 * Handle key presses and update any flags.
	 * @param keyCode
	 */
	public void keyPressed(final int keyCode) {
		int gameAction;
		
		keyPressedFlag = true;
		try {
			gameAction = getGameAction(keyCode);
			if (0 != gameAction) {
				// Each game action sets its own bit, e.g. FIRE (8) sets 0x100; keysHeld lasts
				// until release while keysPressed lasts one frame.
				keysHeld |= (1 << gameAction);
				keysPressed |= (1 << gameAction);
				
				super.keyPressed(keyCode);
				// FIRE raises actionPressed only when state bit 4 is clear; keys with no game
				// action always raise it.
				if (4 != (stateBits
						& 4) && FIRE == gameAction) {
					actionPressed = true;
				}
				return;
			}
		} catch (final Exception e) { }
		actionPressed = true;
		super.keyPressed(keyCode);
	}

	/**
	 * Handle key releases and update any flags.
	 * @param keyCode
	 */
	public void keyReleased(final int keyCode) {
		int gameAction;
		
		gameAction = getGameAction(keyCode);
		if (0 != gameAction) {
			keysHeld &= ~(1 << gameAction);
		}

		super.keyReleased(keyCode);
	}

	/**
	 * Receives events raised by game objects; does nothing by default.
	 * @param eventCode
	 * @param eventData
	 */
	public void onEvent(final int eventCode, final Object eventData) {
	}

	/**
	 * Sets the paused flag; while it is set the loop skips the update step.
	 */
	public static final void pause() {
		paused = true;
	}

	/**
	 * Clears the paused flag so the loop runs the update step again.
	 */
	public final void resume() {
		GameEngine.paused = false;
	}

	/**
	 * Store the given SpriteSheet in the shared cache unless the name is taken.
	 * @param fileName The file name or alias of the SpriteSheet.
	 * @param sheet The SpriteSheet to store.
	 */
	public static final void cacheImage(final String fileName, final SpriteSheet sheet) {
		final SpriteSheet s = getCached(fileName);
		if (s == null) {
			imageCache.put(fileName, sheet);
		}
	}
	
	/**
	 * Wrap the given image into a new SpriteSheet and cache it in the
	 * shared Image cache, unless one is already cached under that name. 
	 * @param fileName The file name or alias of the SpriteSheet.
	 * @return The cached SpriteSheet.
	 */
	public static final SpriteSheet loadImage(final String fileName, final Image image) {
		SpriteSheet sheet = getCached(fileName);
		if (sheet == null) {
			sheet = new SpriteSheet(image, 1, 1, 0);
			imageCache.put(fileName, sheet);
		}
		
		return sheet;
	}

	/**
	 * Get the given filename from the cache.
	 * @param fileName The file name of the SpriteSheet.
	 * @return An existing SpriteSheet.
	 */
	public static final SpriteSheet getCached(final String fileName) {
		return (SpriteSheet) imageCache.get(fileName);
	}

	/**
	 * Add the actor to the list of waiting actors.
	 * @param actor
	 * @param position 1 to add at the end, otherwise at the front.
	 */
	public static final void registerActor(final GameObject actor, 
			                                   final int position) {
		if (position == 1) {
			waitingList.addLast(actor.updateNode);
		} else {
			waitingList.addFirst(actor.updateNode);
		}
	}
	
	/**
	 * Unload any existing resources.
	 */
	public void destroy() {
		// Pooled actors of actorClass go back to the free list before lists are cleared, so they
		// can be polled again.
		synchronized (instance) {
			if (null != gameThread) {
				removeAll(updateList);
				removeAll(waitingList);

				// Release all image resources.
				ListNode node = actors.head;
				while (null != node) {
					((GameObject) node.item).clearSprite();
					node = node.next;
				}

				updateList.clear();
				waitingList.clear();
				
				node = bodies.head;
				while (null != node) {
					((Scene) node.item).reset(true);
					node =  node.next;
				}

				bodies.clear();
				
				// The world is re-added after bodies is cleared so it stays first in the body
				// list.
				addBody(world, 1);
	   
				imageCache.clear();
			}
		}

		GameUtil.collectGarbage();
	}
	
	/**
	 * Add a body to the rendering queue. If the position is 1, then
	 * the body will be placed after any others in the queue, so it is drawn over them.
	 */
	public static void addBody(final Scene scene, final int position) {
		scene.offset.px = screenWidth;
		scene.offset.py = screenRect.py;
		if (1 == position) {
			bodies.addLast(scene.selfNode);
		} else {
			bodies.addFirst(scene.selfNode);
		}
	}

	/**
	 * Set the current state bits.
	 * @param stateBits The new state bits to set.
	 */
	public static final void setState(final short stateBits, final short state) {
		synchronized(instance) {
			// Bit 0x80 quits the MIDlet before the new state bits are stored.
			if (128 == (0x80 & stateBits)) {
				instance.onQuit();
				midlet.notifyDestroyed();
			}
			prevStateBits = GameEngine.stateBits;
			GameEngine.stateBits = stateBits;
			prevState = GameEngine.state;
			GameEngine.state = state;
			// Exact values only: 2 runs destroy and 4 resumes; combinations with other bits do
			// neither.
			switch(stateBits) {
			case 2: {
				instance.destroy();
				break;
			}
			case 4: {
				instance.resume();
				break;
			}
			}
			
			GameUtil.collectGarbage();
		}
	}

	/**
	 * Take the last actor from the free list.
	 * @return The last item in the list, or null if the list is empty.
	 */
	public static final GameObject pollActor() {
		GameObject node = null;
		try {
			if (!actors.isEmpty()) {
				// Takes from the tail, where removeActor returns actors, so the most recently freed
				// actor is reused first.
				node = (GameObject) actors.tail.item;
				actors.remove(node.updateNode);
			}
		} catch (final Exception e) {
			// nothing
		}

		return node;
	}
	
	/**
	 * Add the given actor to the end of the free list.
	 * @param actor The item to add.
	 */
	public static final void removeActor(final GameObject actor) {
	 actor.clearSprite();

		setGroup(actor, -1);
		
		actors.addLast(actor.updateNode);
	}

	/**
	 * Set the group for this object, 
	 * removing it from the existing group first.
	 * @param actor The actor to modify.
	 * @param group The target group, or -1 for none.
	 */
	public static final void setGroup(final GameObject actor, final int group) {
		if (actor.group != -1) {
			// The actor must not be in two groups; its old group is left before the new one is
			// joined.
			actorGroups[actor.group].remove(actor.collideNode);
		}
		
		actor.group = group;
		if (actor.group != -1) {
			actorGroups[actor.group].addLast(actor.collideNode);
		}
	}
	
	/**
	 * Remove all nodes in the given NodeList that belong to the given actorClass.
	 * @param nodes A list of nodes to remove.
	 */
	public static final void removeAll(final NodeList nodes) {
		ListNode next;
		for (ListNode node = nodes.head ; null != node ; node = next) {
			next = node.next;
			if (actorClass.isInstance(node.item)) {
				setGroup((GameObject) node.item, -1);
				nodes.remove(node);
				actors.addLast(node);
			}
		}
	}
	
	/**
	 * Is called when the canvas is resized.
	 */
	public void sizeChanged(final int w, final int h) {
		if (viewWidth > 0 && viewHeight > 0) {
			// The camera is scaled to the new size, e.g. px 40 at width 160 becomes 60 at width
			// 240; skipped when the old size is zero to avoid dividing by zero.
			camera.px = (camera.px * w) / viewWidth;
			camera.py = (camera.py * h) / viewHeight;
		}
		
		viewWidth = w;
		viewHeight = h;
		
		screenRect.px = w;
		screenRect.py = h;
		
		screenWidth = w;

		// Without platform double buffering the back buffer is made again at the new size.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(w, h);
			backBufferGraphics = backBuffer.getGraphics();
		}
	}
	
	/**
	 * Pause or start a body, except for the exclude body.
	 * @param paused True if paused, otherwise false.
	 * @return The paused flag of the world.
	 */
	public static final boolean setBodiesPaused(final boolean paused, final Scene exclude) {
		ListNode node;
		final boolean wasPaused = world.paused;
		
		node = bodies.head;
		while (null != node) {
			// Skip the excluded body.
			if (node.item != exclude) {
				((Scene) node.item).setPaused(paused);
			}
			node = node.next;
		}
		
		return wasPaused;
	}

	/**
	 * Let the loop run the update step again once the canvas is shown.
	 */
	public void showNotify() {
		resume();
	}
	
	/**
	 * Stop the update step while the canvas is hidden.
	 */
	public void hideNotify() {
		pause();
	}

	/**
	 * Called before the MIDlet is destroyed; handled in a child class.
	 */
	public abstract void onQuit();
}
