/*
 * Maps the integer database vendor codes below to names held in a table built when the class
 * loads; getDBName translates a code into an index of that table.
 */
package alrarix.common.util;

/**
 * DB Vendor 이름을 int로 1:1 대응 시켜 놓음
 */
public final class DBSource
{
    public static final int UNKNOWN = 0;
    public static final int ORACLE8X = 2;
    public static final int SQLSERVER = 3;
    public static final int SYBASE = 4;
    public static final int INFORMIX = 5;
    public static final int DB2 = 6;
    public static final int UNISQL = 7; 
    public static final int ALTIBASE = 8;
    public static final int CUBRID = 9;
    
    /**
     * vendor 코드에 따른 DB명 받기
     */
    public static String getDBName(int vendor)
    {
		String sName = "";    	
    
		// Table indexes do not follow the code values: ORACLE8X (2) reads dbNames[8] and INFORMIX
		// (5) reads dbNames[2]. UNKNOWN, 1 and any other unlisted code fall to dbNames[0].
		switch(vendor)
		{
		   case ORACLE8X:
		      sName = dbNames[8];
		      break;
		   case SQLSERVER:
		        sName = dbNames[3];
		        break;
		   case SYBASE:
		        sName = dbNames[4];
		        break;
		   case INFORMIX:
		        sName = dbNames[2];
		        break;
		   case DB2:
		        sName = dbNames[5];
		        break;
		   case UNISQL:
		        sName = dbNames[7];
		        break;
		   case ALTIBASE:
		    	sName = dbNames[1];
		    	break;
		   case CUBRID:
		   		sName = dbNames[6];
		   		break;
		   default:
		   		sName =dbNames[0];
		   		break;		 
		}
		return sName;   	
    }
    
	private static char[] toXoredChars(String plainText)
	{
		char[] chars = plainText.toCharArray();
		
		// Only a one-character string is changed, XORed with 99.
		if(chars.length == 1)
		{
			chars[0] ^= (char)99;
		}
		
		return chars;
	}
	
	private static String fromXoredChars(char[] chars)
	{
		for(int i = 0, s = chars.length; i < s; i++)		
		{
			char key = (char)0;
			
			// The key cycles with the index modulo 5 through 60, 57, 6, 56 and 99; index 6 gives 6
			// % 5 = 1 and key 57.
			switch(i % 5)
			{
				case 0:
					key = (char)60;
					break;
				case 1:
					key = (char)57;
					break;
				case 2:
					key = (char)6;
					break;
				case 3:
					key = (char)56;
					break;
				default:
					key = (char)99;
			}
			
			chars[i] ^= key;
		}
		
		return new String(chars).intern();
	}
    
    private static final String[] dbNames = 
    {
    	fromXoredChars(toXoredChars("")),
    	fromXoredChars(toXoredChars("")),
    	fromXoredChars(toXoredChars("")),
    	fromXoredChars(toXoredChars("")),
    	fromXoredChars(toXoredChars("")),
    	fromXoredChars(toXoredChars("")),
    	fromXoredChars(toXoredChars("")),
    	fromXoredChars(toXoredChars("")),
    	fromXoredChars(toXoredChars(""))
    };    
    
}
