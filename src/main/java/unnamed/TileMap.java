package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Holds logic for drawing and interacting with a 2D tile level. */
public class TileMap
{
	/** List node for this map. */
	public final ListNode listNode=new ListNode(this);

	/** Width and Height of the level. */
	public final Vector2 size;

	/** Mapping array of tile data. */
	public final char[][] tiles;

	/** Flags specifying map behavior. */
	public int flags;

	/**
	 * Constructor for creating map information and loading
	 * specific layer data.
	 * @param stream 	Stream to read the map data from.
	 */
	public TileMap(DataInputStream stream) throws IOException
	{
		// first determine exactly which features this map will use/implement
		final int features=stream.read();
		flags=features;

		// size of the level
		final int mapW=stream.readInt();
		// Header: one feature byte, the width, the height, then cells row by row. Tiles are
		// indexed [x][y].
		final int mapH=stream.readInt();

		// create our data tile array and specify bounds
		size=new Vector2(mapW,mapH);
		tiles=new char[size.px][size.py];

		// just read the data directly from the stream
		for (int y = 0;y<mapH;++y)
			for(int x = 0;x<mapW;++x)
			{
				// readCell is virtual. TileLayer reads two bytes here, before its own fields are
				// assigned.
				tiles[x][y]=readCell(stream);
			}
	}

	public char readCell(DataInputStream stream) throws IOException
	{
		return (char)stream.read();
	}

}
