/*
 * Holds an e-mail address and a display name and serializes them through Externalizable.
 * writeExternal writes the two strings in a fixed order that readExternal reads back. The public
 * no-argument constructor lets deserialization create an instance before readExternal runs.
 */
package alrarix.common.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MailAddress implements Externalizable {
    static final private long serialVersionUID = 10400L;

    /**
	 * EMail 주소.
	 */
    private String eMail;
    
    /**
	 * 사용자 이름.
	 */
    private String name;

    public MailAddress() 
    {
        eMail = "";
        name  = "";
    }

    /**
     * eMail is stored as given and may be null, while name becomes an empty string.
     */
    public MailAddress(String eMail) 
    {
        this.eMail = eMail;
        this.name  = "";
    }

    public MailAddress(String eMail, String name) 
    {
        this.eMail = eMail;
        // A null name becomes an empty string, but eMail is kept as passed.
        this.name  = (name == null) ? "" : name;
    }

    public String getEMail() 
    {
        return eMail;
    }

    public String getName() 
    {
        return name;
    }
    
    public void writeExternal(ObjectOutput out) 
    	throws IOException
    {
        // readExternal must read the fields back in this same order.
        out.writeObject(eMail);
        out.writeObject(name);
    }
    
    public void readExternal(ObjectInput in) 
    	throws IOException, ClassNotFoundException
    {
        eMail = (String)in.readObject();
        name  = (String)in.readObject();
    }
}
