/*
 * Unchecked exception that carries a message plus either a repairable flag or an integer error
 * code; constructors that omit them leave the flag false and the code 0.
 */
package alrarix.common.util;

public class VirusException extends CRuntimeException
{

	private static final long serialVersionUID = 10500L;


	public VirusException(String msg) {
		super(msg);
	}

	public VirusException(String msg,boolean bRepairable) {
		super(msg);
		m_repairable=bRepairable;
	}

	public VirusException(){
		super();
	}

	public boolean isRepairable() {
		return m_repairable ;
	}

	private boolean m_repairable=false;
	private int 	m_nErrCode=0;
	public VirusException (String a_sString,int a_nCode)
	{
		super(a_sString);
		m_nErrCode=a_nCode;
	}
	public int getErrCode()
	{
		return m_nErrCode;
	}


}
