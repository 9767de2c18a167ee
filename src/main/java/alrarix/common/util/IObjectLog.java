/*
 * Lets an object describe itself at a detail level from 0 (none) to 3 (full).
 */
package alrarix.common.util;

public interface IObjectLog
{
	public int LEVEL0_NOLOG = 0;
	public int LEVEL1_ID_NAME = 1;
	public int LEVEL2_SIMPLE_INFORMATION = 2;
	public int LEVEL3_FULL_INFORMATION = 3;

	public String paramString( int a_nLevel );
}
