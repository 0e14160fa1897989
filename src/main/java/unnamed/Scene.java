package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Class representing a Scene. Controls the display
 * and registration of scene objects and implements
 * camera movement.
 */
public class Scene {

	/**
	 * Node that links this scene into a list.
	 */
	public final ListNode selfNode = new ListNode(this);

	/**
	 * Camera position at the start of the current update.
	 */
	public final Vector2 startPos = new Vector2();

	/**
	 * Current position of camera.
	 */
	public final Vector2 currentPos = new Vector2();

	/**
	 * Offset added to the camera position by getX().
	 */
	public final Vector2 offset = new Vector2();

	/**
	 * Camera position in fixed point.
	 */
	public final Vector2 viewPos = new Vector2();

	/**
	 * Fixed-point scroll speed added to the camera
	 * position on each update.
	 */
	public final Vector2 scrollSpeed = new Vector2();

	/**
	 * Is scene scrolling paused?
	 */
	public boolean paused;

	/**
	 * Is scene currently visible?
	 */
	public boolean visible;

	/**
	 * List of nodes to be drawn.
	 */
	public final NodeList drawables = new NodeList();

	/**
	 * List of nodes that register with the scene.
	 */
	public final NodeList listeners = new NodeList();

	/**
	 * Constructs a scene centered on the origin.
	 */
	public Scene() {
		// The camera starts at the origin, so the fixed-point position also starts at zero.
		viewPos.px = GameUtil.toFixed(currentPos.px);
		viewPos.py = GameUtil.toFixed(currentPos.py);
		this.visible = true;
	}

	/**
	 * Resets scene scrolling and clears child lists.
	 * 
	 * @param clear Clears child lists if true.
	 */
	public final void reset(boolean clear) {
		currentPos.set(0, 0);
		startPos.set(0, 0);
		// The fixed-point position is rebuilt from the zeroed camera, or the next update would
		// resume from the old scroll.
		viewPos.px = GameUtil.toFixed(currentPos.px);
		viewPos.py = GameUtil.toFixed(currentPos.py);
		paused = false;
		visible = true;
		if (clear) {
			ListNode node = drawables.head;
			while (null != node) {
				Renderable r = (Renderable) node.item;
				r.clear();
				node = node.next;
			}
			drawables.clear();
			listeners.clear();
		}
	}

	/**
	 * Adds target scroll speed to current position.
	 */
	public final void update() {
		// Recorded before moving so that addDelta reports only this update's movement. While
		// paused the two positions match and the delta is zero.
		startPos.copyFrom(currentPos);
		if (!paused) {
			viewPos.add(scrollSpeed);
			// Integer camera position is derived from the fixed-point one, so fractional scroll
			// speeds build up across updates instead of being lost each step.
			currentPos.set(GameUtil.fromFixed(viewPos.px), GameUtil.fromFixed(viewPos.py));
			ListNode node = listeners.head;
			while (null != node) {
				((CollisionMap) node.item).touchTiles(this);
				node = node.next;
			}
		}
	}

	/**
	 * Adds scene movement delta to point.
	 * 
	 * @param p Point to adjust.
	 */
	public final void addDelta(Vector2 p) {
        // Shifts the point by the camera's movement in the last update, e.g. currentPos 12 and
        // startPos 10 add 2.
        p.px += (currentPos.px - startPos.px);
        p.py += (currentPos.py - startPos.py);
	}

	/**
	 * Gets x coordinate adjusted by current offset.
	 * 
	 * @return Offset position.
	 */
	public final int getX() {
		// Only x is offset; the vertical offset is not applied here.
		return (currentPos.px + offset.px);
	}

	/**
	 * Draws a scene's attached drawables.
	 * 
	 * @param g Graphics to draw with.
	 */
	public void draw(Graphics g) {
		if (this.visible) {
			ListNode node = drawables.head;
			while (null != node) {
				((Renderable)node.item).draw(g, this);
				node = node.next;
			}
		}
	}

	/**
	 * Sets whether or not scrolling is skipped
	 * in update().
	 * 
	 * @param paused is paused?
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		// Resyncs the start position so that toggling pause does not leave a stale delta for
		// addDelta.
		startPos.copyFrom(currentPos);
	}

	/**
	 * Sets whether or not the scene is displayed
	 * in draw pass.
	 * 
	 * @param visible is visible?
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		// Every listener is reset on any visibility change, whether shown or hidden.
		ListNode node = listeners.head;
		while (null != node) {
			((CollisionMap)node.item).reset();
			node = node.next;
		}
	}

}
