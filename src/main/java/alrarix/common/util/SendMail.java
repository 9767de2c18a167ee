/*
 * Builds a MIME email from a MailObject and sends it, and manages a temp root that holds one
 * subdirectory per formatted date. The constructor copies the sender, subject, TO/CC/BCC
 * recipients, a text or HTML body and any attached files into a MimeMessage, which send() passes
 * to Transport. init() creates the temp root and may start a daemon TempDirCleaner. That cleaner
 * reads tempRoot and dateFormat through the package-private getters, while getTempDir() and
 * getTempFile() place files under the current date's subdirectory. Property keys, messages and
 * literals come from the strings table, which is built once at class load.
 */
package alrarix.common.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** A utility class provides methods and structure to send
 * HTML/text message with attachment file.
 */
public class SendMail
{
    /**
     * The pattern names each dated subdirectory, and TempDirCleaner formats with this same
     * instance, so changing it changes which directories the cleaner keeps.
     */
    private static SimpleDateFormat dateFormat = 
        new SimpleDateFormat(decrypt(toXorChars("")));
    /**
     * The value comes from a system property with a fallback default. getTempDir and
     * TempDirCleaner append names straight onto it without inserting a separator.
     */
    private static String tempRoot = System.getProperty(
        decrypt(toXorChars("")), 
        decrypt(toXorChars("")) + File.separator);
    /**
     * Boolean.getBoolean is true only when the named system property equals "true", ignoring case;
     * the constructor maps this flag to strings[19] or strings[18] in the session properties.
     */
    private static boolean debugMode = Boolean.getBoolean(
		decrypt(toXorChars("")));
    /**
     * The constructor builds this message completely, and send() transmits it as is.
     */
    private MimeMessage message;

	/**
	 * Literals here are looked up by index across the class, so reordering entries changes every
	 * user of those indexes.
	 */
	private static final String[] strings = {
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")), 
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")),
		decrypt(toXorChars("")), 
		decrypt(toXorChars("")),
		decrypt(toXorChars("")), 
		decrypt(toXorChars("")),
		decrypt(toXorChars("")), 
		decrypt(toXorChars("")),
		decrypt(toXorChars("")), 
		decrypt(toXorChars(""))
		};
	
	/** Returns today's temp directory, creating it if needed.
     * @return the directory, or <code>null</code> if it cannot be created
     */
	public static File getTempDir() 
	{
		Date date = new java.util.Date();
		File dir = new File(tempRoot + dateFormat.format(date) + File.separator);

		if( !dir.exists() )
		{
			// mkdirs also creates a missing temp root; when it returns false, callers get null
			// instead of a directory.
			if( !dir.mkdirs() )
			{
				System.err.println(strings[2]);
				return null;
			}

			// This is logged only when the directory is first created, together with the creation
			// date.
			System.out.println(strings[0] + dir.getAbsolutePath() + strings[1] + date);
		}

		return dir;
	}



	/**
	 * File.createTempFile creates a uniquely named file in the current date directory, with
	 * strings[8] as prefix and strings[7] as suffix. This returns null rather than throwing when
	 * that directory cannot be created.
	 */
	public static File getTempFile() throws IOException {
		File tmpDir = getTempDir();
		if (tmpDir == null)
			return null;

		File tmpFile = File.createTempFile(strings[8], strings[7], tmpDir);
		return tmpFile;
	}

