/*
 * Runs the shared PluginTest checks over SFTP against an Apache MINA SSHD server started once for
 * the class, and adds the parts only SFTP has: password and key login, host key checking, and
 * symbolic links in listings. The server accepts "user" with password "secret", or any user
 * holding the RSA key that start() generates and keeps in userKey for the key-login test. SFTP is
 * rooted at the temporary folder, so "/" on the server is PluginTest's root.
 */
package com.galnono.android.dlplugin.ftp;

import static org.junit.Assert.*;

import com.galnono.android.dlpluginif.IFileObject;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Collections;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Apache MINA SSHD on 127.0.0.1 with SFTP rooted in a temporary folder: password "secret", or the test's own RSA key.
public class SftpPluginTest extends PluginTest {

    static SshServer server;
    /**
     * Made once in start(): its public half is what the server allows and its private half is
     * written to disk by the key-login test.
     */
    static KeyPair userKey;

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("sftp").toFile();
        userKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        // Turns JSch's public key blob into a java.security key so the server's authenticator can
        // compare it with the key a client offers.
        final PublicKey allowed = new ByteArrayBuffer(userKey.getPublicKeyBlob()).getRawPublicKey();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // Generates a fresh host key for this server, so each class run sees a new one.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(allowed, key));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Maps the client's "/" onto root, which is why the home directory shows as "/".
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * The key name is also the pool key; a non-null private key path logs in with that key, using
     * password as its passphrase.
     */
    Object connect(String key, String privateKeyPath, String password) throws Exception {
        return FtpClientPlugin.makeFtpClient(FtpClientPlugin.FTP_TYPE_SFTP, key, privateKeyPath, password, "user",
                "127.0.0.1", server.getPort(), "UTF-8", true, this);
    }

    @Override
    Object connect() throws Exception {
        return connect(KEY, null, "secret");
    }

    @Test
    public void loginByPassword() throws Exception {
        assertEquals("/", FtpClientPlugin.getClientHomeDir(client));
        assertEquals(KEY, FtpClientPlugin.getFtpKey(client));
        try {
            connect(KEY, null, "wrong");
            fail();
        } catch (JSchException e) {
            // The wrong password is expected as a JSchException, not as the coded message FTP
            // gives.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Auth"));
        }
        KeyPairProvider hostKey = server.getKeyPairProvider();
        // @Before has already logged in with the old key, so the plug-in is expected to reject
        // this new one as changed.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider()); // another server on the same host and port
        try {
            connect(KEY, null, "secret");
            fail();
        } catch (JSchException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HostKey has been changed"));
        } finally {
            // Restored in finally so the @After close and later tests meet the host key seen
            // first.
            server.setKeyPairProvider(hostKey);
        }
    }

    @Test
    public void loginByKeyReadsTheKeyFileOncePerKeyName() throws Exception {
        // Placed beside root, not in it, so the key file never shows up in server listings.
        String keyFile = new File(root.getParentFile(), "id_" + root.getName()).getPath();
        userKey.writePrivateKey(keyFile, "passphrase".getBytes("UTF-8"));
        close(connect("key1", keyFile, "passphrase"));
        // After the first login the file no longer holds a key; the second login still works only
        // if the key read under "key1" was kept.
        Files.write(Paths.get(keyFile), "not a key".getBytes("UTF-8"));
        Object c = connect("key1", keyFile, "passphrase");
        assertEquals("key1", FtpClientPlugin.getFtpKey(c));
        close(c);
        // Drops the key kept for "key1", so the next login reads the broken file and fails.
        FtpClientPlugin.removeSFTPIdentity("key1");
        try {
            connect("key1", keyFile, "passphrase");
            fail();
        } catch (JSchException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("invalid privatekey"));
        }
    }

    @Test
    public void listShowsALinkWithItsTarget() throws Exception {
        write("links/a.txt", "hello");
        // A relative target, so the link's reported target is just "a.txt".
        Files.createSymbolicLink(new File(root, "links/ln").toPath(), Paths.get("a.txt"));
        for (IFileObject f : FtpClientPlugin.listFile(client, "/links")) {
            assertEquals(f.getName().equals("ln"), f.isLink());
            // Checked for the link too: its size is expected to be the target's 5 bytes.
            assertEquals(5, f.getSize());
            if (f.isLink())
                assertEquals("a.txt", f.getLinkTarget());
        }
    }
}
