package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject implements Renderable
{
	/** Position of the base of the object, which is a square of [size] dimensions. */
	public final Vector2 position=new Vector2();

	/**
	 * Base size/dimension of the object used for calculating collision bounds and plotting to be drawn.
	 * Usually set when creating a sprite for an object.
	 */
	public final Vector2 size=new Vector2();

	/** An optional offset from the base position used for calculating collision bounds and plotting to be drawn. */
	public final Vector2 offset=new Vector2();

	/** Per-frame velocity. */
	public final Vector2 velocity=new Vector2();

	/**
	 * Whether or not this object is active and should be processed and/or drawn.
	 * Set this to 'false' when an object is no longer needed.
	 */
	public boolean active;

	/**
	 * Multi-purpose variable used for life of the object or as general data storage.
	 * When decreased to zero the object is set to be inactive.
	 */
	public int life;

	/** Group the object belongs to, used for collisions. */
	public int group;

	/** Specified frame from the sprite map stored at the sprite reference. */
	public int frame;

	/** Transform to be applied when rendered. */
	public int transform;

	/** Reference to sprite map used for rendering the object. */
	public SpriteSheet sprite;

	/** Node in the update list. */
	public final ListNode updateNode=new ListNode(this);

	/** Node in the collision list. */
	public final ListNode collideNode=new ListNode(this);

	/** Node in the render list. */
	public final ListNode drawNode=new ListNode(this);

	/** Constructor. */
	public GameObject()
	{
		// A group of -1 matches every other group in damageFrom.
		group=-1;
	}

	/**
	 * Set the object's sprite to match the given name.
	 * @param spriteName Name of the sprite to set to.
	 * @return Whether or not the sprite was found.
	 */
	public boolean setSpriteNamed(String spriteName)
	{
		return setSprite(GameEngine.getCached(spriteName));
	}

	/**
	 * Set the object's sprite to match the given reference to a sprite map.
	 * @param spriteReference Sprite map reference.
	 * @return Whether or not the sprite reference was set.
	 */
	public boolean setSprite(SpriteSheet spriteReference)
	{
		// The reference is stored even when null. On null the other fields keep their old values
		// and false is returned.
		sprite=spriteReference;
		if (null != spriteReference)
		{
			// The frame size becomes the object size, so collision bounds follow the sprite. A
			// valid sprite also revives the object with life 1.
			size.copyFrom(spriteReference.frameSize);
			offset.set(0,0);
			active=true;
			frame=0;
			life=1;
			transform=0;
			return true;
		}
		else
		{
			return false;
		}
	}

	/** Main update for the object, which should be defined in an extended class. */
	public abstract void update();

	/** Default drawing for the object. */
	public boolean draw(Graphics g,Scene scene)
	{
		// The centre anchor makes position the centre of the drawn frame. Subtracting the scene
		// position turns world into screen coordinates.
		sprite.drawFrame(g,
						 position.px-scene.currentPos.px,
						 position.py-scene.currentPos.py,
						 frame,
						 (Graphics.HCENTER|Graphics.VCENTER),
						 transform);
		return true;
	}

	/**
	 * Whether or not the object should be considered for drawing.
	 * @return True if this object is whithin view.
	 */
	public boolean isVisible()
	{
		return true;
	}

	/**
	 * Whether or not the object has been destroyed, but still needs to be cleaned up.
	 * @return True if the object's life has run out.
	 */
	public boolean isDead()
	{
		return false;
	}

	/**
	 * Whether or not this object overlaps the visible area of a scene.
	 * @param scene Scene whose view is checked.
	 * @return Whether or not overlap was registered.
	 */
	public boolean collidesWith(Scene scene)
	{
		if (active)
		{
			// The box starts half a size up and left of position, matching the centred drawing.
			// The view box has its top at 0, width scene.offset.px and height screenRect.py.
			Vector2.tempCenter.set(position.px-(size.px/2),position.py-(size.py/2));
			Vector2.tempHalf.set(scene.currentPos.px,0);
			Vector2.tempOffset.set(scene.offset.px,GameEngine.screenRect.py);
			return Vector2.overlaps(Vector2.tempCenter,size,Vector2.tempHalf,Vector2.tempOffset);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Damage this object takes from touching another, based on their groups.
	 * @param other Other object, or null for a tile.
	 * @return The damage: 0 from an object when this one has no group or shares its group,
	 *         otherwise 1.
	 */
	public int damageFrom(GameObject other)
	{
		// A null other always gives 1.
		if (null != other && (-1 == group || group == other.group))
		{
			return 0;
		}
		return 1;
	}

	/**
	 * Reduce the life of the object.
	 * @param damage Amount to reduce by.
	 */
	public void reduceLife(int damage)
	{
		// Life is not clamped, so it may go negative. Any value of 0 or less deactivates the
		// object.
		life-=damage;
		if (0>=life)
		{
			active=false;
		}
	}

	/** Disassociate with a sprite reference. */
	public void clearSprite()
	{
		sprite=null;
	}

	/** Case specific clean-up to prevent memory leaks. */
	public abstract void clear();
}
