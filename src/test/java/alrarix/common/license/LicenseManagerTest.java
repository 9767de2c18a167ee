/*
 * Checks that LicenseManager.load rejects a missing file with FileNotFoundException and a forged
 * licence text with LicenseException. Afterwards no licence may be loaded and STORAGE must be
 * inactive.
 */
package alrarix.common.license;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;

import alrarix.common.util.LicenseException;

public class LicenseManagerTest {

    @Test
    public void missingOrForgedLicenceIsRefused() throws Exception {
        try {
            LicenseManager.load(new File("no-such-dir", "licence.txt").getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
        File forged = File.createTempFile("licence", ".txt");
        Files.write(forged.toPath(), "product=STORAGE;ip=*;users=unlimited;expires=never;key=00ff00ff".getBytes());
        try {
            LicenseManager.load(forged.getPath());
            fail();
        } catch (LicenseException expected) {
        } finally {
            // The temporary licence file is removed whether or not load throws.
            forged.delete();
        }
        // Neither failed load may leave an entry behind.
        assertEquals(0, LicenseManager.size());
        assertFalse(LicenseManager.isActive("STORAGE"));
    }
}
