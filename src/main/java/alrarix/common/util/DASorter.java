/*
 * Sorts the caller's array in place with the comparator and wraps it in a SortedResultSet for the
 * requested page, recording session key, page size and offset; a null array yields an empty result
 * with zero rows.
 */
package alrarix.common.util;

import java.util.Arrays;
import java.util.Comparator;

public class DASorter
{
	public static SortedResultSet getSortedResultSet(Object[] array, long lTotalRows, int nCurrentPage, int nRowsOnPage, long lSessionKey, Comparator comp)
	{
		SortedResultSet rs = null;
		
		if(array!=null)
		{
			Arrays.sort(array, comp);
			rs = new SortedResultSet(array,nCurrentPage, nRowsOnPage);             	
			rs.m_nTotalRows = array.length;
		}
		else
		{
			rs = new SortedResultSet();
			rs.m_nTotalRows = 0;
		}
		
		rs.m_lSessionKey = lSessionKey;           
		rs.m_nNextRows = nRowsOnPage;
		rs.m_nRowOffset = nCurrentPage;
		
		return rs;
	}

}
