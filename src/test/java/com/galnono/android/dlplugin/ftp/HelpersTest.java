/*
 * Checks the plug-in's static helpers, which need no server: file names and parent paths with and
 * without a trailing slash, the plug-in version, and which SFTP errors count as fatal.
 */
package com.galnono.android.dlplugin.ftp;

import static org.junit.Assert.*;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void pathHelpersWithAndWithoutTrailingSlash() {
        assertEquals("b.txt", FtpClientPlugin.getFileName("/a/b.txt"));
        // A trailing slash is ignored for the name, but getParentPath always answers with a
        // trailing slash.
        assertEquals("a", FtpClientPlugin.getFileName("/x/a/"));
        assertEquals("name", FtpClientPlugin.getFileName("name"));
        assertEquals("/a/", FtpClientPlugin.getParentPath("/a/b.txt"));
        assertEquals("/x/", FtpClientPlugin.getParentPath("/x/a/"));
        assertEquals(1, FtpClientPlugin.getVersion());
    }

    @Test
    public void onlyUnexpectedSftpErrorsAreFatal() {
        // A missing file is an ordinary failure; a lost connection is fatal.
        assertFalse(FtpClientPlugin.isFatalException(new SftpException(ChannelSftp.SSH_FX_NO_SUCH_FILE, "no such file")));
        assertTrue(FtpClientPlugin.isFatalException(new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "connection lost")));
    }
}
