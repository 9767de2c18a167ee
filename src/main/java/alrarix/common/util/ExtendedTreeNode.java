/*
 * Extends the child-map tree node with a second map, so each node holds its own set of elements
 * beside its children. Subclasses decide how elements are added and removed. The concrete methods
 * here only read m_mapElement, and the "All" variants recurse through m_mapChild, casting each
 * child value to ExtendedTreeNode.
 */
package alrarix.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ExtendedTreeNode extends AbstractTreeNode
{
	/**
	 * Elements are looked up by key (existsElement) but returned as map values (getElements), so
	 * both sides of each entry matter to subclasses.
	 */
	protected Map m_mapElement;

	public ExtendedTreeNode()
	{
		super();
		m_mapElement = new HashMap();
	}

	public ExtendedTreeNode( Object o )
	{
		super( o );
		m_mapElement = new HashMap();
	}

	public ExtendedTreeNode( Object o, int a_nChildCapacity, int a_nElementCapacity )
	{
		super( o, a_nChildCapacity );
		m_mapElement = new HashMap( a_nElementCapacity );
	}

	/**
	 * The element map is kept as given, so changes made through the caller's reference show up in
	 * this node; a null map makes every element method throw NullPointerException.
	 */
	public ExtendedTreeNode( Object o, Map a_mapChild, Map a_mapElement )
	{
		super( o, a_mapChild );
		m_mapElement = a_mapElement;
	}

	public abstract void addElement( Object a_oElement );

	public abstract void addElements( Object[] a_oaElement );

	public abstract Object removeElement( Object a_oElement );

	public abstract Object[] removeElements( Object[] a_oaElement );

	@Override
	public abstract void removeAll();

	public ArrayList getElements()
	{
		ArrayList elements = new ArrayList();
		for ( Iterator iter = m_mapElement.values().iterator(); iter.hasNext(); )
			elements.add( iter.next() );
		return elements;
	}

	/**
	 * This node's elements come first, then each child's subtree, depth-first in the child map's
	 * iteration order.
	 */
	public ArrayList getAllElements()
	{
		ArrayList elements = new ArrayList();
		elements.addAll( getElements() );
		for ( Iterator iter = m_mapChild.values().iterator(); iter.hasNext(); )
			elements.addAll( ( (ExtendedTreeNode)iter.next() ).getAllElements() );
		return elements;
	}

	public int getElementCount()
	{
		return m_mapElement.size();
	}

	public int getAllElementCount()
	{
		int count = m_mapElement.size();
		for ( Iterator iter = m_mapChild.values().iterator(); iter.hasNext(); )
			count += ( (ExtendedTreeNode)iter.next() ).getAllElementCount();
		return count;
	}

	public boolean existsElement( Object a_oElement )
	{
		return m_mapElement.containsKey( a_oElement );
	}
}
