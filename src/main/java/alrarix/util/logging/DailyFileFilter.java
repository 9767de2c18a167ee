package alrarix.util.logging;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <h1>Class lọc tên file log</h1><br>
 * 
 */
class DailyFileFilter implements FilenameFilter
{
    /**
     * <code>prefix</code> Chuỗi trước
     */
    public String	prefix;
    /**
     * <code>postfix</code> Chuỗi sau
     */
    public String	postfix;

    /**
     * Khởi tạo
     * 
     * @param prefix Chuỗi trước
     * @param postfix Chuỗi sau
     */
    public DailyFileFilter(String prefix, String postfix)
    {
        this.prefix = prefix;
        this.postfix = postfix;
    }

    /**
     * Kiểm tra tính hợp lệ
     * 
     * @param dir Thư mục chứa file
     * @param name Tên file cần kiểm tra
     * @return true nếu hợp lệ, không thì false
     */
    public boolean accept(File dir, String name)
    {
        if (name == null)
        {
            return false;
        }
        return name.startsWith(prefix) && name.endsWith(postfix) ? true : false;
    }

}
