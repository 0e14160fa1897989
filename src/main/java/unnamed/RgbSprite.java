package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This model class represents a drawable sprite.
 */
public class RgbSprite {

	/**
	 * Width of the sprite.
	 */
	public int width;

	/**
	 * Height of the sprite.
	 */
	public int height;

	/**
	 * Color array in ARGB8 format.
	 */
	public int[] pixels;

	/**
	 * AlphaRGB flag.
	 */
	public boolean alpha;

	/**
	 * Instantiates an aRGB sprite of a supplied size
	 * filled with Color.
	 * 
	 * @param width Width of the sprite.
	 * @param height Height of the sprite.
	 * @param color Fill color.
	 * @param transparent Whether the alpha channel is used.
	 */
	public RgbSprite(int width, int height, int color, boolean transparent) {
		// Zero width or height gives an empty array.
		int size = width * height;
		// A negative width or height makes this allocation throw NegativeArraySizeException.
		pixels = new int[size];
		for (int i = 0; i < size; i++) {
			pixels[i] = color;
		}
		this.alpha = transparent;
		this.width = width;
		this.height = height;
	}

	/**
	 * Draws a sprite at the supplied x and y,
	 * positioned by the supplied anchor.
	 * 
	 * @param g Graphics to draw with.
	 */
	public void draw(Graphics g, int x, int y, int anchor) {
		// Right takes precedence over HCENTER, and BOTTOM over VCENTER. With neither flag set, the
		// point is the top-left corner.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= this.width;
		} else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			// Integer halving rounds down, e.g. width 5 shifts x by 2.
			x -= this.width / 2;
		}
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y -= this.height;
		} else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			y -= this.height / 2;
		}
		// Only the part inside the clip is handed on, since not every host clips drawRGB itself.
		final int left = Math.max(x, g.getClipX());
		final int top = Math.max(y, g.getClipY());
		// E.g. a 16 wide sprite at x 170 with a 176 wide clip keeps 6 columns.
		final int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
		final int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
		// A fully clipped or zero-size sprite draws nothing.
		if (right <= left || bottom <= top) {
			return;
		}
		// Scan length equals width, so pixels must hold rows packed back to back with no padding.
		g.drawRGB(pixels, (top - y) * width + (left - x), width, left, top, right - left, bottom - top, alpha);
	}

	/**
	 * Gets width of sprite.
	 * 
	 * @return Integer with sprite width.
	 */
	public int getWidth() {
		return width;
	}

}
