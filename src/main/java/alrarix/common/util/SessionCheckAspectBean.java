package alrarix.common.util;

import org.aspectj.lang.JoinPoint;

/**
 * AspectJ pointcut class for checking valid session
 * i.e., if caller have a valid jazz session.
 */
public class SessionCheckAspectBean
{
    /**
     * Runs the session check before the advised call.
     */
    public void checkSession(JoinPoint thisJoinPoint)
    {
    	SessionCheckFactory.getSessionCheck().checkSession (null);
    }
}
