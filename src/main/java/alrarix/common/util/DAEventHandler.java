/*
 * Keeps one shared registry of data-access listeners and dispatches events to them. Listeners are
 * stored per source object in two separate tables, one for pre-action and one for post-action
 * events. DAObject registers itself as the source, and invokePreEvent or invokePostEvent later
 * looks up the event's source and calls the matching listeners. Only DMLEvent instances are
 * dispatched, to the IDMLEventListener method matching the event type.
 */
package alrarix.common.util;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DAEvent를 총괄하는 클래스
 * DAEvent 리스너를 등록하고 호출하는 함수 제공
 * 
 */
public class DAEventHandler
{  
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and all callers
	 * share the same tables.
	 */
	private static DAEventHandler instance = new DAEventHandler();
	
	public static DAEventHandler getInstance()
	{
		return instance;
	}
	
    /**
     * Each table maps a source object to a Hashtable from listener interface class to a Vector of
     * listeners in registration order.
     */
    private Hashtable preListeners = new Hashtable();
    private Hashtable postListeners = new Hashtable();    
    
    private DAEventHandler()
    {
    }
    
    /*
     * 이벤트 리스너 등록
     */
    private void addEventListener(Object source, IDAEventListener listener, Hashtable table)
    {
        //해쉬 테이블에서 source에 해당하는 해쉬를 찾음
        Hashtable applicationHash = (Hashtable) table.get(source);
        
        if(applicationHash == null)
        {
            applicationHash = new Hashtable();
            table.put(source, applicationHash);
        }
        
        Class listenerClass = null;
        
        // Listeners are grouped under the IDMLEventListener interface so that handleDMLEvent can
        // fetch them by that class.
        if(listener instanceof IDMLEventListener)
        {
            listenerClass = IDMLEventListener.class;
        }
        
        Vector vectorListeners = (Vector) applicationHash.get(listenerClass);

        if(vectorListeners == null)
        {
            vectorListeners = new Vector();            
            applicationHash.put(listenerClass, vectorListeners);
        }
        
        // Adding the same listener twice stores it twice, so it is called twice per event.
        vectorListeners.add(listener);
    }
    
    private void invokeEvent(DAEvent e, Hashtable table)
    throws SQLException, DAListenerException
    {
        // Sources are matched by their equals and hashCode; an event whose source has no
        // registrations is ignored.
        Hashtable hashtable = (Hashtable) table.get(e.getSource());
        
        if(hashtable == null)
        {
            return;
        }
        
        if(e instanceof DMLEvent)
        {
            handleDMLEvent((DMLEvent)e, (Vector)hashtable.get(IDMLEventListener.class));
        }
    }
    
    private IDAEventListener[] getEventListeners(Object source, Class listenerClass, Hashtable table)
    {
        Hashtable htable = (Hashtable)table.get(source);
        
        if(htable == null)
        {
            return new IDAEventListener[0];
        }
        
        Vector vector = (Vector)htable.get(listenerClass);

        if(vector == null)
        {
            return new IDAEventListener[0];
        }
        
        // Returns a new array, never null; an unknown source or listener class gives an empty
        // array.
        return (IDAEventListener[])vector.toArray(new IDAEventListener[vector.size()]);        
    }
    
    protected void handleDMLEvent(DMLEvent e, Vector vector)
    throws SQLException, DAListenerException
    {
        if(vector == null)
        {
            return;
        }
        
        // The loop walks backward, so with listeners A, B and C added in that order, C runs first
        // and A last. A thrown SQLException or DAListenerException stops the loop and skips the
        // remaining listeners.
        IDMLEventListener listener = null;
        
        // 등록된 역순으로 리스너 호출 (0: insert, 1: delete, 2: update, 3: select)
        for(int i = vector.size() - 1; i >= 0; i--)
        {
            listener = (IDMLEventListener)vector.get(i);
            
            // Event types other than the four DML constants call no listener method.
            switch(e.getEventType())
            {
                case DMLEvent.DML_INSERT:
                    listener.insert(e);
                    break;
                    
                case DMLEvent.DML_DELETE:
                    listener.delete(e);
                    break;
                    
                case DMLEvent.DML_UPDATE:
                    listener.update(e);
                    break;
                    
                case DMLEvent.DML_SELECT:
                    listener.select(e);
                    break;
            }
        }
    }
    
    // 등록된 리스너들의 실제 실행 부분
    public void invokePostEvent(DAEvent e)
    throws SQLException, DAListenerException
    {
        invokeEvent(e, postListeners);
    }
    
    public void invokePreEvent(DAEvent e)
    throws SQLException, DAListenerException
    {
        invokeEvent(e, preListeners);        
    }
    
    /** 주어진 객체에 대한 사전(pre-action) 이벤트의 리스너들 등록
     */
    public void addPreEventListener(Object source, IDAEventListener listener)
    {
        addEventListener(source, listener, preListeners);        
    }
    
     // 주어진 객체에 대한 사후(post-action) 이벤트의 리스너들 등록
     public void addPostEventListener(Object source, IDAEventListener listener)
     {
         addEventListener(source, listener, postListeners);
     }

     /** 주어진 객체에 대한 사전(pre-action) 이벤트에 대한 리스너가 주어진 클래스의 것을 얻음
      */
     public IDAEventListener[] getPreEventListeners(Object source, Class listenerClass)
     {
         return getEventListeners(source, listenerClass, preListeners);
     }
     
     // 주어진 객체에 대한 사후(post-action) 이벤트에 대한 리스너가 주어진 클래스의 것을 얻음
     public IDAEventListener[] getPostEventListeners(Object source, Class listenerClass)
     {
         return getEventListeners(source, listenerClass, postListeners);
     }
}
