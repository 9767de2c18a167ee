package alrarix.util.logging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * DailyFileAppender dùng để ghi file log theo ngày
 * <br>
 * 
 */
public class DailyFileAppender extends FileAppender
{
    static final int		TOP_OF_TROUBLE	= -1;
    static final int		TOP_OF_MINUTE	= 0;
    static final int		TOP_OF_HOUR		= 1;
    static final int		HALF_DAY		= 2;
    static final int		TOP_OF_DAY		= 3;
    static final int		TOP_OF_WEEK		= 4;
    static final int		TOP_OF_MONTH	= 5;
    static String			DATE_FORMAT_KEY	= null;
    static
    {
    	DATE_FORMAT_KEY = decode(toXorChars(""));
    }
    /**
     * <code>datePattern</code>
     */
    private String	datePattern					= encodedStrings[1];
    /**
     * Lưu trữ orginal file name
     */
    private String	orgFileName;
    /**
     * <code>leaveCount</code>
     */
    private int		leaveCount;
    private long	nextCheck					= System.currentTimeMillis() - 1;
    /**
     * <code>now</code>
     */
    Date			now							= new Date();
    /**
     * <code>sdf</code>
     */
    SimpleDateFormat	sdf;
    /**
     * <code>rc</code>
     */
    RollingCalendar	rc							= new RollingCalendar();
    /**
     * <code>checkPeriod</code>
     */
    int				checkPeriod					= TOP_OF_TROUBLE;
    // The gmtTimeZone is used only in computeCheckPeriod() method.
    /**
     * <code>gmtTimeZone</code>
     */
    static final TimeZone	gmtTimeZone					= TimeZone.getTimeZone(decode(toXorChars("")));

    /**
     * Khởi tạo
     */
    public DailyFileAppender()
    {
    }

    /**
     * Một kiểu tạo khác
     * 
     * @param layout Log layout
     * @param filename Mẫu file log
     * @param datePattern Date pattern
     * @throws IOException Bắn lỗi nếu không khởi tạo được
     */
    public DailyFileAppender(Layout layout, String filename, String datePattern)
            throws IOException
    {
        super(layout, filename, true);
        this.datePattern = datePattern;
        activateOptions();
    }

    /**
     * Đặt date pattern cho file
     * 
     * @param pattern Date pattern
     */
    public void setDatePattern(String pattern)
    {
        datePattern = pattern;
    }

    /**
     * Lấy date pattern
     * 
     * @return Date pattern
     */
    public String getDatePattern()
    {
        return datePattern;
    }

    /**
     * Set LeaveCount
     * 
     * @param nLeaveCount Leave count
     */
    public void setLeaveCount(int nLeaveCount)
    {
        leaveCount = nLeaveCount;
    }

    /**
     * Get Leavecout
     * 
     * @return Leavecount
     */
    public int getLeaveCount()
    {
        return leaveCount;
    }

    /**
     * Khởi tạo option
     */
    public void activateOptions()
    {
        if (fileName != null)
        {
            orgFileName = fileName;
            if (datePattern != null)
            {
                now.setTime(System.currentTimeMillis());
                sdf = new SimpleDateFormat(datePattern);
                int type = computeCheckPeriod();
                rc.setType(type);
                if (orgFileName.indexOf(DATE_FORMAT_KEY) > -1)
                {
                    fileName = getFileName(orgFileName, now);
                }
            }
            try
            {
                setFile(fileName, fileAppend, bufferedIO, bufferSize);
            }
            catch (IOException e)
            {
                errorHandler.error(encodedStrings[3] + fileName + "" + fileAppend + encodedStrings[11], e,
                        ErrorCode.FILE_OPEN_FAILURE);
            }
        }
        else
        {
            LogLog.warn(encodedStrings[10] + name + encodedStrings[8]);
            LogLog.warn(encodedStrings[9]);
        }
    }

    /**
     * In ra chu kỳ tạo file
     * 
     * @param i Chu kỳ
     */
    void printPeriodicity(int i)
    {
        switch (i)
        {
        case TOP_OF_MINUTE:
            LogLog.debug(encodedStrings[16] + name + encodedStrings[12]);
            break;
        case TOP_OF_HOUR:
            LogLog.debug(encodedStrings[16] + name + encodedStrings[17]);
            break;
        case HALF_DAY:
            LogLog.debug(encodedStrings[16] + name + encodedStrings[18]);
            break;
        case TOP_OF_DAY:
            LogLog.debug(encodedStrings[16] + name + encodedStrings[14]);
            break;
        case TOP_OF_WEEK:
            LogLog.debug(encodedStrings[16] + name + encodedStrings[15]);
            break;
        case TOP_OF_MONTH:
            LogLog.debug(encodedStrings[16] + name + encodedStrings[13]);
            break;
        default:
            LogLog.warn(encodedStrings[19] + name + encodedStrings[8]);
        }
    }

