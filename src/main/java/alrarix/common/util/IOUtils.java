package alrarix.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class IOUtils 
{
	public static final String DEFAULT_CHAR_SET = xorDecrypt(charsOf(""));
	
    /**
     * Loads the properties from the specified file and returns the <code>Properties</code>.
     */
    public static Properties loadProperties(String filePathOrClassPath, boolean addToSystemProperties) throws FileNotFoundException, IOException 
    {
        return loadProperties(filePathOrClassPath, addToSystemProperties, DEFAULT_CHAR_SET);
    }
    
    /**
     * Loads the properties from the specified file and returns the <code>Properties</code>.
     */
    public static Properties loadProperties(String filePathOrClassPath, boolean addToSystemProperties, String charSetIfNotDefault) 
    		throws FileNotFoundException, IOException 
    {
        return loadProperties(filePathOrClassPath, addToSystemProperties, charSetIfNotDefault, false);
    }
    
    /**
     * Loads the properties from the specified file and returns the <code>Properties</code>.
     */
    public static Properties loadProperties(String filePath, boolean addToSystemProperties, boolean asNestedProperties) 
    		throws FileNotFoundException, IOException 
    {
        return loadProperties(filePath, addToSystemProperties, DEFAULT_CHAR_SET, asNestedProperties);
    }
    
    /**
     * Loads the properties from the specified file and returns the <code>Properties</code>.
     * If the specified file doesn't exist, it reads from the file in the class path.
     * 
     * @param addToSystemProperties	load into the system properties instead of new properties
     * @return	loaded <code>Properties</code>
     */
    public static Properties loadProperties(String filePathOrClassPath,	boolean addToSystemProperties, 
    						String charSetIfNotDefault, boolean asNestedProperties) 
    						throws FileNotFoundException, IOException 
    {
        InputStream returnIn = null;
        InputStream in = null;
        Properties props = null;
        String appName = null;
        String instProps = null;
        
        try 
        {
            in = getInputStream(filePathOrClassPath);
            props = (addToSystemProperties) ? System.getProperties() : new Properties();
            if (asNestedProperties)
            {
                Properties nestedProps = new Properties();
                appName = StringUtil.getFileName(filePathOrClassPath);
                if (appName.equals(filePathOrClassPath)) 
                	appName = StringUtil.getFileName(filePathOrClassPath, false);
                
                loadPropertyStream(nestedProps, in, charSetIfNotDefault, false);
                
                // the entry named after the file points to another properties file
                instProps = nestedProps.getProperty(appName);
                if (!StringUtil.isNull(instProps)) 
                {
                    returnIn = getInputStream(instProps);
                    parsePropertyLines(props, returnIn, charSetIfNotDefault, false, false);
                }
                
                // load the specified file again, overwriting existing values
                in = getInputStream(filePathOrClassPath);
                parsePropertyLines(props, in, charSetIfNotDefault, true, false);
                
                // after all properties are gathered,
                // do property variable substitutions
                expandPropertyVariables(props);
                nestedProps.clear();
                nestedProps = null;
            }
            else 
                loadPropertyStream(props, in, charSetIfNotDefault);
        }
        catch (FileNotFoundException fnfe) 
        {
            System.err.println(stringTable[21] + filePathOrClassPath + stringTable[22]);
            throw fnfe;
        } 
        finally 
        {
            try { if (in != null) in.close(); } 
            catch (Exception ignore) {}
            
            try { if (returnIn != null) returnIn.close(); } 
            catch (Exception ignore) {}
        }
        
        return props;
    }

    /**
     * Returns the input stream from the specified file path or class path.
     * If the file doesn't exist in the file system, 
     * the specified resource in the class path is returned.
     * If even the class path does not exist, 
     * <code>FileNotFoundException</code> is thrown.
     */
    public static InputStream getInputStream(String filePathOrClassPath) 
    						throws FileNotFoundException 
    {
        InputStream in = null;
        File file = new File(filePathOrClassPath);
        if (file.exists()) 
            in = new FileInputStream(file);
        else 
        {
            in = IOUtils.class.getResourceAsStream(filePathOrClassPath);
            if (in == null) 
                throw new FileNotFoundException(filePathOrClassPath);
        }
        
        return in;
    }

    private static synchronized void loadPropertyStream(Properties prop, InputStream in) 
    										throws IOException 
    {
        loadPropertyStream(prop, in, DEFAULT_CHAR_SET);
    }
    
    /**
     * Add properties from the InputStream
     */
    private static synchronized void loadPropertyStream(Properties prop, InputStream in, 
    											String charSetIfNotDefault) throws IOException 
    {
        loadPropertyStream(prop, in, charSetIfNotDefault, true);
    }

    /**
     * Add properties from the InputStream
     */
    private static synchronized void loadPropertyStream(Properties prop, InputStream in, 
    			String charSetIfNotDefault, boolean overwritePropertyIfNull) throws IOException 
    {
    	parsePropertyLines(prop, in, charSetIfNotDefault, overwritePropertyIfNull, true);
    }
    
    /**
     * Add properties from the InputStream
     */
    private static synchronized void parsePropertyLines(Properties prop, InputStream in, 
			String charSetIfNotDefault, boolean overwritePropertyIfNull, 
			boolean isExpanding) throws IOException 
    {
		BufferedReader br = null;
		String line;
		int i;
		int len;
		char ch;
		int index;
		int vi;
		int kl;
		String key;
		String rawValue = null;
		String value;
		String keyTerminators = stringTable[15];
		String keyValueSeparators = stringTable[16];
		String whiteSpaceChars = stringTable[14];
		String whiteSpaceAndSepChars = stringTable[13];
    	
		try
		{
			br = new BufferedReader(new InputStreamReader(in, charSetIfNotDefault));
			while (true) 
			{
			    line = br.readLine();
			    if (line == null) 
			    	return;
			    if (line.length() > 0) 
			    {
			        ch = line.charAt(0);
			        
			        // discard comment lines
			        if ((ch == '#') || (ch == '!')) 	
			        {	// do nothing
			        }
			       	else 
			       	{
			       		// combine continuation lines
			            while (isLineContinued(line)) 
			            {
			                String nextLine = br.readLine();
			                if (nextLine == null) 
			                	nextLine = new String("");
			
			                String loppedLine = line.substring(0, line.length() - 1);
			
			                // advance beyond whitespace on new line
			                for (kl = 0; (kl < nextLine.length()) && (whiteSpaceChars.indexOf(nextLine.charAt(kl)) != -1); kl++);
			                nextLine = nextLine.substring(kl, nextLine.length());
			                line = new String(loppedLine + nextLine);
			            }
			            
			            // expand property variables
			            if (isExpanding) line = processPropertyVariables(prop, line);
			            
			            // advance beyond whitespace
			            len = line.length();
			            for (i = 0; (i < len) && (whiteSpaceChars.indexOf(line.charAt(i)) != -1); i++);
			            
			            // if all whitespace then move to next line
			            if (i == len) continue;
			            
			            // i is now the index of first real char
			            for (index = i; index < len; index++) 
			            {
			                ch = line.charAt(index);
			                if (ch == '\\') 
			                {
			                    // skip the escaped char
			                    index++;
			                    continue;
			                }
			                
			                // break if you find one of the terminating chars
			                if (keyTerminators.indexOf(ch) != -1) 
			                    break;
			            }
			            
			            // skip white space
			            for (vi = index; vi < len; vi++) 
			            {
			                // bail if not white space
			                if (whiteSpaceChars.indexOf(line.charAt(vi)) == -1) 
			                	break;
			            }
			            
			            // check for a separator
			            if (vi < len)
			            {
				            if (keyValueSeparators.indexOf(line.charAt(vi)) != -1) 
				                vi++;	// skip value terminator
			            }
			            
			            // skip white space
			            while ((vi < len) && (whiteSpaceChars.indexOf(line.charAt(vi)) != -1)) 
			                vi++;
			            
			            key = line.substring(i, index);
			            key = unescapeProperty(key);
			            
			            // a key without value gets an empty value
			            if (index < len) 
			                rawValue = line.substring(vi, len);
			            else 
			                rawValue = "";
			            
			            value = rawValue;
			            value = unescapeProperty(value);
			            
			            if (StringUtil.isNull(prop.getProperty(key)) || overwritePropertyIfNull)
			            	prop.put(key, value);
			        }
			    }
			}
		}
		finally
		{
			if (br != null) 
			{
				br.close();
				br = null;
			}
		}
    }
    
    /**
     * Returns <code>true</code> if the line ends with an odd number of '\' 
     * characters, <code>false</code> otherwise.
     */
    private static boolean isLineContinued(String line) 
    {
        boolean correct = false;
        int len = line.length();
        int backSlashCnt = 0;
        
        // count the trailing '\' characters;
        // an escaped '\' does not continue the line
        for (int i = len - 1; i >= 0 && line.charAt(i) == '\\'; i--) 
            backSlashCnt++;
        
        correct = backSlashCnt % 2 == 1;
        
        return correct;
    } 
    
    
    /**
     * Converts encoded characters into a unicode character.
     */
    private static String unescapeProperty(String theString) 
    {
        int len = theString.length();
        StringBuffer strBuf = new StringBuffer(len);
        
        for (int x = 0; x < len; ) 
        {
            char aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value = 0;
                    for (int i = 0; i < 4; i++) 
                    {
                        aChar = theString.charAt(x++);
                        switch (aChar) 
                        {
                          case '0': case '1': case '2': case '3': case '4':
                          case '5': case '6': case '7': case '8': case '9':
                             value = (value << 4) + aChar - '0';
                             break;
                          case 'a': case 'b': case 'c':
                          case 'd': case 'e': case 'f':
                             value = (value << 4) + 10 + aChar - 'a';
                             break;
                          case 'A': case 'B': case 'C':
                          case 'D': case 'E': case 'F':
                             value = (value << 4) + 10 + aChar - 'A';
                             break;
                          default:
                              throw new IllegalArgumentException(stringTable[23]);
                        }
                    }
                    strBuf.append((char)value);
                } 
                else 
                {
                    if (aChar == 't') aChar = '\t';
                    else if (aChar == 'r') aChar = '\r';
                    else if (aChar == 'n') aChar = '\n';
                    else if (aChar == 'f') aChar = '\f';
                    
                    strBuf.append(aChar);
                }
            } 
            else 
                strBuf.append(aChar);
        }
        
        return strBuf.toString();
    }
    
    /**
     * Try to resolve variable references in the value.  
     * Parameter resolution will be done by looking for defined properties, 
     * then searching system properties.
     *
     * @param props the Properties file to resolve variables in.
     * @param value the value to resolve variables for.
     * @return the value with variable references resolved.
     * 
     * @throws RuntimeException if a referenced variable is not found in 
     * 				system or defined properties.
     */
    public static String processPropertyVariables(Properties props, String value) 
    {
        int pos = 0;
        
        // this loop substitutes one variable reference at a time
        // until no reference is left in the string
        while ((pos = value.indexOf(stringTable[19])) != -1) { // while a variable reference exists continue
            int pos2 = value.indexOf("", pos);
            if (pos2 == -1) throw new RuntimeException(stringTable[17] + value);
            String key = value.substring(pos + 2, pos2);
            
            String newValue = null;
            //hierarchy props -> system props -> error
            if (props != null) newValue = props.getProperty(key);
            if (newValue == null) newValue = System.getProperty(key);
            if (newValue == null) 
                throw new RuntimeException(stringTable[18] + key + "");
            
            newValue = StringUtil.replace(newValue, "", stringTable[20]);
            value = StringUtil.replace(value, stringTable[19] + key + "", 
            				newValue);   
        }
        
        return value;
    }
    
    /**
     * Expands property variables.
     */
    private static void expandPropertyVariables(Properties props) 
    {
        String key = null;
        String value = null;
        
        for (Enumeration e = props.keys(); e.hasMoreElements(); ) 
        {
            key = (String) e.nextElement();
            value = props.getProperty(key);
            if (value == null) continue;
            // resolve variable references in key and value
            key = processPropertyVariables(props, key);
            value = processPropertyVariables(props, value);
            props.put(key, value);
        }
    }
    
    /**
     * Delete the specified directory regardless of its emptiness.
     */
    public static void deleteDirectory(String parentDirPath) 
    {
        File parentDir = new File(parentDirPath);
        String[] fileListArr = parentDir.list();
        
        if (fileListArr != null) 
        {
        	File f = null;
            for (int i = 0, fileCnt = fileListArr.length; i < fileCnt; i++) 
            {
            	f = new File(parentDirPath + File.separator + fileListArr[i]);
                if (f.isDirectory()) deleteDirectory(f.getAbsolutePath());
                else 
                {
                    if (!f.delete()) 
                        System.out.println(stringTable[12] + f.getAbsolutePath() + stringTable[11] + new Date());
                }
            }
        }
        
        if (!parentDir.delete()) 
            System.out.println(stringTable[10] + parentDir.getAbsolutePath() + stringTable[11] + new Date());
    }
    
    /**
     * Copies the contents of the specified <code>InputStream</code> to 
     * the specified <code>OutputStream</code>
     * The contents are copied by the buffer size of 8KB.
     * The output is flushed after each write. The streams are closed in the following cases:
     * 1. If it throws an IOException and the parameter closeStreams is true
     * 2. If it finishes normally and the parameter closeStreams is true
     * 
     * @param closeStreams close streams if set to true
     * @return	number of bytes written
     */
    public static long streamCopier(InputStream in, OutputStream out, boolean closeStreams)
    										throws IOException 
    {
        return streamCopier(in, out, 8192, closeStreams);
    }
    
    public static long streamCopier(InputStream in, OutputStream out, int buffSizeInBytes, 
    								boolean closeStreams) throws IOException 
    {
    	return streamCopier(in, out, buffSizeInBytes, Long.MAX_VALUE, closeStreams);
    }

    /**
     * Copies the contents of the specified <code>InputStream</code> to 
     * the specified <code>OutputStream</code>
     * The contents are copied by the specified buffer size.
     * The output is flushed after each write. The streams are closed in the following cases:
     * 1. If it throws an IOException and the parameter closeStreams is true
     * 2. If it finishes normally and the parameter closeStreams is true
     * 
     * @param closeStreams close streams if set to true
     * @return	number of bytes written
     */
    public static long streamCopier(InputStream in, OutputStream out, int buffSizeInBytes, 
						long copiedLengthUpperLimit, boolean closeStreams) throws IOException 
	{
        long totalBytesWritten = 0;
        try
        {
            if (copiedLengthUpperLimit == 0) return totalBytesWritten;
            synchronized (in) 
            {
                synchronized (out) 
                {
            		int bytesRead = -1;
                    byte[] buffer = new byte[buffSizeInBytes];
                    
                    long lenToRead;
                    int bufferSize;
                    while (true) 
                    {
                 		lenToRead = copiedLengthUpperLimit - totalBytesWritten;
                 		bufferSize = lenToRead >= buffSizeInBytes ? buffSizeInBytes : (int) lenToRead;
                 	 	bytesRead = in.read(buffer, 0, bufferSize);
                     	
                        if (bytesRead != -1)
                        {
                        	out.write(buffer, 0, bytesRead);
	                        out.flush();
	                        totalBytesWritten += bytesRead;
                            if ((copiedLengthUpperLimit > 0) && (copiedLengthUpperLimit == totalBytesWritten))
                            	break;
                        }
                        else 
                        	break;
                    }
                } // end of inner synchronized block
            } // end of outer synchronized block
        } 
    	finally 
    	{
			if (closeStreams) 
			{
				try 
				{
					// close in stream
					if (in != null) in.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				try 
				{
					// close out stream
					if (out != null) out.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}	
			}
		}
        
        return totalBytesWritten;
    }
    
    public static long fileCopier(String srcFilePath, String destFilePath) throws IOException 
    {
    	return streamCopier(new FileInputStream(srcFilePath), 
    					     new FileOutputStream(destFilePath), 65536, true);
    }

    public static boolean isGZIPFile(String filePath) throws IOException 
    {
    	PushbackInputStream stream = new PushbackInputStream(new FileInputStream(filePath), 2);
        try {
            return isGZIPFile(stream);
        } finally {
            stream.close();
        }
    }
    
    /**
     * Returns true if the file is a gzip file.
     */
    public static boolean isGZIPFile(PushbackInputStream stream) throws IOException 
    {
        boolean isGZipped = false;
        
        int b1 = stream.read();
        int b2 = stream.read();
        int magic = (b2 << 8) | (b1 << 0);
        switch (magic) 
	    {
	        case 0x8b1f:	// GZIP magic number
	            isGZipped = true;
	            break;
	        default:
	            isGZipped = false;
	    }
        
        stream.unread(b2);
        stream.unread(b1);
        
        return isGZipped;
    }
    
    /**
     * Returns an unsigned byte value.
     */
    public static int readUByte(InputStream in) throws IOException 
    {
        int b = in.read();
        if (b == -1) 
            throw new EOFException();
        
        return b;
    }
    
    /**
	 * Zips the specified file.
	 * 
	 * @param filePath	file path to be zipped
	 * @param zipFilePath	ZIP file path where zipped contents are stored
	 */
    public static void zipper(String filePath, String zipFilePath) throws IOException 
    {
    	String[] filePathList = new String[1];
    	filePathList[0] = filePath;
    	
    	zipper(filePathList, zipFilePath);
    }
    
    /**
     * Zips the files contained in the specified array of file paths
     * 
     * @param filePathList	array of file paths to be zipped
     * @param zipFilePath	ZIP file path to store zipped contents
     */
    public static void zipper(String[] filePathList, String zipFilePath) throws IOException 
    {
    	if (filePathList == null) return;
        
        ZipOutputStream out = null;
        InputStream in = null;
        File file = null;
        
        try 
        {
            out = new ZipOutputStream(new FileOutputStream(zipFilePath));
            out.setLevel(Deflater.BEST_COMPRESSION);
            
            for (int i = 0, fileCnt = filePathList.length; i < fileCnt; i++) 
            {
            	file = new File(filePathList[i]);
                try 
                {
                	in = new FileInputStream(file);
                    ZipEntry entry = new ZipEntry(file.getName());
                    out.putNextEntry(entry);
                    streamCopier(in, out, 65536, false);	// does not close streams
                } 
                catch (FileNotFoundException e) 
                {
                	e.printStackTrace();
                } 
                finally 
                {
                    try { if (in != null) in.close(); } 
                    catch (IOException e) { e.printStackTrace(); }
                    
                    try { if (out != null) out.closeEntry(); } 
                    catch (IOException e) { e.printStackTrace(); }
                }
            }
        } 
        finally 
        {
            try { if (out != null) out.close(); } 
            catch (IOException e) { e.printStackTrace(); }
            out = null;
        }
    }
    
    public static void zipper1(String[] filePathList, String zipFilePath) throws IOException 
    {
    	if (filePathList == null) return;
        
        ZipOutputStream out = null;
        File file = null;
        
        try 
        {
            out = new ZipOutputStream(new FileOutputStream(zipFilePath));
            out.setLevel(Deflater.BEST_COMPRESSION);
            
            for (int i = 0, fileCnt = filePathList.length; i < fileCnt; i++) 
            {
            	file = new File(filePathList[i]);
            	if (file.exists())
            	{
            		if (file.isDirectory())
            			addDirectoryToZip(file, file.getName(), out);
            		else
            			addFileToZip(file, null, out);
            	}
            }
        } 
        finally 
        {
            try { if (out != null) out.close(); } 
            catch (IOException e) { e.printStackTrace(); }
            out = null;
        }
    }
    
    /**
     * Converts an object to byte array.
     */
    public static byte[] convertObject2ByteArray(Object obj) throws IOException 
    {
        if (obj == null) return null;
        
        byte[] byteArr = null;
        ByteArrayOutputStream bos = null;
        ObjectOutput out = null;
        
        try 
        {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.flush();
            byteArr = bos.toByteArray();
        } 
        finally 
        {
            if (bos != null) bos.close();
            if (out != null) out.close();
        }
        
        return byteArr;
    }
    
    /**
     * Converts a byte array back to object.
     */
    public static Object convertByteArray2Object(byte[] byteArr) 
    											throws IOException, ClassNotFoundException 
    {
        if (byteArr == null) return null;
        
        Object obj = null;
        ByteArrayInputStream bis = null;
        ObjectInput in = null;
        
        try 
        {
            bis = new ByteArrayInputStream(byteArr);
            in = new ObjectInputStream(bis);
            obj = in.readObject();
        } 
        finally 
        {
            if (bis != null) bis.close();
            if (in != null) in.close();
        }
        
        return obj;
    }
    
    public static Object objectCopier(Object obj) 
    					throws IOException, ClassNotFoundException 
	{
	    return convertByteArray2Object(convertObject2ByteArray(obj));
	}
    
    /**
     * Reads data up to maxLineLen into the array from the specified InputStream
     * it returns number of bytes read. This value will be non-negative number, or -1
     * if the end of the stream is reached.
     *
     * @param buffer the target buffer to place the data.
     * @param offset the offset within the buffer where to place the data.
     * @param maxLineLen the maximum length to read in. The array must be at least this size plus an offset.
     * @param stream the stream to read from.
     * @return number of bytes read into buffer.
     */
    public static int readLine(byte[] buffer, int offset, int maxLineLen, InputStream stream) 
    				throws IOException  
    {
        if (maxLineLen <= 0) return 0;
        int charsRead = 0;
        int nextCh = -1;
    	
        while ((nextCh = stream.read()) != -1) 
        {
            buffer[offset++] = (byte) nextCh;
            charsRead++;
            if (nextCh == '\n' || charsRead == maxLineLen) break;
        }
        
    	return (charsRead > 0) ? charsRead : -1;
    }
    
    /**
     * Reads in the specified file.
     *
     * @param file the <tt>File</tt> to be read
     * @param bufferSize the stream buffer size in bytes
     * @return the contents of the file
     */
    public static String readFile(File file, int bufferSize) throws Exception 
    {
        if (file == null) 
            throw new Exception(stringTable[1]);
        else if (!file.exists()) 
            throw new Exception(stringTable[0]);
        else if (!file.isFile()) 
            throw new Exception(stringTable[2]);
        
        if (bufferSize < 0) bufferSize = 2048;
        FileInputStream in = null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        
        try 
        {
        	in = new FileInputStream(file);
            byte[] buff = new byte[bufferSize];
            int len = -1;
            while ((len = in.read(buff)) > 0) 
            	buf.write(buff, 0, len);
        } 
        finally 
	    {
	        if (in != null) in.close();
	    }
        
        return buf.toString();
    }
    
    /**
     * @param file File to be added to the compressed output stream
     * @param parentDirName directory name used as entry prefix, or null for none
     * @param zipOut compressed output stream to accept the file
     */
    private static void addFileToZip(File file, String parentDirName, ZipOutputStream zipOut) 
    {
        InputStream fileIn = null;
        try 
        {
        	fileIn = new FileInputStream(file);
            ZipEntry entry = (parentDirName == null) ? new ZipEntry(file.getName()) : 
                new ZipEntry(parentDirName + File.separator + file.getName());
            entry.setTime(file.lastModified());
            
            zipOut.putNextEntry(entry);
            streamCopier(fileIn, zipOut, 65536, false);	// does not close streams
        } 
        catch (IOException e) 
        {
        	e.printStackTrace();
        } 
        finally 
        {
            try { if (fileIn != null) fileIn.close(); } 
            catch (IOException e) { e.printStackTrace(); }
            
            try { if (zipOut != null) zipOut.closeEntry(); } 
            catch (IOException e) { e.printStackTrace(); }
        }
    }
    
    /**
     * @param directory directory to be added to the compressed output stream
     * @param zipOut compressed output stream to accept the directory
     */
    private static void addDirectoryToZip(File directory, String parentDirName, ZipOutputStream zipOut) 
    {
        File[] files = directory.listFiles();
        if (files == null) return;
        
        // recurse to add files
        for (int i = 0, fileCnt = files.length; i < fileCnt; i++) 
        {
            if (files[i].isDirectory()) // if the file is directory, call the function recursively 
            	addDirectoryToZip(files[i], parentDirName + File.separator + files[i].getName(), zipOut);
            else // it's a file so add it to the compressed output stream
            	addFileToZip(files[i], parentDirName, zipOut);
        }
    }
    
    private IOUtils()
    {
    }
    
    public static void main(String[] args)
    {
    	try
    	{
    		String[] paths = {stringTable[8], stringTable[9]};
    		
			String testFilePath = stringTable[5];
			String file1CopiedPath = stringTable[3];
			String file2CopiedPath = stringTable[4];
			for (int i = 0; i < 10; i++)
			{
		    	PushbackInputStream in = new PushbackInputStream(new FileInputStream(testFilePath), 2);
				FileOutputStream out = new FileOutputStream(file1CopiedPath);
		    	System.out.println(isGZIPFile(in));
		    	
		    	Stopwatch stopwatch = new Stopwatch();
		    	stopwatch.start();
		    	streamCopier(in, out, true);
		    	System.out.println(stringTable[7] + stopwatch.getElapsedTime());
		    	
		    	FileInputStream in2 = new FileInputStream(testFilePath);
				FileOutputStream out2 = new FileOutputStream(file2CopiedPath);
				stopwatch.reset().start();
		    	streamCopier(in2, out2, true);
		    	System.out.println(stringTable[6] + stopwatch.getElapsedTime());
			}
		}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Unzips the specified zip file to the specified target folder
     * 
     * @param zipPath	ZIP file path
     * @param targetFolderPath	target folder path
     */
    public static void unZip(String zipPath, String targetFolderPath) throws IOException
    {
        ZipFile zFile = null;
        ZipEntry zEntry = null;
        File outputFile = null;
        InputStream in = null;
        OutputStream out = null;
        
        try
        {
        	zFile = new ZipFile(zipPath);
        	File targetFolder = new File(targetFolderPath + File.separator);
        	
        	Enumeration enu = zFile.entries();
        	while (enu.hasMoreElements())
        	{
        		zEntry = (ZipEntry)enu.nextElement();
        		String name = zEntry.getName();
        		outputFile = new File(targetFolderPath + File.separator + name);
        		if (!isInsideFolder(targetFolder, outputFile))
        			throw new IOException("Zip entry is outside of the target folder: " + name);
                if (zEntry != null && zEntry.isDirectory())
                {
                    // it is a directory so create the directory
                	outputFile.mkdir();
                    continue;
                }
                
                if (parentPath(name) != null)
                {
                	String parentPath = targetFolderPath + File.separator + parentPath(name);
                	File parent = new File(parentPath);
                	parent.mkdirs();
                }
                
                outputFile.createNewFile();
                in = zFile.getInputStream(zEntry);
                out = new FileOutputStream(outputFile);
                copyStream(in, out);
                in.close();
                out.close();
        	}
        	
        	zFile.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally 
        {
        	if (in != null) 
        	{
        		try 
        		{ 
        			in.close(); 
        		} 
        		catch (IOException e) { }
        	}
        	if (out != null) 
        	{
        		try { out.close(); } 
        		catch (IOException e) { }
        	}
        }
    }
    
    private static void copyStream(InputStream in, OutputStream out) 
    	throws IOException {
    	
    	byte[] buffer = new byte[1024];
    	int len=0;
    	while ((len = in.read(buffer)) != -1){
    	out.write(buffer, 0, len);
    	}
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
    	String folderPath = folder.getCanonicalPath();
    	String filePath = file.getCanonicalPath();
    	if (filePath.equals(folderPath)) {
    		return true;
    	}
    	if (!folderPath.endsWith(File.separator)) {
    		folderPath += File.separator;
    	}
    	return filePath.startsWith(folderPath);
    }

    private static String parentPath(String name) {
    	
    	int idx = name.lastIndexOf('/');
    	if (idx == -1) {
    		return null;
    	}
    	return name.substring(0, idx);
    }
    
    private static final String[] stringTable = new String[24];

    static
    {
        stringTable[0]  = xorDecrypt(charsOf(""));
        stringTable[1]  = xorDecrypt(charsOf(""));
        stringTable[2]  = xorDecrypt(charsOf(""));
        stringTable[3]  = xorDecrypt(charsOf(""));
        stringTable[4]  = xorDecrypt(charsOf(""));
        stringTable[5]  = xorDecrypt(charsOf(""));
        stringTable[6]  = xorDecrypt(charsOf(""));
        stringTable[7]  = xorDecrypt(charsOf(""));
        stringTable[8]  = xorDecrypt(charsOf(""));
        stringTable[9]  = xorDecrypt(charsOf(""));
        stringTable[10] = xorDecrypt(charsOf(""));
        stringTable[11] = xorDecrypt(charsOf(""));
        stringTable[12] = xorDecrypt(charsOf(""));
        stringTable[13] = xorDecrypt(charsOf(""));
        stringTable[14] = xorDecrypt(charsOf(""));
        stringTable[15] = xorDecrypt(charsOf(""));
        stringTable[16] = xorDecrypt(charsOf(""));
        stringTable[17] = xorDecrypt(charsOf(""));
        stringTable[18] = xorDecrypt(charsOf(""));
        stringTable[19] = xorDecrypt(charsOf(""));
        stringTable[20] = xorDecrypt(charsOf(""));
        stringTable[21] = xorDecrypt(charsOf(""));
        stringTable[22] = xorDecrypt(charsOf(""));
        stringTable[23] = xorDecrypt(charsOf(""));
    }

    private static char[] charsOf(String s1)
    {
    	char[] chars = s1.toCharArray();
    	if(chars.length == 1) chars[0] ^= 0x70;
    	return chars;
    }

    private static String xorDecrypt(char[] chars)
    {
    	for(int i = 0, len = chars.length; i < len; i++)
    	{
    		int key;
    		switch (i % 5)
    		{
    			case 0:
    				key = 84;
    				break;
    			case 1:
    				key = 4;
    				break;
    			case 2:
    				key = 70;
    				break;
    			case 3:
    				key = 34;
    				break;
    			default:
    				key = 112;
    				break;
    		}
    		chars[i] ^= key;
    	}
    	return new String(chars).intern();
    }
}
