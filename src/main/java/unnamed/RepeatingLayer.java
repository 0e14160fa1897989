package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Used to hold a grid of background tiles. 
 * The image tiles can be scrolled automatically.
 */
public class RepeatingLayer implements Renderable {
 public final ListNode listNode = new ListNode(this);
 
	public final Image[][] tiles;

	public final int[] tileX;
	
	public final int[] tileY;
	
	public final Vector2 cellSize = new Vector2();
	
	public final Vector2 mapSize;
	
	public final Vector2 viewSize;
	
	public final Vector2 origin;
	
	public final int flags;
	
	/**
	 * Shared scratch position, rewritten for each column and cell in updateColumn and draw.
	 */
	public final Vector2 scratch = new Vector2();

 public final Scene body = new Scene();	
 
 public final NodeList effects = new NodeList();
 
 public final int color;

	public RepeatingLayer(final Vector2 viewSize, 
								      final Vector2 mapSize,
								      final Vector2 origin,
								      final int color,
								      final int flags) {
		// Scale the cell size for the current map up to the feature phone view size.
		this.viewSize = viewSize;

  this.color= color;
		// Integer division; e.g. a 176 wide view over 11 columns gives 16 pixel cells, and any
		// remainder is dropped.
		int p = viewSize.px / mapSize.px;
		int q = viewSize.py / mapSize.py;
		
		cellSize.set(p, q);
		
		this.flags = flags;
		
		// A wrapping layer keeps one extra column.
		if (1 == (1 & flags)) {
			// The extra wrapping column is added to the caller's mapSize object itself, not a
			// copy.
			mapSize.px++;
		}
		// Stored after the increment, so the arrays below include the extra wrapping column.
		this.mapSize = mapSize;
		
		tiles = new Image[mapSize.px][mapSize.py];
		tileX = new int[mapSize.px];
		tileY = new int[mapSize.py];
		
		this.origin = origin;

		for (int c = 0 ; c < mapSize.px ; c++) {
			// Columns start at absolute pixel positions, origin included; draw subtracts the scene
			// position.
			tileX[c] = (p * c) + origin.px;
		}
		
		for (int c = 0 ; c < mapSize.py ; c++) {
			tileY[c] = (q * c) + origin.py;
		}
		
		// Flag 0x10 shares a single image across all cells, so drawing into one cell changes every
		// cell.
		if (0x10 == (0x10 & flags)) {
			for (int x = 0; x < mapSize.px; x++) {
				for (int y = 0; y < mapSize.py; y++) {
					if (x == 0 && y == 0) {
						tiles[x][y] = GameUtil.createColorImage(p, q, color);
					} else {
						tiles[x][y] = tiles[0][0];
					}
				}
			}
		} else {
			for (int x = 0; x < mapSize.px; x++) {
				for (int y = 0; y < mapSize.py; y++) {
					tiles[x][y] = GameUtil.createColorImage(p, q, color);
				}
			}
		}
	}
	
	/**
	 * Refresh any new or modified rows and columns.
	 */
	public final void refresh() {
			// Initialize any map columns in our image buffer.
  for (int c = 0 ; c < mapSize.px ; c++) {
   updateColumn(c);
  }
  
  // Flag 8 empties the effects after the first full pass, and draw then skips updateColumn, so
  // effects draw only once.
  if (8 == (8 & flags)) {
		 effects.clear();
  }
	}
	
	/**
	 * Redraw the tiles of one column through the registered effects.
	 * @param col The column index.
	 */
	public final boolean updateColumn(final int col) {
	 boolean updated = false;

	 // col must lie in 0..mapSize.px-1.
	 scratch.px = tileX[col];
	 if (0x40 != 
		                       (0x40 & flags)) {
	  // Without flag 0x40, effects get positions relative to origin rather than absolute ones.
	  scratch.px -= origin.px;
	 }
	 
		for (int row = 0 ; row < mapSize.py ; row++) {
		 // Cells set to null by clear are skipped.
		 if (null != tiles[col][row]) {
  		scratch.py = tileY[row];
   	if (0x40 != 
			                       (0x40 & flags)) {
   		scratch.py -= origin.py;
   	}
   
    for (ListNode node = effects.head ; null != node ; node = node.next) {
	    // Flag 4 clears the cell to its colour once, before the first effect draws into it.
	    if (4 == 
			                         (4 & flags) && node == effects.head) {
	     tiles[col][row] = GameUtil.createColorImage(cellSize.px, 
					                                       	          cellSize.py, 
					                                       	          color);
	    }
     // The body is reloaded before every effect, so each effect gets this cell's position and size
     // whatever an earlier effect did to it.
     body.currentPos.copyFrom(scratch);
	    body.offset.copyFrom(cellSize);
	    body.startPos.copyFrom(scratch);

		   if (null != tiles[col][row]) {
		    updated |= ((Renderable) 
		    		        node.item).draw(tiles[col][row].getGraphics(), body);
		   }
		  }
		 }
		}
		
		return updated;
	}

	public final boolean draw(final Graphics g, final Scene body) {
		 boolean updated = false;
		 // Columns are only repositioned when the scene has moved from its start position.
		 if (body.startPos.px != body.currentPos.px ||
				 body.startPos.py != body.currentPos.py) {
				 
	   if (1 == 
			                         (1 & flags)) {
	    for (int i = 0 ; i < mapSize.px ; i++) {
	     // With flag 1 a column that scrolls fully off one side moves a whole map width to the
	     // other, e.g. 12 columns of 16 pixels jump 192.
	     if (tileX[i] + cellSize.px < body.currentPos.px) {
	      tileX[i] += (cellSize.px * mapSize.px);
	      if (8 != (8 & flags)) {
		      updated |= updateColumn(i);
	      }
	     } else if (tileX[i] > body.getX()) {
	      tileX[i] -= (cellSize.px * mapSize.px);
	      if (8 != (8 & flags)) {
		      updated |= updateColumn(i);
	      }
	     }
	    }
	   }
		 }
		 
			// The return value reflects only whether any tile was drawn; results from updateColumn
			// above are discarded.
			updated = false;
			for (int x = 0 ; x < mapSize.px ; x++) {
				scratch.px = tileX[x];
				for (int y = 0 ; y < mapSize.py ; y++) {
					scratch.py = tileY[y];
					if (null != tiles[x][y]) {
					 // Screen position is the cell's world position minus the scene's current
					 // position.
					 g.drawImage(tiles[x][y], scratch.px - body.currentPos.px, 
					 													  scratch.py - body.currentPos.py, 
					 													  Graphics.TOP | Graphics.LEFT);
					 updated = true;
					}
				}
			}
			
			return updated;
		}
	
	/**
	 * Delete the backing grid.
	 */
	public void clear() {
		for (int x = 0 ; x < mapSize.px ; x++) {
			for (int y = 0 ; y < mapSize.py ; y++) {
				tiles[x][y] = null;
			}
		}
	}
}
