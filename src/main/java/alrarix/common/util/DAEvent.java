/*
 * Carries one data-access event: the source object that listeners were registered on, the data
 * object in the current loop and the JDBC connection, plus a return slot that listeners may fill
 * through setReturn.
 */
package alrarix.common.util;

import java.sql.Connection;

public abstract class DAEvent
{
    protected Object m_objSource;
    protected Object m_objDataObject;  
    protected Object m_objReturn = null;    
    protected Connection m_Connection;
    
    public DAEvent(Object source, Object objectInLoop, Connection conn)
    {
        m_objSource = source;
        m_objDataObject = objectInLoop; 
        m_Connection = conn;
    }    
          
    public Object getSource()
    {
        return m_objSource;
    }
    
    public Object getDataObject()
    {
        return m_objDataObject;
    }  
    
    public Object getReturn()
    {
    	return m_objReturn;
    }
    
    public void setReturn(Object o)
    {
    	m_objReturn = o;
    }
    
    public Connection getConnection()
    {
    	return m_Connection;
    }
}
