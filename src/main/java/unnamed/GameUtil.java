package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// general methods
public class GameUtil
{

	public static SpriteSheet font;
	public static int glyphCount;
	public static int charWidth;

	public static void collectGarbage()
	{
		// let's collect some garbage!
		System.gc();
		Thread.yield();

	}

	public static void loadFont(Image img,
								final int cols,
								final int rows)
	{
		int w;
		SpriteSheet s;
		w=0;
		// glyphCount is set even if slicing fails, while font then stays null and charWidth stays
		// 0.
		glyphCount=cols*rows;
		try
		{
			s=new SpriteSheet(img,cols,rows,0);
			w=s.frameSize.px;
		}
		catch (Exception e)
		{
			s=null;
		}
		font=s;
		charWidth=w;
	}

	/* Image loading */
	public final static Image loadImage(final String name) throws Exception
	{
		try
		{
			// The first failure is taken as low memory. One retry follows a collection, and a
			// second failure propagates.
			return Image.createImage(name);
		}
		catch (Exception e)
		{
			collectGarbage();
		}

		return Image.createImage(name);
	}

	public final static Image createColorImage(int wth,int ht,int color)
	{
		Image i;
		// Each getGraphics call makes a new Graphics, so the colour is set on the one that fills.
		Graphics g;
		try
		{
			i=Image.createImage(wth,ht);
			(g=i.getGraphics()).setColor(color);
			g.fillRect(0,0,i.getWidth(),i.getHeight());
		}
		catch (Exception e)
		{
			collectGarbage();
			i=Image.createImage(wth,ht);
			(g=i.getGraphics()).setColor(color);
			g.fillRect(0,0,i.getWidth(),i.getHeight());
		}
		
		return i;
	}

	/* Fast sprite drawing
	<graphics> 		MUST be set up and ready for drawing (color, clipping, position)
	(x/y) 			top-left location to begin drawing
	(anchor) 		graphics anchor point to adjust position
	(transform) 	specific sprite transform
	*/
	public static final void drawPaintable(Graphics gr,
										 RgbSprite s,
										 final int x,
										 final int y,
										 final int anchorPoint,
										 final int transform)
	{
		s.draw(gr,x,y,anchorPoint);
	}
	
	public static final void drawSprite(Graphics gr,
										 Sprite s,
										 int x,
										 int y,
										 int anchor,
										 int transform)
	{
		int finX,finY;
		int newTransform=Sprite.TRANS_NONE;

		// transform translation
		if (0 < transform) // not none
		{
			// Engine transform codes 1 to 7 map onto MIDP Sprite transforms. Any other positive
			// value leaves no transform.
			if (1 == transform)
			{
				newTransform=Sprite.TRANS_MIRROR;
			}
			else if (2 == transform)
			{
				newTransform=Sprite.TRANS_MIRROR_ROT180;
			}
			else if (7 == transform)
			{
				newTransform=Sprite.TRANS_ROT270;
			}
			else if (3 == transform)
			{
				newTransform=Sprite.TRANS_ROT180;
			}
			else if (6 == transform)
			{
				newTransform=Sprite.TRANS_MIRROR_ROT270;
			}
			else if (5 == transform)
			{
				newTransform=Sprite.TRANS_MIRROR_ROT90;
			}
			else if (4 == transform)
			{
				newTransform=Sprite.TRANS_ROT90;
			}
			s.setTransform(newTransform);
		}
		else
		{
			s.setTransform(Sprite.TRANS_NONE);
		}

		// draw anchor adjustment
		// horizontal
		finX=x;
		// Bits 8, 1, 32 and 2 are Graphics.RIGHT, HCENTER, BOTTOM and VCENTER. Sprite positions
		// are top-left, so they are emulated here.
		if (8 == (anchor & 8))
		{
			finX-=s.getWidth();
		}
		else if (1 == (anchor & 1))
		{
			// center the sprite on X
			finX-=s.getWidth()/2;
		}

		// vertical
		finY=y;
		if (32 == (anchor & 32))
		{
			finY-=s.getHeight();
		}
		else if (2 == (anchor & 2))
		{
			// center the sprite on Y
			finY-=s.getHeight()/2;
		}

		// draw adjusted position and flipping
		s.setPosition(finX,finY);
		s.paint(gr);
	}

	/* Set draw color
	<gr> instance to change color for
	<clr> hexadecimal value (RGB)

	Notes:
	- This method FORCES color change
	- This method will NOT do any conversion on the color
	*/
	public static final void setColor(Graphics gr,final int clr)
	{
		// assign the color
		gr.setColor(clr);
	}