    // This method computes the roll over period by looping over the
    // periods, starting with the shortest, and stopping when the r0
    // and r1, the formatted first and second date using the
    // datePattern, differ.
    /**
     * Tính toán thời gian để tạo file mới
     * 
     * @return int trạng thái thay đổi
     */
    int computeCheckPeriod()
    {
        RollingCalendar rollingCalendar = new RollingCalendar(gmtTimeZone, Locale.ENGLISH);
        // set sate to 1970-01-01 00:00:00 GMT
        Date epoch = new Date(0);
        if (datePattern != null)
        {
            for (int i = TOP_OF_MINUTE; i <= TOP_OF_MONTH; i++)
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
                simpleDateFormat.setTimeZone(gmtTimeZone); // do all
                                                            // date
                                                            // formatting in
                                                            // GMT
                String r0 = simpleDateFormat.format(epoch);
                rollingCalendar.setType(i);
                Date next = new Date(rollingCalendar.getNextCheckMillis(epoch));
                String r1 = simpleDateFormat.format(next);
                if (r0 != null && r1 != null && !r0.equals(r1))
                {
                    return i;
                }
            }
        }
        return TOP_OF_TROUBLE;
    }

    /**
     * Cho phep lưu giữ một số lượng file log và xoa bot
     * 
     * @throws IOException Exception
     */
    void rollOver() throws IOException
    {
    	
        if (datePattern == null)
        {
            errorHandler.error(encodedStrings[6]);
            return;
        }
        
        if (orgFileName == null)
        {
            errorHandler.error(encodedStrings[4]);
            return;
        }
        if (orgFileName.indexOf(DATE_FORMAT_KEY) < 0)
        {
            return;
        }
        String name = (new File(orgFileName)).getName();
        DailyFileFilter fileFilter = new DailyFileFilter(name.substring(0, name.indexOf(DATE_FORMAT_KEY)), name
                .substring(name.indexOf(DATE_FORMAT_KEY) + DATE_FORMAT_KEY.length()));
        File logFileFolder = new File(fileName).getAbsoluteFile().getParentFile();
        String names[] = logFileFolder.list(fileFilter);
        if (leaveCount > 0 && names != null && names.length > leaveCount)
        {
            List<String> sortedNames = new ArrayList<String>(names.length);
            for (int i = 0; i < names.length; i++)
            {
                sortedNames.add(names[i]);
            }
            Collections.sort(sortedNames);
            String filename = null;
            for (int i = 0, size = sortedNames.size(); sortedNames.size() > leaveCount + i; size = sortedNames.size())
            {
                File file = new File(logFileFolder.getAbsolutePath() + File.separator + sortedNames.get(i));
                if (file.exists() && file.canWrite())
                {
                    System.out.println(encodedStrings[5] + file.getAbsolutePath() + "");
                    file.delete();
                    sortedNames.remove(i);
                }
                else
                {
                    System.out.println(encodedStrings[5] + file.getAbsolutePath() + encodedStrings[2]);
                    i++;
                }
            }
        }

        // Close the current log file and open the one for the new period.
        try
        {
            String fullLogName = getFileName(orgFileName, now);
            closeFile();
            setFile(fullLogName, true, bufferedIO, bufferSize);
        }
        catch (IOException e)
        {
            errorHandler.error(encodedStrings[3] + fileName + encodedStrings[7]);
        }
    }

    /**
     * Thực hiện kiểm tra và tạo file mới
     */
    @Override
    protected void subAppend(LoggingEvent event)
    {
        long n = System.currentTimeMillis();
        if (n >= nextCheck)
        {
            now.setTime(n);
            nextCheck = rc.getNextCheckMillis(now);
            try
            {
                rollOver();
            }
            catch (IOException ioe)
            {
                LogLog.error(encodedStrings[0], ioe);
            }
        }
        super.subAppend(event);
    }

    /**
     * Lấy tên file
     * 
     * @param filePatern File pattern
     * @param when Thời gian được đưa ra
     * @return Tên file
     */
    protected String getFileName(String filePatern, Date when)
    {
        return filePatern.substring(0, filePatern.indexOf(DATE_FORMAT_KEY))
                + sdf.format(when)
                + filePatern.substring(filePatern.indexOf(DATE_FORMAT_KEY) + DATE_FORMAT_KEY.length());
    }
    
    // Các chuỗi được mã hoá, giải mã khi nạp class
    private static final String encodedStrings[] = {
        decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        ,decode(toXorChars(""))
        };
    // Chuỗi một ký tự được XOR thêm với một khoá riêng
    private static char[] toXorChars(String s)
    {  
        char[] result = s.toCharArray();      
        if ( result.length == 1) result[0] ^= (int) 14;	          	       
	    return result;
    }
    // Giải mã bằng cách XOR từng ký tự với khoá xoay vòng 5 giá trị
    private static String decode(char[] s)
    {        
        char[] result = s;
        int j = result.length;
        
        for (int i = 0; i < j; i++){
        	switch ( i % 5){
        	case 0:
        		result[i] = (char) (result[i] ^ (int) (66));
        		break;
        	case 1:
        		result[i] = (char) (result[i] ^ (int) (99));
        		break;
        	case 2:
        		result[i] = (char) (result[i] ^ (int) (83));
        		break;        	
        	case 3:
        		result[i] = (char) (result[i] ^ (int) (44));
        		break;
        	default:
        		result[i] = (char) (result[i] ^ (int) (14));
        	}
        }
        String d = (new String(result)).intern();
        return d;   
        
    }
    

}
