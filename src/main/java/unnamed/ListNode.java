package unnamed;

/**
 * This class makes up the ListNodes in the NodeList.
 */
public final class ListNode {

	/** The next element in this NodeList. */
	public ListNode next;

	/** The previous element in this NodeList. */
	public ListNode prev;

	/** The contained object itself. */
	public final Object item;
	
	/**
	 * Constructs the ListNode for an item.
	 */
	public ListNode(Object item) {
		super();
		// The item is fixed for the node's life; only the links change.
		this.item = item;
	}

}
