/*
 * An event that carries one of four DML kinds, on top of the source, tuple and connection that
 * DAEvent holds. It also offers an optional key-value map that listeners can use to pass extra
 * data. The map is created on the first setMetaData call, so an event that never receives metadata
 * allocates none, and getMetaData returns null for every key.
 */
package alrarix.common.util;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class DMLEvent extends DAEvent {
	/**
	 * Values for eventType. The constructor and setter accept any int without checking it against
	 * these.
	 */
	public static final int DML_INSERT = 0;
	public static final int DML_DELETE = 1;
	public static final int DML_UPDATE = 2;
	public static final int DML_SELECT = 3;
	
	private int eventType;
	private Map metaData;
	
	public DMLEvent(Object source, Object tuple, int eventType, Connection connection) {
		super(source, tuple, connection);
		
		this.eventType = eventType;
	}
	
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	public int getEventType() {
		return eventType;
	}
	
	public void setMetaData(String key, Object value) {
		if (metaData == null) {
			metaData = new HashMap();
		}
		// A second put with the same key replaces the earlier value.
		metaData.put(key, value);
	}
	public Object getMetaData(String key) {
		if (metaData == null) {
			return null;
		} else {
			return metaData.get(key);
		}
	}
}
