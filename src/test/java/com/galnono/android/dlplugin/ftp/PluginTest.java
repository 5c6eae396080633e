/*
 * Holds the file operations the plug-in must handle alike over FTP and SFTP; each subclass starts
 * its server, sets root and supplies connect(). Every test gets a fresh client logged in by
 * @Before and retired by @After through markObsolete and canReuse. Helpers write and read files
 * straight in root, beside the plug-in, so each result is checked against the real disk. onData
 * records what the plug-in hands back when the client disconnects, which
 * disconnectHandsTheClientToThePoolUntilMarkedObsolete then checks.
 */
package com.galnono.android.dlplugin.ftp;

import static org.junit.Assert.*;

import com.galnono.android.dlpluginif.IDataCallback;
import com.galnono.android.dlpluginif.IFileObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// What the host does alike over FTP and SFTP; FtpPluginTest and SftpPluginTest start the servers.
// The test is the host: it hands itself in as the IDataCallback of the host's connection pool.
public abstract class PluginTest implements IDataCallback {

    /**
     * The pool key every client is made with and checked against, except in tests that pass their
     * own key.
     */
    static final String KEY = "test-key";
    static File root;
    Object client;
    /**
     * Both stay null until the plug-in calls onData.
     */
    String pooledKey;
    Object pooled;

    /**
     * Must log in as "user" to the subclass's server, passing this test as the callback.
     */
    abstract Object connect() throws Exception;

    @Override
    public void onData(String key, Object data) {
        pooledKey = key;
        pooled = data;
    }

    @Before
    public void login() throws Exception {
        client = connect();
    }

    @After
    public void close() {
        close(client);
    }

    static void close(Object c) {
        // The same order the host example uses to retire a client; once marked obsolete, canReuse
        // is expected to report false.
        FtpClientPlugin.markObsolete(c);
        FtpClientPlugin.canReuse(KEY, c);
    }

