/*
 * Mutable integer 2D vector with helpers for box overlap, point containment and distance tests;
 * the static temp vectors are shared scratch space, filled by callers and by overlapsCentered.
 */
package unnamed;

public final class Vector2
{

	/**
	 * Shared by every caller, so overlapsCentered overwrites tempCenter and tempHalf and loses
	 * anything set in them beforehand.
	 */
	public static final Vector2 tempCenter=new Vector2();
	public static final Vector2 tempHalf=new Vector2();
	public static final Vector2 tempOffset=new Vector2();
	
	/** Horizontal value */
	public int px;

	/** Vertical value */
	public int py;

	/** Constructor. */
	public Vector2()
	{

	}

	/**
	 * Overloaded constructor.
	 * @param x Horizontal value for this vector.
	 * @param y Vertical value for this vector.
	 */
	public Vector2(int x,int y)
	{
		px=x;
		py=y;
	}

	public final void set(int x,int y)
	{
		px=x;
		py=y;
	}

	public final void copyFrom(Vector2 vec)
	{
		px=vec.px;
		py=vec.py;
	}

	public final void add(final Vector2 vec)
	{
		px+=vec.px;
		py+=vec.py;
	}

	public final static boolean overlaps(Vector2 aPos,Vector2 aSize,Vector2 bPos,Vector2 bSize)
	{
		// Boxes are a corner plus a size, and touching edges count: a at x 0 with width 10 and b
		// at x 10 give 0>20 and 10>10, both false, so they overlap.
		if ((aPos.px > (bPos.px+bSize.px)) ||
			(bPos.px > (aPos.px+aSize.px)) ||
			(aPos.py > (bPos.py+bSize.py)) ||
			(bPos.py > (aPos.py+aSize.py)))
		{
			return false;
		}

		return true;
	}

	public final static boolean overlapsCentered(Vector2 aPos,Vector2 aSize,Vector2 bPos,Vector2 bSize)
	{
		// Half sizes truncate, so an odd size 5 spans 2 on each side of the centre.
		tempCenter.set(aSize.px/2,aSize.py/2);
		tempHalf.set(bSize.px/2,bSize.py/2);

		if ((aPos.px-tempCenter.px > (bPos.px+tempHalf.px)) ||
			(bPos.px-tempHalf.px > (aPos.px+tempCenter.px)) ||
			(aPos.py-tempCenter.py > (bPos.py+tempHalf.py)) ||
			(bPos.py-tempHalf.py > (aPos.py+tempCenter.py)))
		{
			return false;
		}

		return true;
	}

	public final static boolean containsPoint(final Vector2 point,final Vector2 origin,final Vector2 extents)
	{
		// Both bounds are inclusive, so origin 0 with extent 10 contains 10.
		if (point.px < origin.px)
		{
			return false;
		}

		if (point.py < origin.py)
		{
			return false;
		}

		if (point.py > (origin.py+extents.py))
		{
			return false;
		}

		if (point.px > (origin.px+extents.px))
		{
			return false;
		}

		return true;
	}

	public final static boolean isWithinDistance(final Vector2 origin,final Vector2 destination,final int distSquared)
	{
		final int x=destination.px-origin.px;
		final int y=destination.py-origin.py;
		// The squared distance is compared to distSquared, so pass the radius squared. Points (0,0)
		// and (3,4) give 25, which is not below 25.
		return (x*x)+(y*y) < distSquared;
	}
}