	/* Special text rendering
	<gr> 		must be configured and ready for drawing
	<text> 		characters to be drawn
	<x/y> 		position (adjusted by alignment)
	<alignment> graphics anchor bits (horizontal defaults to LEFT, vertical to TOP)
	*/
	public static final void drawText(Graphics gr,
										final char[] text,
										int x,
										int y,
										final int alignment)
	{
		int anc,i,c,d;
		final int length=text.length;

		// horizontal alignment is applied to x, glyphs are always anchored left
		if (Graphics.HCENTER == (alignment & Graphics.HCENTER))
		{
			// With 4 characters of width 8, centring moves x left by 16.
			x-=(length*charWidth)/2;
		}
		else if (Graphics.RIGHT == (alignment & Graphics.RIGHT))
		{
			x-=length*charWidth;
		}
		anc=Graphics.LEFT;

		// vertical alignment
		if (Graphics.VCENTER == (alignment & Graphics.VCENTER))
		{
			anc|=Graphics.VCENTER;
		}
		else if (Graphics.BOTTOM == (alignment & Graphics.BOTTOM))
		{
			anc|=Graphics.BOTTOM;
		}
		else
		{
			// top is DEFAULT
			anc|=Graphics.TOP;
		}

		// process the text
		for (i=0;i<length;++i)
		{
			c=text[i];
			// A value of 256 marks an unknown character. It is skipped only while glyphCount is
			// 256 or less, but still takes up a character's width.
			d=256;
			if ('a' <= c && 'z' >= c)
			{
				// Letters ignore case and map to 0 to 25, and digits to 26 to 35. For example "A1"
				// draws glyphs 0 and 27.
				d=c-'a';
			}
			else if ('A' <= c && 'Z' >= c)
			{
				d=c-'A';
			}
			else if ('0' <= c && '9' >= c)
			{
				d=26+(c-'0');
			}
			else if (' ' == c)
			{
				// space
				x+=charWidth;
				continue;
			}
			else
			{
				// special characters
				switch(c)
				{
					case '.':d=37;break;
					case ',':d=36;break;
					case '-':d=38;break;
					case '\'':d=39;break;
					case '!':d=40;break;
					case '?':d=41;break;
					case '+':d=42;break;
					case '=':d=43;break;
					case '*':d=44;break;
					default:break;
				}
			}
			// draw the character
			if (d < glyphCount)
			{
				font.drawFrame(gr,x,y,d,anc,0);
			}
			x+=charWidth;
		}
	}

