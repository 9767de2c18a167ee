/*
 * Pairs one payload object with a map of child nodes. The constructors differ only in how that map
 * is created, and subclasses decide how children are keyed and cleared.
 */
package alrarix.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Tree node holding an object and its child nodes (m_mapChild).
 */
public abstract class AbstractTreeNode implements ITreeNode
{
	protected Object m_obj;

	protected Map m_mapChild;

	public AbstractTreeNode()
	{
		this( null );
	}

	public AbstractTreeNode( Object o )
	{
		this( o, new HashMap() );
	}

	public AbstractTreeNode( Object o, int a_nChildCapacity )
	{
		this( o, new HashMap( a_nChildCapacity ) );
	}

	/**
	 * The map is kept as given, not copied.
	 */
	public AbstractTreeNode( Object o, Map a_mapChild )
	{
		m_obj = o;
		m_mapChild = a_mapChild;
	}

	public Object getObj()
	{
		return m_obj;
	}

	public void setObj( Object obj )
	{
		m_obj = obj;
	}

	public abstract void removeAll();
}