    static File write(String name, String text) throws IOException {
        File file = new File(root, name);
        // Creates any missing parent folders, so tests can write into subfolders like "list/a.txt"
        // straight away.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    String download(String path, long offset) throws Exception {
        InputStream in = FtpClientPlugin.getInputStream(client, path, offset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until -1, so the result is the stream's full content from the offset
        // on.
        for (int b = in.read(); b >= 0; b = in.read())
            out.write(b);
        in.close();
        // Called after the stream is closed, as upload does too; downloadFromAnOffset then runs a
        // second transfer on the same client.
        FtpClientPlugin.makeAsNeed(client);
        return out.toString("UTF-8");
    }

    void upload(String path, long offset, String text) throws Exception {
        // An offset of 0 starts a new file, while a non-zero offset writes on from that byte.
        OutputStream out = FtpClientPlugin.getOutputStream(client, path, offset);
        out.write(text.getBytes("UTF-8"));
        out.close();
        FtpClientPlugin.makeAsNeed(client);
    }

    @Test
    public void disconnectHandsTheClientToThePoolUntilMarkedObsolete() throws Exception {
        ((FTPClient) client).disconnect();
        assertEquals(KEY, pooledKey);
        assertSame(client, pooled);
        // Until marked obsolete the pooled client counts as reusable and available; afterwards
        // both checks fail.
        assertTrue(FtpClientPlugin.canReuse(KEY, pooled));
        assertTrue(FtpClientPlugin.checkFtpAvailable(pooled, "UTF-8", true));
        FtpClientPlugin.markObsolete(pooled);
        assertFalse(FtpClientPlugin.canReuse(KEY, pooled));
        assertFalse(FtpClientPlugin.checkFtpAvailable(pooled, "UTF-8", true));
    }

    @Test
    public void listFile() throws Exception {
        File file = write("list/a.txt", "hello");
        new File(root, "list/sub").mkdir();
        Map<String, IFileObject> byName = new HashMap<String, IFileObject>();
        for (IFileObject f : FtpClientPlugin.listFile(client, "/list"))
            byName.put(f.getName(), f);
        // Only a.txt and sub, so the listing leaves out the "." and ".." entries.
        assertEquals(2, byName.size());
        assertTrue(byName.get("sub").isDir());
        IFileObject a = byName.get("a.txt");
        assertFalse(a.isDir() || a.isLink());
        assertEquals(5, a.getSize());
        assertEquals(file.lastModified(), a.getMTime(), 60000.0); // a LIST over FTP gives the minute
    }

    @Test
    public void fileInfoAndIsDir() throws Exception {
        write("info/a.txt", "hello");
        IFileObject a = FtpClientPlugin.getFileInfo(client, "/info/a.txt", "/info/", "a.txt");
        assertEquals("a.txt", a.getName());
        assertEquals(5, a.getSize());
        assertFalse(a.isDir());
        assertTrue(FtpClientPlugin.getFileInfo(client, "/info", "/", "info").isDir()); // not its first file
        // A missing file gives null, not an exception.
        assertNull(FtpClientPlugin.getFileInfo(client, "/info/missing.txt", "/info/", "missing.txt"));
        assertTrue(FtpClientPlugin.isDir(client, "/info"));
        assertFalse(FtpClientPlugin.isDir(client, "/info/a.txt"));
    }

    @Test
    public void createFileAndFolder() throws Exception {
        // false makes an empty file and true a folder; a second create of the same folder is
        // expected to throw.
        assertTrue(FtpClientPlugin.createFile(client, "/new.txt", false, "/", "new.txt"));
        assertTrue(FtpClientPlugin.createFile(client, "/newdir", true, "/", "newdir"));
        assertEquals(0, new File(root, "new.txt").length());
        assertTrue(new File(root, "newdir").isDirectory());
        try {
            FtpClientPlugin.createFile(client, "/newdir", true, "/", "newdir");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
        }
    }

    @Test
    public void deleteFileAndFolder() throws Exception {
        File file = write("del/a.txt", "hello");
        // The folder is deleted only after its one file, so deleteFolder is tested on an empty
        // folder.
        assertTrue(FtpClientPlugin.deleteFile(client, "/del/a.txt", "/del/", "a.txt"));
        assertTrue(FtpClientPlugin.deleteFolder(client, "/del", "/", "del"));
        assertFalse(file.getParentFile().exists());
        try {
            FtpClientPlugin.deleteFile(client, "/del/a.txt", "/del/", "a.txt");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().matches("FVException: .+")); // and the server's reason
        }
    }

    @Test
    public void renameMovesToAnotherFolder() throws Exception {
        File old = write("ren/old.txt", "hello");
        new File(root, "ren/to").mkdir();
        // Takes both full paths, both parent folders and both names, and moves the file across
        // folders while renaming it.
        assertTrue(FtpClientPlugin.renameFile(client, "/ren/old.txt", "/ren/to/new.txt", "/ren/", "/ren/to/",
                "old.txt", "new.txt"));
        assertFalse(old.exists());
        assertEquals("hello", read(new File(root, "ren/to/new.txt")));
    }

    @Test
    public void downloadFromAnOffset() throws Exception {
        write("down.txt", "hello world");
        assertEquals("hello world", download("/down.txt", 0));
        // Offset 6 skips the six bytes of "hello ", leaving "world".
        assertEquals("world", download("/down.txt", 6));
    }

    @Test
    public void uploadNewThenResumed() throws Exception {
        upload("/up.txt", 0, "hello ");
        // Resumes right after the six bytes written first, so the file becomes "hello world" only
        // if the second upload appends.
        upload("/up.txt", 6, "world");
        assertEquals("hello world", read(new File(root, "up.txt")));
    }

    @Test
    public void setModifyTime() throws Exception {
        write("time.txt", "hello");
        // Two hours back so a setModifyTime that does nothing can't pass, rounded down to a whole
        // minute because FTP listings keep only minutes; for example 1000000123456 gives 16666668
        // minutes, which is 1000000080000.
        long mtime = (System.currentTimeMillis() - 7200000) / 60000 * 60000;
        FtpClientPlugin.setModifyTime(client, "/time.txt", mtime);
        assertEquals(mtime, FtpClientPlugin.getFileInfo(client, "/time.txt", "/", "time.txt").getMTime());
    }
}
