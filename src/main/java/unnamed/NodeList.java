/*
 * Doubly linked list of ListNode entries that tracks head, tail and a size count; nodes are linked
 * in at either end and unlinked in constant time without searching.
 */
package unnamed;

public final class NodeList
{
	public ListNode head;
	public ListNode tail;
	public int size;

	public NodeList()
	{

	}

	public final void clear()
	{
		ListNode n=head;
		ListNode m;
		while (null != n)
		{
			m=n.next;
			n.next=null;
			n.prev=null;
			n=m;
		}
		head=null;
		tail=null;
		size=0;
	}

	public final boolean isEmpty()
	{
		return head==null;
	}

	public final void addFirst(ListNode node)
	{
		node.next=head;
		node.prev=null;
		if (null != head)
		{
			head.prev=node;
		}
		else
		{
			tail=node;
		}
		head=node;
		size++;
	}

	public final void addLast(ListNode node)
	{
		node.prev=tail;
		node.next=null;
		if (null != tail)
		{
			tail.next=node;
		}
		else
		{
			head=node;
		}
		tail=node;
		size++;
	}

	/**
	 * The node must belong to this list: its neighbours are relinked and size drops, but the
	 * node's own next and prev stay set.
	 */
	public final void remove(ListNode node)
	{
		final ListNode next=node.next;
		final ListNode prev=node.prev;
		if (null == next)
		{
			tail=prev;
		}
		else
		{
			next.prev=prev;
		}
		if (null == prev)
		{
			head=next;
		}
		else
		{
			prev.next=next;
		}
		size--;
	}

}
