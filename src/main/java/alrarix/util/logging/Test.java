/*
 * Holds an id string and an int; its toString prints only the int.
 */
package alrarix.util.logging;

class Test
{
	String m_szObjectID;

	int i;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return i+"";
	}
}
