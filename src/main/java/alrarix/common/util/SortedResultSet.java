/*
 * Carries a window of rows copied from a larger array, along with a session key and row counters.
 * It serializes these through Externalizable, writing a version number ahead of the fields.
 * readExternal reads the fields only when that version matches.
 */
package alrarix.common.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;

public class SortedResultSet implements Externalizable
{
	private static final long serialVersionUID = 22000L;
    private static final long streamVersion = serialVersionUID;
    
    public long m_lSessionKey;

    /**
     * Neither constructor sets these public counters or the session key, so callers assign them
     * before writing.
     */
    public int m_nTotalRows;
    public int m_nNextRows;
    public int m_nRowOffset;

    public Object[] m_ResultArray;
	
	public SortedResultSet()
    {
		
	}
	
	public SortedResultSet( Object[] array,  int offset, int count )
    {
        if( array != null )
        {
            // The number of rows copied is min(count, length - offset); for example, length 10,
            // offset 8 and count 5 gives 2.
            int rowCount = ( array.length-offset > count) ? count : ( array.length-offset );

            // Array.newInstance keeps the source's runtime component type, so a String[] source
            // yields a String[] copy.
            m_ResultArray = (Object[])Array.newInstance(
                array.getClass().getComponentType() , rowCount );

            System.arraycopy( array, offset, m_ResultArray, 0,  rowCount);

        }
        else
		{
			m_ResultArray = null;
		}

        // The offset is recorded even when the array is null.
        m_nRowOffset = offset;
	}
    

	public Object[] getResultArray()
    {
		return m_ResultArray;
	}
    
    public void writeExternal(ObjectOutput aOut) throws IOException
    {
        aOut.writeLong( streamVersion );
        
        aOut.writeLong( m_lSessionKey );
        aOut.writeInt( m_nTotalRows );
        aOut.writeInt( m_nNextRows );
        aOut.writeInt( m_nRowOffset );
        
        aOut.writeObject( m_ResultArray );
    }
    
    public void readExternal(ObjectInput aIn)
        throws IOException, ClassNotFoundException
    {
        // If the version does not match, nothing more is read and every field keeps its current
        // value.
        if( aIn.readLong() == streamVersion )
        {
            m_lSessionKey = aIn.readLong();
            m_nTotalRows  = aIn.readInt();
            m_nNextRows   = aIn.readInt();
            m_nRowOffset  = aIn.readInt();

			m_ResultArray = (Object[])aIn.readObject();
        }
    }
}
