package alrarix.storage.httpclient;

import alrarix.storage.StorageException;
import alrarix.storage.StorageObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;

/**
 * 
 * <p> 개요: BLOB Servlet 접속하여 결과를 받는 기능을 수행
 *
 * <p> 설명:
 * - BLOB Servlet 접속하여 결과를 받는 기능을 수행함
 * 
 */



public class 	HttpCallMethod 
{
	protected HttpClient    m_httpClient ; 	// Servlet 접속하는 Httpclient 를 담을 변수
	protected HttpMethod    m_httpMethod ;	// Servlet 접속하는 HttpMethod 를 담을 변수

	protected String    	m_szMethod ;		// Method 명을 담을 String
	
	protected StorageObject m_so ;				// StorageObject 정보 담을 변수

	private static final String[] strings;
    static
    {
    	strings = (new String[]
    	{
    		decrypt (toChars ("")), decrypt (toChars ("")), decrypt (toChars (""))
        });
    }
	
    // HttpCallMethod 생성자
	public HttpCallMethod (StorageObject	so,
						   String			method,
						   HttpClient 		httpClient,
						   HttpMethod 		httpMethod)
	{
		m_httpClient 	= httpClient ;  	// Httpclient 정보 받음
		m_httpMethod 	= httpMethod ;		// HttpMethod 정보 받음
		m_httpMethod.setFollowRedirects (true) ;	// Redirect 설정함
		m_szMethod 		= method ;			// Application Server Method 정보 받음
		m_so			= so ;				// StorageObject 정보 받음
	}

    /**
     * 
     * 서버에 접속하여 BLOB 서버관련 작업 수행하는 메쏘드
     * 
     * @return	작업 결과
     * @throws StorageException
     * 
     */
	public Object 	execute () throws StorageException
	{
		int status = -1 ;

		try
		{
			m_httpClient.setConnectionTimeout (5000) ;

			// 현재 Method 실행, Status 정보 반환
			status = m_httpClient.executeMethod (m_httpMethod) ;

			// Status 정보가 200 (성공) 아닌 경우 에러 반환함
			if	(status != HttpStatus.SC_OK )
			{
				throw new StorageException (HttpStatus.getStatusText (status) + strings[2] + status) ;
			}

			// BLOB Servlet 의 Output Stream 값 얻기 위해
			return getReturn () ;
		}
		catch	(Exception e)
		{
			// 에러 발생시 처리
			throw new StorageException (e) ;
		}
	}

	/**
	 * 
	 *  BLOB Servlet 의 Output Stream 값 얻는 메쏘드
	 * 
	 * @return	Servlet 의 Output Stream 값
	 * @throws Exception
	 * 
	 */
	Object getReturn ()
		throws Exception
	{
		String result = null ;		// Servlet 의 Output Stream 값을 담을 변수
		long lFileSize ;			// 파일 크기를 담을 변수
		int iHeaderSize ;			// 헤더 크기를 담을 변수
		
		// Method 가 Copy 인 경우 
		if	(m_szMethod.equals (StorageObject.BLOB_SERVLET_COPY_METHOD))
		{
			// 예외 처리
			try
			{
				result = m_httpMethod.getResponseBodyAsString () ;

				// 생성한 OID 값 반환함
				Long OID = new Long (result) ;
				m_so.setID (OID) ;
				
				return m_so ;
				
			}
			catch	(Exception e)
			{
				// 에러 발생시
				throw new StorageException (strings[1] + result + strings[0] + e.getMessage ()) ;
			}
		}
		// Method 가 ChangeStatus 또는 Remove 또는 RemovePDF 인 경우
		else if	(m_szMethod.equals (StorageObject.BLOB_SERVLET_CHANGE_STATUS_METHOD) ||
				 m_szMethod.equals (StorageObject.BLOB_SERVLET_REMOVE_METHOD) ||
				 m_szMethod.equals (StorageObject.BLOB_SERVLET_REMOVE_PDF_METHOD))
		{
			// 성공 실패 여부 반환함
			return new Boolean (m_httpMethod.getResponseBodyAsString ()) ;
		}		 
		// Method 가 Get Header Size 인 경우
		else if (m_szMethod.equals (StorageObject.BLOB_SERVLET_GET_HEADER_SIZE_METHOD))
		{
			// 예외 처리
			try
			{
				result = m_httpMethod.getResponseBodyAsString () ;

				// Header Size 값 반환함
				iHeaderSize = Integer.parseInt (m_httpMethod.getResponseBodyAsString ()) ;
				return new Integer (iHeaderSize) ;
				
			}
			catch	(Exception e)
			{
				// 에러 발생시
				throw new StorageException (strings[1] + result + strings[0] + e.getMessage ()) ;
			}
		}
		// Method 가 Get File Size 인 경우 
		else if (m_szMethod.equals (StorageObject.BLOB_SERVLET_GET_FILE_SIZE_METHOD))
		{
			// 예외 처리
			try
			{
				result = m_httpMethod.getResponseBodyAsString () ;

				// 파일 크기 반환함
				lFileSize = Long.parseLong (result) ;
				return new Long (lFileSize) ;
				
			}
			catch	(Exception e)
			{
				// 에러 발생시
				throw new StorageException (strings[1] + result + strings[0] + e.getMessage ()) ;
			}
		}
		// Method 가 Get File Size Fast 인 경우
		else if (m_szMethod.equals (StorageObject.BLOB_SERVLET_GET_FILE_SIZE_FAST_METHOD))
		{
			// 예외 처리
			try
			{
				result = m_httpMethod.getResponseBodyAsString () ;

				// 파일 크기 반환함
				lFileSize = Long.parseLong (result) ;
				return new Long (lFileSize) ;
				
			}
			catch	(Exception e)
			{
				// 에러 발생시
				throw new StorageException (strings[1] + result + strings[0] + e.getMessage ()) ;
			}
		}
		// Method 가 Get File Path 인 경우
		else if (m_szMethod.equals (StorageObject.BLOB_SERVLET_GET_FILE_PATH_METHOD))
		{
			// 해당 결과값 반환함
			return m_httpMethod.getResponseBodyAsString () ;
		}

		// 결과 반환
		return m_httpMethod.getResponseBodyAsString () ;
	}
	
	private static char[] toChars(String str)
    {
        char chars[] = str.toCharArray();
        if(chars.length == 1)
            chars[0] ^= '[';
        return chars;
    }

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
            default:
                c ^= '\024';
                break;

            case 1: // '\001'
                c ^= '\007';
                break;

            case 2: // '\002'
                c ^= 'E';
                break;

            case 3: // '\003'
                c ^= 'Y';
                break;

            case 4: // '\004'
                c ^= '[';
                break;
            }
            chars[j] = c;
        }

        return new String(chars).intern();
    }
}
