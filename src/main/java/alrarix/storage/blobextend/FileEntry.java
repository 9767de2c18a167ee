/*
 * Value holder for one extended-BLOB item. BlobWorkspace creates it with a name and a path
 * relative to the work directory, and buildParams reads the path back. It also defines kind
 * numbers and four text constants built through its own decrypt.
 */
package alrarix.storage.blobextend;

public class FileEntry
{
	public static final int	KIND_FIRST	= 0 ;
	public static final int	KIND_SECOND	= 1 ;
	public static final int	KIND_THIRD	= 2 ;

	public static final String PRIMARY_TEXT;

	public static final String SECONDARY_TEXT;

	public static final String TERTIARY_TEXT;

	/**
	 * Field initializers and static blocks run in textual order, so this constant is set before
	 * the block below fills the other three.
	 */
	public static final String QUATERNARY_TEXT = decrypt (toChars ("")) ;

	// 확장 BLOB 대상의 이름
	private String	name ;

	// 확장 BLOB 대상의 경로
	private String	path ;

	// 확장 BLOB 대상의 크기
	private long size ;

	static
    {
        SECONDARY_TEXT = decrypt (toChars ("")) ;
        PRIMARY_TEXT = decrypt (toChars ("")) ;
        TERTIARY_TEXT = decrypt (toChars ("")) ;
    }

	/**
	 * size is not set here and stays 0 until setSize is called.
	 */
	public FileEntry (String name, String path)
	{
		super () ;
		this.name = name ;
		this.path = path ;
	}

	public void setName (String name)
	{
		this.name = name ;
	}

	public void setPath (String path)
	{
		this.path = path ;
	}

	public void setSize (long size)
	{
		this.size = size ;
	}

	public String getName ()
	{
		return name ;
	}

	public String getPath ()
	{
		return path ;
	}

	public long	getSize ()
	{
		return size ;
	}

	/**
	 * A one-character input is XORed with 'A' before decrypt processes it.
	 */
	private static char[] toChars(String str)
    {
        char chars[] = str.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 'A';
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its position modulo 5, and the interned result
     * is returned.
     */
    private static String decrypt(char chars[])
    {
        int len = chars.length;
        for(int j = 0; (len = len) > j; j++)
        {
            int idx = j;
            char c = chars[idx];
            switch(j % 5)
            {
            case 0: // '\0'
                c ^= '^';
                break;

            case 1: // '\001'
                c ^= 'F';
                break;

            case 2: // '\002'
                c ^= 'S';
                break;

            case 3: // '\003'
                c ^= '=';
                break;

            default:
                c ^= 'A';
                break;
            }
            chars[j] = c;
        }

        return new String(chars).intern();
    }

}
