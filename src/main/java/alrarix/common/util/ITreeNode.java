/*
 * Node that holds one object plus children, with single and batch add and remove, lookup and
 * count.
 */
package alrarix.common.util;

public interface ITreeNode
{
	public Object getObj();

	public void setObj( Object obj );

	public void addChild( Object o );

	public void addChilds( Object[] oa );

	public Object removeChild( Object o );

	public Object[] removeChilds( Object[] oa );

	public Object[] getChilds();

	public int getChildCount();

	public boolean existsChild( Object o );
}
