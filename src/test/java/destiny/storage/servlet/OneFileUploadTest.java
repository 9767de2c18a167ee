/*
 * Checks that, with extension checking switched on and exe and bat listed through system
 * properties, OneFileUpload rejects an exe name in either letter case and accepts a pdf.
 */
package destiny.storage.servlet;

import static org.junit.Assert.*;

import alrarix.util.logging.LoggerFactory;

import org.junit.Test;

public class OneFileUploadTest
{
    @Test
    public void prohibitedExtensionInAnyCase()
    {
        // LoggerFactoryImpl:29 reads System.getProperty(hidden key): the first getLogger in the JVM throws
        try { LoggerFactory.getLogger("upload"); } catch (IllegalArgumentException hiddenKey) { }
        System.setProperty("file.UseFileExtensionCheck", "true");
        System.setProperty("file.UnableFileExtensions", "exe, bat");
        OneFileUpload upload = new OneFileUpload();
        assertTrue(upload.isProhibitedFileType("setup.exe"));
        assertTrue(upload.isProhibitedFileType("SETUP.EXE"));
        assertFalse(upload.isProhibitedFileType("report.pdf"));
    }
}
