package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The very basic implementation of a drawable object.
 */
public interface Renderable {
	
	/**
	 * Draw the current renderable object.
	 * @param g The game Graphics.
	 * @param scene The scene that supplies the view position.
	 */
	public boolean draw(final Graphics g, final Scene scene);
	
	/**
	 * Releases what the object holds; the hero keeps nothing to release.
	 */
	public void clear();
}
