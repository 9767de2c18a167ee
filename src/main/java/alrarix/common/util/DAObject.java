package alrarix.common.util;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DAObject
{  
    /**
     * 해당 DAObject를 만들기 위해 필요한 컬럼 정보 반환
     */
    public abstract String getColumns();
    
    /**
     * 컬럼 수 반환
     */    
    public abstract int getColumnCount();
    
    
    /**
     * ResultSet를 실제로 DAObject로 만드는 곳
     */
    public abstract Object getResultSet(ResultSet rs, Object objectInLoop, long m_lSubAppSessionKey)
    throws SQLException;
	
    // 이 데이터 객체에 대한 사전(pre-action) 이벤트를 호출
    protected void invokePreEvent(DAEvent e)
    throws SQLException, DAListenerException
    {
        DAEventHandler eventHandler = DAEventHandler.getInstance();
        eventHandler.invokePreEvent(e);     
    }
    
    // 이 데이터 객체에 대한 사후(post-action) 이벤트를 호출
    protected void invokePostEvent(DAEvent e)
    throws SQLException, DAListenerException
    {
        DAEventHandler eventHandler = DAEventHandler.getInstance();
        eventHandler.invokePostEvent(e);        
    }
    
    // 이 데이터 객체에 대한 사전(pre-action) 이벤트에 대한 리스너를 등록
    public void addPreEventListener(IDAEventListener listener)
    {
        DAEventHandler eventHandler = DAEventHandler.getInstance();
        eventHandler.addPreEventListener(this, listener);
    }
    
    // 이 데이터 객체에 대한 사후(post-action) 이벤트에 대한 리스너를 등록
    public void addPostEventListener(IDAEventListener listener)
    {
        DAEventHandler eventHandler = DAEventHandler.getInstance();
        eventHandler.addPostEventListener(this, listener);
    }
    
    
    // 이 데이터 객체에 대한 사전(pre-action) 이벤트에 대한 리스너가 주어진 클래스의 것을 얻음
    public IDAEventListener[] getPreEventListeners(Class listenerClass)
    {
    	DAEventHandler eventHandler = DAEventHandler.getInstance();
    	return eventHandler.getPreEventListeners(this,listenerClass);        
    }
    
    
    // 이 데이터 객체에 대한 사후(post-action) 이벤트에 대한 리스너가 주어진 클래스의 것을 얻음
    public IDAEventListener[] getPostEventListeners(Class listenerClass)
    {
    	DAEventHandler eventHandler = DAEventHandler.getInstance();
    	return eventHandler.getPostEventListeners(this,listenerClass);
	}
	
	public abstract String getInsertValues();
}
