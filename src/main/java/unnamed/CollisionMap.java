package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds a map of collision bits and event types, one cell per tile.
 */
public class CollisionMap extends TileMap {
	/**
	 * Pixel size of one cell on the display; both tileAt and touchTiles divide by it, so neither
	 * component may be zero.
	 */
	public final Vector2 tileSizeView;
	
	public final Vector2 origin;
	
	/**
	 * Highest unwrapped column touchTiles has visited; -1 means none, so column 0 still fires
	 * after reset.
	 */
	public int lastColumn = -1;
	
	public CollisionMap(final DataInputStream dis,
			             final Vector2 tileSizeView, 
			             final Vector2 origin) throws IOException {
		 super(dis);
		
			this.origin = origin;
			this.tileSizeView = tileSizeView;
	}
	
	public void reset() {
		lastColumn = -1;
	}

	public char readCell(final DataInputStream dis) throws IOException {
		// Each cell is two bytes, low byte first; the low byte holds collision bits and the high
		// byte an event type.
		return (char) (dis.read() | (dis.read() << 8));
	}
	
	/**
	 * Check if a position is inside a tile, based on the scaled position on the device display.
	 * @param pos A world position.
	 * @return 3 or 2 for the two collision kinds, otherwise 0.
	 */
	public int tileAt(final Vector2 pos) {
		int x, y;
		int result = 0;
		
		// Integer division truncates toward zero, so positions up to one tile left of or above
		// origin still map to index 0.
		x = (pos.px - origin.px) / tileSizeView.px;
		y = (pos.py - origin.py) / tileSizeView.py;
		// Flag 0x20 folds any column into 0..size.px-1 so the map repeats sideways; without it,
		// positions beyond the map read as no collision.
		if (32 == 
			                       (0x20 & flags)) {
			while (x < 0) x += size.px;
	  while (x >= size.px) x -= size.px;
		} else if (x < 0 || x >= size.px) {
			return 0;
		}

		// Flag 0x40 does the same for rows.
		if (64 == 
			                           (0x40 & flags)) {
			while (y < 0) y += size.py;
			while (y >= size.py) y -= size.py;		
		} else if (y < 0 || y >= size.py) {
			return 0;
		}

		// Only the low byte, the collision bits, is read here; the event type in the high byte
		// plays no part.
		result = tiles[x][y] & 0xff;
	
		if (result > 0) {
		 // Bits 0x81 both set give 3, 0x80 alone gives 2; any other nonzero low byte counts as no
		 // collision.
		 if (129 == (0x81 & result)) {
		  return 3;
		 }
		 if (128 == (0x80 & result)) {
		 		return 2;
		 }
		}
		
		return 0;
	}
	
	/**
	 * Send events for any tiles occupying the world position of the given scene.
	 * @param scene
	 */
	public void touchTiles(final Scene scene) {
	 final int startX = (scene.currentPos.px - origin.px) / tileSizeView.px;
	 // The exclusive end reaches two columns past the view's right edge, e.g. startX 0 with a 176
	 // pixel offset over 16 pixel tiles gives endX 13.
	 int endX = ((scene.currentPos.px - origin.px) + scene.offset.px) /
	 		            tileSizeView.px + 2;

	 // Event 128 is sent when the view's first column equals the map width.
	 if (startX == size.px) GameEngine.instance.onEvent(128, scene);

	 int y, sx = startX;
	 
	 // Without wrapping, only columns not yet visited are touched.
	 if (32 != (0x20 & flags)) {
  	// Without wrapping, lastColumn makes each column fire its events only once until reset clears
  	// it.
  	if (startX <= lastColumn) {
  		sx = (lastColumn + 1);
  	}
   if (endX >= size.px) endX = size.px;
  }
		 
		int type;
		// One shared vector is rewritten for every event, so a receiver that keeps the position
		// has to copy it.
		final Vector2 v = Vector2.tempHalf;
		for (int x = sx ; x < endX; x++) {
		 int i = x;
			// With wrapping, lastColumn never limits sx, so every call touches the whole range
			// again.
			if (32 == (0x20 & flags)) {
	   while (i < 0) i += size.px;
	   while (i >= size.px) i -= size.px;
			}
			// The unwrapped x is stored, so it can exceed size.px when wrapping.
			lastColumn = x;
			for (y = 0 ; y < size.py; y++) {
				type = (tiles[i][y] & 0xff00) >> 8;
				if (type != 0) {
					// Event positions use the unwrapped column x, so with wrapping they stay in
					// world space past the map width.
					v.set(x * tileSizeView.px + tileSizeView.px / 2, y * tileSizeView.py + tileSizeView.py / 2);
					GameEngine.instance.onEvent(type, v);
				}
	  }
	 }
	}
}