	/* Save record
	<name> unique name to identify save data
	<names> array to save as data
	<values> array to save

	Notes:
	- Overwrites anything with same name
	*/
	public static void saveRecords(final String name,String[] names,int[] values)
	{
		RecordStore rs;
		ByteArrayOutputStream bo;
		DataOutputStream dos;
		int i;
		byte[] data;

		// clear previous records from the memory
		try
		{
			// The old store is deleted so that the new records get IDs 1..n in array order, which
			// loadRecords relies on.
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
			// weren't there
		}

		rs=null;
		try
		{
			rs=RecordStore.openRecordStore(name,true);
			for (i=0;i<names.length;++i)
			{
				// store the records into the database
				bo=new ByteArrayOutputStream();
				dos=new DataOutputStream(bo);
				dos.writeUTF(names[i]);
				dos.writeInt(values[i]);
				data=bo.toByteArray();
				dos.close();
				bo.close();
				// Each record holds one UTF name followed by one int. Write errors are swallowed,
				// which may leave a partial store.
				rs.addRecord(data,0,data.length);
			}
		}
		catch(Exception e)
		{
			// wasn't possible to write to the memory
		}

		if (null != rs)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception e)
			{

			}
		}
	}

	/* Load record
	<name> unique name to identify save data
	<names> array to load as data
	<values> array to load

	Notes:
	- Must already be match of arrays size (names/values), as saved
	- Saves the given arrays as new records if none can be loaded
	*/
	public static void loadRecords(String name,String [] names,int [] values)
	{
		RecordStore rs;
		ByteArrayInputStream bi;
		DataInputStream dis;
		int i;

		rs=null;
		try
		{
			rs=RecordStore.openRecordStore(name,false);
			for(i=0;i < names.length;++i)
			{
				// Record IDs start at 1, so entry i is record i+1.
				bi=new ByteArrayInputStream(rs.getRecord(i+1));
				dis=new DataInputStream(bi);
				names[i]=dis.readUTF();
				values[i]=dis.readInt();
				dis.close();
				bi.close();
			}
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception e)
				{

				}
			}
		}
		catch(Exception e)
		{
			// the records could not be read
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception e2)
				{

				}
			}
			// create default stored records
			GameUtil.saveRecords(name,names,values);
		}
	}

	// MIDI music
	public static Player[] players;
	public static Player queuedMusic;
	public static boolean musicLoop;
	public static Player currentMusic;
	public static int volume=1; // 0-1

	/** Allocate the audio player slots. */
	public static void initPlayers(int times)
	{
		// The argument is ignored and the slot count is always 8.
		players=new Player[8];
	}

	/** Set audio volume HIGH or LOW. */
	public static void setVolume(int val)
	{
		volume=val;
		for (int i=0;i<players.length;++i)
		{
			try
			{
				// Empty slots throw and are skipped by the catch.
				players[i].realize();
				VolumeControl vc=(VolumeControl)((Controllable)players[i]).
					getControl("VolumeControl");
				// Volume 1 gives level 50, and 0 mutes.
				vc.setLevel(val*50);
				vc.setMute(val==0);
			}
			catch (Exception e)
			{

			}
		}
	}

	/** Play a stream of MIDI sound data. */
	public static void playMidi(byte[] music,boolean looped)
	{
		if(music.length==0)
			return; // no music!!!
		try
		{
			Player p;
			p=Manager.createPlayer(new ByteArrayInputStream(music),"audio/midi");
			p.prefetch();
			queueMusic(p,looped);
		}
		catch (Exception e)
		{

		}
	}

	/** Queue a MIDI stream for playing. */
	public static void queueMusic(Player player,boolean looping)
	{
		if(player==null||volume==0)
		{
			// ignore null streams and if in mute mode
		}
		else
		{
			try
			{
				// queue the music
				if (false == musicLoop)
				{
					queuedMusic=player;
					musicLoop=looping;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/** Actually start playing a queued MIDI stream. */
	public static void playQueued()
	{
		// Queued music plays when no track plays, or when it loops and differs from the current
		// one.
		if (queuedMusic != null && ((null == currentMusic ||
									   currentMusic.getState() != Player.STARTED) ||
									  (true==musicLoop&&(currentMusic != queuedMusic))))
		{
			try
			{
				// play the queued music
				if (null != currentMusic)
				{
					currentMusic.stop();
				}
				currentMusic=queuedMusic;
				// configure sound
				VolumeControl vc=(VolumeControl)((Controllable)currentMusic).
					getControl("VolumeControl");
				vc.setLevel(volume*50);
				vc.setMute(volume==0);
				// start the music
				currentMusic.start();
			}
			catch (Exception e)
			{

			}
			// The queue is cleared even when starting failed.
			queuedMusic=null;
			musicLoop=false;
		}
	}

	public static byte[] loadResource(
		final String path, // path
		int id) // index of section to load
		throws Exception
	{
		byte[] theResult = null;
		int imgCount=0;
		int i,read,size,offset;
	
		DataInputStream in
			= new DataInputStream(path.getClass().getResourceAsStream(path));
	
		// read the number of separate resource sections in the package
		imgCount=in.readByte();

		// read all the section offsets
		int[] offset_pointers = new int[imgCount];
		for (i=0;i<imgCount;++i)
		{
			offset_pointers[i]=in.readInt();
		}
		
		// A section's length is the gap to the next offset. Offsets 0,100,250 make section 1
		// 250-100=150 bytes long.
		size=offset_pointers[id+1]-offset_pointers[id];
		theResult=new byte[size];
		read=0;
		offset=0;
		
		// read the requested section
		in.skipBytes(offset_pointers[id]);
		read=in.read(theResult,offset,size);
		offset+=read;size-=read;
		while((read!=-1)&&(size>0))
		{
			read=in.read(theResult,offset,size);
			offset+=read;size-=read;
		}
		
		in.read(theResult,0,size);
		in.close();
		
		return theResult;
	}

	/** Loads a specific image based on a section number. */
	public static Image loadResourceImage(final String path /* path */,
											int index /* index of section to load */)
											throws Exception
	{
		byte[] data;
		
		data=GameUtil.loadResource(path,index);
		
		return Image.createImage(data,0,data.length);
	}

	/**
	 * Builds an 8.8 fixed value. (2,5) gives 5*256/10=128 plus 512, which is 640 (2.5). (-2,5)
	 * gives -640.
	 */
	public static final int toFixedDecimal(int wholeValue,int fractionalValue)
	{
		final int decDigits=10;
		int scale;
		int fpPart;

		// get the number of digits after the decimal point
		for (scale=10;scale<(decDigits*decDigits*decDigits*decDigits*decDigits);scale*=decDigits)
		{
			if (fractionalValue<scale)
			{
				break;
			}
		}

		// a fraction with too many digits is dropped
		if (scale>=(decDigits*decDigits*decDigits*decDigits*decDigits))
		{
			return (wholeValue<<8);
		}

		// assemble and return the fixed point number
		if (wholeValue>=0)
		{
			fpPart=((fractionalValue<<8)/scale);
			fpPart+=(wholeValue<<8);
		}
		else //number is negative
		{
			fpPart=((fractionalValue<<8)/scale);
			fpPart=-fpPart;
			fpPart+=(wholeValue<<8);
		}
		return fpPart;
	}

	public static final int fromFixed(final int fixedValue)
	{
		// The arithmetic shift rounds down, so -640 becomes -3, not -2.
		return (fixedValue>>8);
	}
	
	public static final int toFixed(final int value)
	{
		return (value<<8);
	}

}
