/*
 * Exercises IOUtils file helpers on temporary files: a zip round trip, GZIP detection, a bounded
 * stream copy and directory deletion. It also checks text reading with a small buffer and refuses
 * to unzip an entry whose path leaves the target directory.
 */
package alrarix.common.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class IOUtilsTest {

    @Test
    public void zipUnzipGzipSniffAndDelete() throws Exception {
        File dir = Files.createTempDirectory("ioutils").toFile();
        File src = new File(dir, "a.txt");
        Files.write(src.toPath(), "hello".getBytes());
        File zip = new File(dir, "a.zip");
        IOUtils.zipper(src.getPath(), zip.getPath());
        File out = new File(dir, "out");
        out.mkdir();
        IOUtils.unZip(zip.getPath(), out.getPath());
        // The entry is unpacked under its own file name directly inside the target directory.
        assertEquals("hello", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));

        File gz = new File(dir, "a.gz");
        GZIPOutputStream gzo = new GZIPOutputStream(new FileOutputStream(gz));
        gzo.write(1);
        gzo.close();
        assertTrue(IOUtils.isGZIPFile(gz.getPath()));
        assertFalse(IOUtils.isGZIPFile(zip.getPath()));
        // Counts open descriptors through /proc/self/fd, which exists only on Linux. Twenty more
        // calls must leave fewer than ten extra handles, so isGZIPFile must close what it opens.
        int handles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            IOUtils.isGZIPFile(gz.getPath());
        assertTrue(new File("/proc/self/fd").list().length < handles + 10);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // With the arguments 2 and 3, the copy must return 3 and write hel, i.e. stop after the
        // first three bytes of the five-byte input.
        assertEquals(3, IOUtils.streamCopier(new ByteArrayInputStream("hello".getBytes()), bos, 2, 3, true));
        assertEquals("hel", bos.toString());

        IOUtils.deleteDirectory(dir.getPath());
        // deleteDirectory must remove the directory itself, not just its contents.
        assertFalse(dir.exists());
    }

    @Test
    public void readFileKeepsCharactersAcrossBuffers() throws Exception {
        File f = File.createTempFile("read", ".txt");
        f.deleteOnExit();
        // Five Hangul syllables; with the small second argument, a character's encoded bytes can
        // fall across read boundaries, and the text must still come back intact.
        String text = "\uac00\ub098\ub2e4\ub77c\ub9c8";
        Files.write(f.toPath(), text.getBytes());
        assertEquals(text, IOUtils.readFile(f, 4));
    }

    @Test
    public void unZipWritesNoEntryOutsideTheTarget() throws Exception {
        File dir = Files.createTempDirectory("zipslip").toFile();
        File zip = new File(dir, "evil.zip");
        ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip));
        // An entry name that starts with ../ resolves to the parent of the output directory.
        zo.putNextEntry(new ZipEntry("../escaped.txt"));
        zo.write(1);
        zo.close();
        try {
            IOUtils.unZip(zip.getPath(), new File(dir, "out").getPath());
            fail();
        } catch (IOException refused) {
        }
        // Beyond throwing IOException, unZip must not have written the entry anywhere before
        // refusing it.
        assertFalse(new File(dir, "escaped.txt").exists());
        IOUtils.deleteDirectory(dir.getPath());
    }
}
