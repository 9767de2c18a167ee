/*
 * Exports remote objects through a server reference class chosen at run time. Callers first set a
 * package prefix and two class names through the static setters. Each public exportObject overload
 * then loads the named class by reflection, builds it with the port (and socket factories) and
 * lets it export the object. These names are shared static state, so they must be set before the
 * first export.
 */
package alrarix.common.util;

import java.lang.reflect.Constructor;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteStub;
import java.rmi.server.ServerRef;
import java.rmi.server.UnicastRemoteObject;

import sun.rmi.transport.ObjectTable;

public class CustomUnicastRemoteObject extends UnicastRemoteObject
{
    /**
     * Prefix joined directly to a class name, so it must end with the package dot; for example
     * "a.b." plus "Ref" gives "a.b.Ref".
     */
    private static String s_refClassPackage;
    private static String s_CustomUnicastServerRef;
    private static String s_CustomUnicastServerRef2;
    /**
     * Parameter lists for getConstructor: the first matches a constructor taking only the port,
     * the second one taking the port and both socket factories, in that order.
     */
    private static Class[] portParamTypes = new Class[]{int.class};
    private static Class[] portFactoryParamTypes = new Class[]{int.class, RMIClientSocketFactory.class, RMIServerSocketFactory.class};
	
	public static void setRefClassPackage(String s_refClassPackage) {
		CustomUnicastRemoteObject.s_refClassPackage = s_refClassPackage;
	}

	public static void setCustomUnicastServerRef(String s_CustomUnicastServerRef) {
		CustomUnicastRemoteObject.s_CustomUnicastServerRef = s_CustomUnicastServerRef;
	}
	
	public static void setCustomUnicastServerRef2(String s_CustomUnicastServerRef2) {
		CustomUnicastRemoteObject.s_CustomUnicastServerRef2 = s_CustomUnicastServerRef2;
	}	
    
    protected CustomUnicastRemoteObject() throws RemoteException
    {
        // Port 0 lets the RMI runtime pick any free port.
        this(0);
    }
    
    protected CustomUnicastRemoteObject(int port) throws RemoteException
    {
        super(port);             
    }
    
    protected CustomUnicastRemoteObject( int port,
    		                             RMIClientSocketFactory csf,
    		                             RMIServerSocketFactory ssf)
		    throws RemoteException
	{
    	super(port, csf, ssf);
    }
    
    public static RemoteStub exportObject(Remote obj) throws RemoteException
    {
    	return (RemoteStub)exportObject(obj, 0);
    }    
        
    public static Remote exportObject(Remote obj, int port) throws RemoteException
    {
    	// The port is boxed because reflective construction takes Object arguments; newInstance
    	// unboxes it to the int parameter.
    	Object[] initargs = {new Integer(port)};
    	
    	return exportObject(obj,
    					    s_CustomUnicastServerRef,
    					    portParamTypes,
    					    initargs);                              
    }
    
    /**
     * 지정된 포트에 원격 객체를 내보냅니다. 주어진 클라이언트와 서버 소켓 공장이
     * 서버 참조 객체의 생성 인자로 전달됩니다.
     */    
    public static Remote exportObject(Remote obj, int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException
    {
    	// Argument order must follow portFactoryParamTypes: port, client factory, server factory.
    	Object[] initargs = {new Integer(port), csf, ssf};
    	
    	return exportObject(obj,
    						s_CustomUnicastServerRef2,
    						portFactoryParamTypes,
    						initargs);   
    }
    
    /**
     * 원격 객체 obj의 export를 해제합니다.
     * 
     * @param obj export를 해제할 원격 객체
     * @param force 해제를 강제할지 여부
     * @exception NoSuchObjectException 만일 객체가 export 되지 않았다면.
     */
    public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException 
    {
    	// With force true the object is removed even if calls are pending; with false a busy
    	// object stays exported and false is returned.
    	return ObjectTable.unexportObject(obj, force);
    }    
    
    private static Remote exportObject(Remote obj,
    								   String serverRef,
    		                           Class[] paramTypes,
    		                           Object[] initargs) throws RemoteException
    {
    	Class refClass = null;
    	
    	try
    	{    		
    		// If a setter was never called, the null field becomes the text "null" in the name, so
    		// the lookup fails and an ExportException is thrown.
    		refClass = Class.forName(s_refClassPackage+serverRef);
    	}
    	catch(ClassNotFoundException cnfe)
    	{
    		throw new ExportException(messages[2]+serverRef);
    	}
    	
    	// Rejects a loaded class that is not a ServerRef before the cast below.
    	if(!ServerRef.class.isAssignableFrom(refClass))
    	{
    		throw new ExportException(messages[1]+ServerRef.class.getName()+messages[3]+refClass.getName());
    	}
    	
    	ServerRef ref = null;
    	
    	try    	
    	{    		
    		Constructor refConstructor = refClass.getConstructor(paramTypes);
    		ref = (ServerRef)refConstructor.newInstance(initargs);

    		// Gives an instance of this class the same reference that performs the export, through
    		// the inherited ref field.
    		if(obj instanceof CustomUnicastRemoteObject)
    		{
    			((CustomUnicastRemoteObject)obj).ref = ref;
    		}
    	}
    	catch(Exception e)
    	{
    		// Any reflective failure, such as a missing constructor or one that throws, is wrapped
    		// in ExportException with the class name.
    		throw new ExportException(messages[0]+refClass.getName(), e);
    	}
    	
    	return ref.exportObject(obj, null);               
    }
    
    private static char[] toXoredChars(String plainText)
	{
		char[] chars = plainText.toCharArray();
		
		// Only a one-character string is changed here, XORed with 24; longer strings pass through
		// unchanged.
		if(chars.length == 1)
		{
			chars[0] ^= (char)24;
		}
		
		return chars;
	}
	
	private static String fromXoredChars(char[] chars)
	{
		for(int i = 0, s = chars.length; i < s; i++)		
		{
			char key = (char)0;
			
			// The key cycles with the index modulo 5; for index 7, 7 % 5 is 2 and the key is 'G'.
			switch(i % 5)
			{
				case 0:
					key = (char)('I');
					break;
				case 1:
					key = (char)('%');
					break;
				case 2:
					key = (char)('G');
					break;
				case 3:
					key = (char)('U');
					break;
				default:
					key = (char)24;
			}
			
			chars[i] ^= key;
		}
		
		return new String(chars).intern();
	}
    
	/**
	 * Built during class initialization; exportObject picks entries by index as prefixes for its
	 * exception messages.
	 */
	private static final String[] messages = 
	{
		fromXoredChars(toXoredChars("")),
		fromXoredChars(toXoredChars("")),
		fromXoredChars(toXoredChars("")),
		fromXoredChars(toXoredChars(""))
	};   

}
