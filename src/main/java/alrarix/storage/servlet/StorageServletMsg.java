package alrarix.storage.servlet;

import java.util.ListResourceBundle;

/**
 *
 * FileStorage Resource Bundle 파일
 *
 */
public class StorageServletMsg extends ListResourceBundle {
	@Override
	public Object[][] getContents() {
		return contents;
	}

    private static char[] toXorChars(String s) {

        char[] a = s.toCharArray();

        if (a.length == 1) {

            a[0] ^= 0x6B;

        }

        return a;

    }
	
	private static String decodeString(char[] strings){
		
		for (int i = 0, len = strings.length; i < len; i++){ 
			
			strings[i] = (char)(strings[i] ^ ((char)(i % 5 > 3 ? 107 :i % 5 > 2 ?25 : i % 5 > 1 ? 107 : i % 5 > 0 ? 114 : 42)));
			
		}
		return new String(strings).intern();
		
	}

   //해당 다국어 지원을 위한 resource bundle 파일
//메세지의 아이디와 값(변수는 포함시키지 말것)을 아래와 같이 셋팅 한다.
    protected static Object[][] contents = {
		{StorageServletMsg.decodeString(toXorChars("")), StorageServletMsg.decodeString(toXorChars(""))},
	};

	
    
}
