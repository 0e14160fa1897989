package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Object which uses a sprite source to load a sprite map and its data. */
public final class SpriteSheet
{
	/** Sprite frames of the map. */
	public Sprite[] frames;

	/** Number of columns in map. */
	public final int columns;

	/** Number of rows in map. */
	public final int rows;

	/** Size of each frame. */
	public final Vector2 frameSize=new Vector2();

	/** Number of reserved slots before the first frame. */
	public final int baseIndex;

	/** Constructor. */
	public SpriteSheet(final Image spriteSheet,final int numColumns,final int numRows,final int reservedIndex)
	{
		// column and row dimension
		columns=numColumns;
		rows=numRows;
		baseIndex=reservedIndex;

		int col=0,row=0;
		// zero columns or rows make one sprite of the whole image
		final boolean single=(0 == numColumns*numRows);
		// increment should be based on the number of columns and rows
		frames=new Sprite[(single?1:numColumns*numRows)+reservedIndex];
		// get the size of a frame using extracted map dimensions and/or slice size
		frameSize.px=spriteSheet.getWidth()/(single?1:numColumns);
		// Division is integer, so leftover edge pixels of the sheet belong to no frame.
		frameSize.py=spriteSheet.getHeight()/(single?1:numRows);

		// create various sprite frames from sprite source
		Image im;
		if (!single)
		{
			// animation frames
			for (col=0;col<numColumns;++col)
			{
				for (row=0;row<numRows;++row)
				{
					
					// A frame's slot is reservedIndex+row*columns+col. With 9 columns, row 1, col
					// 2 and none reserved, that is slot 11.
					im=Image.createImage(spriteSheet,
										 col*frameSize.px,
										 row*frameSize.py,
										 frameSize.px,
										 frameSize.py,
										 Sprite.TRANS_NONE);
					// generate a new image
					frames[(columns*row)+col+reservedIndex]=new Sprite(im);
				}
			}
		}
		else
		{
			// single-sprite image
			im=spriteSheet;
			frames[reservedIndex]=new Sprite(im);
		}
	}
	
	/**
	 * Draw a specific frame of the sprite parsed from the sprite final Image.
	 * @param g 			Graphics context to draw on.
	 * @param x 			Horizontal position in pixels to draw at.
	 * @param y 			Vertical position in pixels to draw at.
	 * @param frame 		Index of the frame to draw.
	 * @param anchor 		Current drawing anchor point (horizontal/vertical).
	 * @param transform 	Specific angle/transform to render with.
	 */
	public final void drawFrame(final Graphics g,
								int x,
								int y,
								int frame,
								int anchor,
								int transform)
	{
		// An index outside frames throws, while an empty slot draws nothing.
		final Sprite finalSprite=frames[frame];
		if (null != finalSprite)
		{
			GameUtil.drawSprite(g,finalSprite,x,y,anchor,transform);
		}
	}

	public final int getFrameCount()
	{
		return frames.length;
	}

	/** resource management */

	public final boolean[] markUsed(final char[][] tiles,boolean[] table)
	{
		// mark this sheet as using 'tiles' from a collision map
		if (null == table)
		{
			table=new boolean[frames.length];
		}

		final int length=tiles.length;
		int subLength;
		int x,y;
		for (y=0;y<length;++y)
		{
			subLength=tiles[y].length;
			for (x=0;x<subLength;++x)
			{
				// Only the low byte, the frame, is used. It must be below frames.length.
				table[tiles[y][x]&0xFF]=true;
			}
		}

		return table;
	}

	public final void keepOnly(boolean[] keepTable)
	{
		// scan this sheet and remove references to tiles which at not marked
		// as tiles being used in a given collision level map
		for (int i=0;i<frames.length;++i)
		{
			// keepTable must be at least as long as frames. Unmarked slots are cleared.
			if (false == keepTable[i])
			{
				frames[i]=null;
			}
		}
	}

	public final void releaseTiles(final char[][] tiles)
	{
		// remove all tiles used in a given collision level map
		int x,y;
		final int length=tiles.length;
		int subLength;
		for (y=0;y<length;++y)
		{
			subLength=tiles[y].length;
			for (x=0;x<subLength;++x)
			{
				// This clears every frame the map uses, including frames that other maps share.
				frames[tiles[y][x]&0xFF]=null;
			}
		}
	}

	public void dispose()
	{
		if (null != frames)
		{
			// release sprite objects from this sprite sheet
			for (int i=0;i<frames.length;++i)
			{
				frames[i]=null;
			}
		}
		frames=null;
	}
}
