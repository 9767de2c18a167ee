/*
 * Looks up an object by JNDI name through a new InitialContext that is closed after each lookup.
 * lookup passes NamingException on to the caller, while lookup2 wraps it in the unchecked
 * EJBException.
 */
package alrarix.common.util;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JNDIUtil 
{
    public static Object lookup(String jndiName)  throws NamingException
    {
        InitialContext ctx = null;
        try{
            ctx = new InitialContext();
            return ctx.lookup(jndiName);
        }finally{
            if(ctx != null)
                ctx.close();
        }
    }
    
    public static Object lookup2(String jndiName)
    {
        InitialContext ctx = null;
        try {
            ctx = new InitialContext();
            
            return ctx.lookup(jndiName);
        }
        catch (NamingException e) {
            throw new EJBException(e);
        }
        finally {
            // A failure while closing is wrapped in EJBException in the same way.
            try {
                if (ctx != null) {
                    ctx.close();
                }
            }
            catch (NamingException e) {
                throw new EJBException(e);
            }
        }
    }
}