	/**
	 * If the temp root cannot be created, the JVM exits with status -1. The cleaner starts when
	 * the property named by strings[5] is unset or "true", so it is on by default, and as a daemon
	 * thread it does not keep the JVM alive.
	 */
	public static void init()
	{
		File tmpDir = new File(tempRoot);

		if( !tmpDir.exists() )
		{
			if( !tmpDir.mkdirs() )
			{
				System.err.println(strings[4]);
				System.exit(-1);
			}
			else
			{
				System.out.println(strings[0] + tmpDir.getAbsolutePath());
			}
		}

		if( System.getProperty(strings[5]) == null ||
				Boolean.getBoolean(strings[5] ) )
		{
			Thread tmpDirCleaner = new TempDirCleaner();
			tmpDirCleaner.setName(strings[6]);
			tmpDirCleaner.setDaemon(true);
			tmpDirCleaner.start();
		}
	}

	
	/**
	 * Any MessagingException raised while assembling the message is printed and rethrown, so no
	 * half-built instance is returned.
	 */
	public SendMail(MailObject mailObject) throws MessagingException {
        Properties props = null;
        try {
            // If properties are not available, defalt from JVM will be used.
            props = mailObject.getMailPros();
            // The new Properties uses the JVM properties as defaults, so the put below does not
            // alter System properties. When props come from mailObject, that put writes into the
            // caller's own object.
            if (props == null)
                props = new Properties(System.getProperties());
                
            props.put(strings[21], debugMode ? strings[19] : strings[18]);

            Session session = Session.getInstance(props, null);

            message = new MimeMessage(session);
            message.setSentDate(new Date());
            message.setFrom(mailObject.getFrom());
            message.setSubject(mailObject.getSubject());
            message.setRecipients(Message.RecipientType.TO, mailObject.getRecipient(MailObject.RecipientTypeTO));
            message.setRecipients(Message.RecipientType.CC, mailObject.getRecipient(MailObject.RecipientTypeCC));
            message.setRecipients(Message.RecipientType.BCC, mailObject.getRecipient(MailObject.RecipientTypeBCC));

            // The body is always the first part, and attachments follow in iterator order.
            Multipart multipart = new MimeMultipart();
            MimeBodyPart part = new MimeBodyPart();
            
            // HTML goes through setContent with a content type prefix plus MailObject.CHARSET,
            // while plain text uses setText with the same charset.
            if (mailObject.IsHTMLMessage())
                part.setContent(mailObject.getMessage(), strings[20] + MailObject.CHARSET);
            else
                part.setText(mailObject.getMessage(), MailObject.CHARSET);
            
            multipart.addBodyPart(part);

            // a collection of attached files. <String displayFileName, String filePath>
            Iterator it = mailObject.getFile();
            MimeBodyPart attachedPart = null;
            FileDataSource dataSource = null;

            // Each entry maps a display name to a file path. FileDataSource does not open the file
            // here, so a bad path surfaces when the message is written at send time.
            while( it.hasNext() ) {
                    Map.Entry entry = (Map.Entry)it.next();
                    attachedPart = new MimeBodyPart();
                    dataSource = new FileDataSource((String)entry.getValue());
                    attachedPart.setDataHandler(new DataHandler(dataSource));
                    attachedPart.setFileName(MailObject.encodeText2((String)entry.getKey(), null));
                    multipart.addBodyPart(attachedPart);
            }

            message.setContent(multipart);
        } catch(MessagingException exception) { 
            exception.printStackTrace();
            throw exception;
        }
    }

    /**
     * On failure the exception is replaced rather than chained. The new message is the cause's
     * message if there is a cause, otherwise strings[3] followed by the original message.
     */
    public void send() throws MessagingException 
    {
        Runtime rt = Runtime.getRuntime();
    	try {
            Transport.send(message);
        } catch( MessagingException ex ) {

            Throwable e = ex.getCause();
            if( e != null )
                throw new MessagingException ( e.getMessage() );
            else
                throw new MessagingException ( strings[3] + ex.getMessage());
        }
    }

    /** Sends a sample message.
     * @param args
     * @throws Exception
     */
    public static void main(String args[]) throws Exception
    {
        final String oldStr = strings[14];
        final String newStr = strings[12];
        
        String file = strings[11];
        
        // This sends one message from and to the same address with a single attachment, using its
        // own Properties instead of JVM defaults.
        MailObject mailObject = new MailObject();
		mailObject.setSubject(strings[17]);
        mailObject.setFrom(new MailAddress(strings[9], strings[10]));
        mailObject.setMessage(strings[17]);

        Properties props = new Properties();
        props.put(strings[13], strings[16]);
        mailObject.setMailProps(props);
        mailObject.addRecipient(MailObject.RecipientTypeTO, new MailAddress(strings[9], strings[10]));
        mailObject.addFile(strings[17], strings[15]);

        SendMail smail = new SendMail(mailObject);
        smail.send();
	}

	/**
	 * Package-private accessors for TempDirCleaner, which must use the same format and root to
	 * recognise current directories.
	 */
	static SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	static String getTempRoot() {
		return tempRoot;
	}



	/**
	 * This returns a mutable char array that decrypt changes in place. A one-character literal is
	 * first XORed with 0x47, and longer literals pass through unchanged.
	 */
	private static char[] toXorChars(String s) {

		char[] toXorChar = s.toCharArray();

		/** single-character strings get an extra XOR mask */
		if (toXorChar.length == 1) {
			toXorChar[0] ^= 0x47;
		}
		return toXorChar;
	}


	/** decodes an obfuscated string */
	private static String decrypt(char[] input) {

		int size = input.length;

		for (int i=0; i<size; i++) {

			// Each char is XORed with one of five constants picked by position modulo 5. For
			// example, index 0 and index 5 both use 117, and index 1 uses 45.
			switch (i % 5) {
				case 0:
					input[i] ^= 117; break;
				case 1:
					input[i] ^= (char)45; break;
				case 2:
					input[i] ^= (char)125; break;
				case 3:
					input[i] ^= 127; break;
				default:
					input[i] ^= 71; break;
			}
		}

		// intern returns the pooled instance, so equal results share one String.
		return new String(input).intern();
	}


}
