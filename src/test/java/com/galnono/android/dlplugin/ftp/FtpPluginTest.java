/*
 * Runs the shared PluginTest checks over FTP against an Apache FtpServer started once for the
 * class, and adds checks only FTP has: login over plain FTP, explicit TLS (FTPES) and implicit TLS
 * (FTPS), certificate and host-name checking, lenient date parsing and data connection mode
 * switching. start() makes a self-signed certificate with keytool and uses that one file as both
 * the server's keystore and the JVM's trust store. It registers one user whose home is the
 * temporary root folder that PluginTest's helpers write into. The static listing field is shared
 * between the tests and a ftplet on the server: while it is non-null, every LIST gets that text
 * instead of the real folder, so a test that sets it must clear it again.
 */
package com.galnono.android.dlplugin.ftp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Apache FtpServer on 127.0.0.1: a plain listener that also offers explicit TLS, and one with implicit TLS.
public class FtpPluginTest extends PluginTest {

    static FtpServer server;
    static int port;
    /**
     * Port of the listener with implicit TLS, used only for FTP_TYPE_FTPS; the plain listener's
     * port also serves FTPES, which upgrades the connection itself.
     */
    static int implicitPort;
    static String trustStore;
    /**
     * Volatile because the test thread writes it while the server's session threads read it in the
     * ftplet.
     */
    static volatile String listing; // when set, LIST answers with it

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server starts so server and client share one zone; with an offset of five
        // and a half hours, a zone mix-up between MFMT and LIST shows as a mismatch in
        // setModifyTime.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // not UTC: MFMT takes GMT, LIST shows local time
        root = Files.createTempDirectory("ftp").toFile();
        File keystore = new File(Files.createTempDirectory("tls").toFile(), "keystore.p12");
        trustStore = keystore.getPath(); // the client trusts the server's own certificate, for 127.0.0.1 only
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-validity", "36500", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-keystore", keystore.getPath(), "-storepass", "secret").inheritIO().start();
        // A failed keytool stops the whole class here instead of surfacing as handshake errors in
        // every test.
        assertEquals(0, keytool.waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("secret");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the OS pick a free port; the real ports are read back after server.start().
        listener.setPort(0);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        // The first listener was already created without implicit TLS, so only the second one gets
        // it; both share the same address and SSL configuration.
        listener.setImplicitSsl(true);
        factory.addListener("implicit", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(root.getPath());
        // Without write permission the user could log in and list but not upload, create, rename
        // or delete.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        // Stands in for the server's own LIST while listing is set: it answers 150, sends the text
        // over the data connection, closes it, answers 226, and returns SKIP so the server doesn't
        // run its real LIST too.
        factory.getFtplets().put("listing", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (listing == null || !request.getCommand().equals("LIST"))
                    return FtpletResult.DEFAULT;
                session.write(new DefaultFtpReply(150, "Listing"));
                try {
                    session.getDataConnection().openConnection().transferToClient(session, listing);
                } catch (Exception e) {
                    // beforeCommand may only throw FtpException or IOException, so other failures
                    // from the data connection are wrapped.
                    throw new IOException(e);
                }
                session.getDataConnection().closeDataConnection();
                session.write(new DefaultFtpReply(226, "Done"));
                return FtpletResult.SKIP;
            }
        });
        server = factory.createServer();
        server.start();
        // Only valid after start(), since port 0 is resolved when the listeners bind.
        port = factory.getListener("default").getPort();
        implicitPort = factory.getListener("implicit").getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Implicit TLS needs its own listener, so FTPS goes to implicitPort and the other types to the
     * plain port; this test is the callback that receives the client on disconnect.
     */
    Object connect(int type, String password) throws Exception {
        return FtpClientPlugin.makeFtpClient(type, KEY, null, password, "user", "127.0.0.1",
                type == FtpClientPlugin.FTP_TYPE_FTPS ? implicitPort : port, "UTF-8", true, this);
    }

    @Override
    Object connect() throws Exception {
        return connect(FtpClientPlugin.FTP_TYPE_FTP, "secret");
    }

    @Test
    public void loginOverFtpFtpesAndFtps() throws Exception {
        int[] types = {FtpClientPlugin.FTP_TYPE_FTP, FtpClientPlugin.FTP_TYPE_FTPES, FtpClientPlugin.FTP_TYPE_FTPS};
        for (int type : types) {
            Object c = connect(type, "secret");
            assertEquals("/", FtpClientPlugin.getClientHomeDir(c));
            assertEquals(KEY, FtpClientPlugin.getFtpKey(c));
            // The cast itself checks that FTPES and FTPS clients are FTPSClient instances.
            if (type != FtpClientPlugin.FTP_TYPE_FTP)
                assertNotNull(((FTPSClient) c).getEnabledCipherSuites()); // the control connection is TLS
            close(c);
        }
        try {
            // A wrong password is expected to fail with code 1 in the message, not with a null
            // client.
            connect(FtpClientPlugin.FTP_TYPE_FTP, "wrong");
            fail();
        } catch (Exception e) {
            assertEquals("FVException: 1", e.getMessage());
        }
    }

    @Test
    public void tlsChecksTheServersCertificateAndName() throws Exception {
        try {
            FtpClientPlugin.makeFtpClient(FtpClientPlugin.FTP_TYPE_FTPES, KEY, null, "secret", "user", "localhost",
                    port, "UTF-8", true, this);
            fail();
        } catch (SSLHandshakeException e) {
        }
        System.clearProperty("javax.net.ssl.trustStore"); // the JDK's own CAs don't know the server's certificate
        System.clearProperty("javax.net.ssl.trustStorePassword");
        try {
            connect(FtpClientPlugin.FTP_TYPE_FTPS, "secret");
            fail();
        } catch (SSLHandshakeException e) {
        } finally {
            // Restored in finally so later tests in the class can still connect over TLS.
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        }
    }

    @Test
    public void aDateTheParserCantReadGivesTimeZero() throws Exception {
        String line = "-rw-r--r-- 1 user group 5 Dez 11 10:00 "; // a German server's month
        // Two entries with CRLF line ends, so b.txt is not the first line of the listing.
        listing = line + "a.txt\r\n" + line + "b.txt\r\n";
        try {
            // A date the parser can't read is expected to give 0 rather than an exception.
            assertEquals(0, FtpClientPlugin.listFile(client, "/").get(0).getMTime());
            assertEquals(0, FtpClientPlugin.getFileInfo(client, "/a.txt", "/", "a.txt").getMTime());
            // b.txt doesn't come first, so it is looked up in the listing of its folder
            assertEquals(0, FtpClientPlugin.getFileInfo(client, "/b.txt", "/", "b.txt").getMTime());
        } finally {
            // Cleared in finally, or the fake LIST would answer every later test that shares the
            // static server.
            listing = null;
        }
    }

    @Test
    public void listingAMissingFolderIsError2() throws Exception {
        try {
            FtpClientPlugin.listFile(client, "/missing");
            fail();
        } catch (Exception e) {
            // A missing folder is expected to give code 2, apart from the login failure's code 1.
            assertEquals("FVException: 2", e.getMessage());
        }
    }

    @Test
    public void checkFtpAvailableSwitchesEncodingAndMode() {
        FTPClient ftp = (FTPClient) client;
        // false switches the client to active mode and true back to passive, so both directions
        // are checked on the same client.
        assertTrue(FtpClientPlugin.checkFtpAvailable(ftp, "ISO-8859-1", false));
        assertEquals("ISO-8859-1", ftp.getControlEncoding());
        assertEquals(FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE, ftp.getDataConnectionMode());
        assertTrue(FtpClientPlugin.checkFtpAvailable(ftp, "UTF-8", true));
        assertEquals(FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE, ftp.getDataConnectionMode());
    }
}
