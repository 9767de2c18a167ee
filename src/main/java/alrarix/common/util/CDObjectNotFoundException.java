/*
 * Unchecked exception carrying an optional status code through CRuntimeException.
 */
package alrarix.common.util;

public class CDObjectNotFoundException extends CRuntimeException
{
	public CDObjectNotFoundException()
    {
        super();
    }

    public CDObjectNotFoundException(int status, String msg)
    {
        super(status, msg);
    }
}
