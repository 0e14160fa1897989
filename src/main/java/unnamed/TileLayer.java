package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TileLayer extends TileMap implements Renderable
{
	/** Sprite map containing tiles for this level. */
	public final SpriteSheet tileSprites;

	/** Optional parallax offset for tile levels. */
	public final Vector2 offset=new Vector2();

	/** Constructor. */
	public TileLayer(DataInputStream stream,SpriteSheet sprites) throws IOException
	{
		super(stream);
		tileSprites=sprites;
	}

	/** Reads a two-byte cell: low byte is the tile, high byte the transform. */
	public char readCell(DataInputStream stream) throws IOException
	{
		// The low byte comes first. Bytes 0x05,0x01 give 0x0105: frame 5 with transform 1.
		final int c1=stream.read();
		final int c2=stream.read();
		return (char)((c2 << 8)|c1);
	}

	/** Draws this tile level. */
	public final boolean draw(Graphics g,Scene scene)
	{
		int i,j,x,y;
		// get grid coords from current scene position
		int destX=(scene.currentPos.px-offset.px)/tileSprites.frameSize.px;
		int destY=(scene.currentPos.py-offset.py)/tileSprites.frameSize.py;
		int endX=((scene.currentPos.px-offset.px+scene.offset.px)/tileSprites.frameSize.px)+1;
		int endY=((scene.currentPos.py-offset.py+scene.offset.py)/tileSprites.frameSize.py)+1;
		// Division truncates toward zero, so a view left of or above the layer starts one cell
		// further back, in the cell it is in.
		if ((scene.currentPos.px-offset.px)%tileSprites.frameSize.px < 0)
		{
			destX--;
		}
		if ((scene.currentPos.py-offset.py)%tileSprites.frameSize.py < 0)
		{
			destY--;
		}

		// flag 0x20 wraps the map horizontally, 0x40 vertically
		if ((flags & 0x20) != 0x20)
		{
			// Clamping applies only without wrap. With wrap, out-of-range indices are folded back
			// in the loops below.
			if (destX < 0)
			{
					destX=0;
			}
			if (endX >= size.px)
			{
				endX=size.px;
			}
		}

		if ((flags & 0x40) != 0x40)
		{
			if (destY < 0)
			{
				destY=0;
			}
			if (endY >= size.py)
			{
				endY=size.py;
			}
		}

		boolean drawn=false;
		final int frameWidth=tileSprites.frameSize.px;
		final int frameHeight=tileSprites.frameSize.py;
		final char[][] array=tiles;
		// cache data and loop optimization
		boolean wrapX=((flags & 0x20) == 0x20);
		boolean wrapY=((flags & 0x40) == 0x40);
		char tile;
		int mapW=size.px;
		int mapH=size.py;
		x=destX*frameWidth;
		for (i=destX;i<endX;++i)
		{
			int wrapCol=i;
			if (wrapX)
			{
				// Folding only ends if the map width is above 0. With width 10, -3 becomes 7 and
				// 12 becomes 2.
				while (0>wrapCol)
				{
					wrapCol+=mapW;
				}
				while (mapW<=wrapCol)
				{
					wrapCol-=mapW;
				}
			}
			y=destY*frameHeight;
			for (j=destY;j<endY;++j)
			{
				int wrapRow=j;
				if (wrapY)
				{
					while (0>wrapRow)
					{
						wrapRow+=mapH;
					}
					while (mapH<=wrapRow)
					{
						wrapRow-=mapH;
					}
				}
				tile=array[wrapCol][wrapRow];
				// A cell value of 0 is empty and is not drawn.
				if (tile > 0)
				{
					tileSprites.drawFrame(g,
										  x-scene.currentPos.px+offset.px,
										  y-scene.currentPos.py+offset.py,
										  tile&0xFF,
										  (Graphics.TOP|Graphics.LEFT),
										  (tile&0xFF00)>>8);
					drawn=true;
				}
				y+=frameHeight;
			}
			x+=frameWidth;
		}

		// True only if at least one tile was drawn.
		return drawn;
	}

	public void clear()
	{
		if (null != tileSprites)
		{
			tileSprites.dispose();
		}
	}
}
