/*
 * Holds one named string parameter as a mutable name/value pair; the constructor sets both, and
 * each setter replaces one of them independently.
 */
package alrarix.storage.ClientInfo;

// 인자들을 사용하기 위한 class

public class ParamType
{
    // 인자명, 값
    String m_szName = "" ;
    String m_szValue = "" ;

    // 생성자
    public ParamType (String name, String value)
    {
        m_szName = name ;
        m_szValue = value ;
    }

    // Setting Method
    public void setName (String name)
    {
        m_szName = name ;
    }
    public void setValue (String value)
    {
        m_szValue = value ;
    }

    // Get Method
    public String getName ()
    {
        return m_szName ;
    }
    public String getValue ()
    {
        return m_szValue ;
    }
}
