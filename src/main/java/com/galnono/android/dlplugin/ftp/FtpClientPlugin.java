/*
 * Wraps Apache Commons Net FTP and FTPS clients and a JSch SFTP channel behind static methods that
 * take a plain Object, so callers handle every protocol alike. Each client type is an FTPClient
 * subclass; each operation first checks for the SFTP type and sends it to its ChannelSftp, and
 * otherwise uses the FTP commands. makeFtpClient builds, connects and logs in a client. canReuse,
 * markObsolete, checkFtpAvailable and makeAsNeed decide whether a client stays pooled: while a
 * client is not obsolete, disconnect hands it to the IDataCallback under its key instead of
 * closing it. Failures surface as Exceptions whose message is "FVException: " plus an error code
 * or the server's reply text, while SftpExceptions judged fatal are rethrown unchanged.
 */
package com.galnono.android.dlplugin.ftp;

import com.galnono.android.dlpluginif.IDataCallback;
import com.galnono.android.dlpluginif.IFileObject;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FtpClientPlugin {

    /**
     * Protocol codes for makeFtpClient. FTPS (1) creates an implicit-TLS client, while FTPES (2)
     * and any unknown value fall into the same branch with explicit TLS, because only FTP and SFTP
     * are tested by name.
     */
    public final static int FTP_TYPE_FTP = 0;
    public final static int FTP_TYPE_FTPS = 1;
    public final static int FTP_TYPE_FTPES = 2;
    public final static int FTP_TYPE_SFTP = 3;

    /**
     * Exception messages are this prefix followed by either one of the codes below or cleaned
     * server reply text, e.g. "FVException: 1" for a rejected password.
     */
    private final static String FVEXCEPTION = "FVException: ";
    private final static String ERROR_WRONG_PASSWD = "1";
    private final static String ERROR_FOLDER_NOT_EXISTS = "2";

    /**
     * Milliseconds; used as the connect timeout and as the default timeout for sockets the FTP
     * client opens later.
     */
    private final static int TIME_OUT = 20000;
    
    /**
     * Plain FTP client that can be pooled: while isObsolete is false, logout and disconnect keep
     * the connection open.
     */
    static class FTPClientInternal extends FTPClient {
        public boolean isObsolete = false;
        public String homeDir;
        /**
         * Set by makeFtpClient once the server accepts the login; canReuse reads it to decide
         * whether to send logout before disconnecting.
         */
        public boolean login = false;
        IDataCallback cb;
        private String key;
        /**
         * cb must implement IDataCallback, or the cast throws ClassCastException when the client
         * is built.
         */
        public FTPClientInternal(String key, Object cb) {
            this.key = key;
            this.cb = (IDataCallback) cb;
        }

        @Override
        public boolean logout() throws IOException {
            if (isObsolete) {
                return super.logout();
            }
            return true;
        }

        @Override
        public void disconnect() throws IOException {
            if (isObsolete) {
                super.disconnect();
            }else{
                cb.onData(key, this);
            }
        }
    }
    
	/**
	 * Same pooling behaviour as FTPClientInternal for FTPS; the implicit flag chooses implicit or
	 * explicit TLS in FTPSClient.
	 */
	static class FTPSClientInternal extends FTPSClient {
	    public boolean isObsolete = false;
	    public String homeDir;
	    public boolean login = false;
	    private String key;
	    IDataCallback cb;
        public FTPSClientInternal(String key, boolean implicit, Object cb) {
            super(implicit);
            this.key = key;
            this.cb = (IDataCallback) cb;
        }
		
        @Override
        public boolean logout() throws IOException {
            if (isObsolete) {
                return super.logout();
            }
            return true;
        }

        @Override
        public void disconnect() throws IOException {
            if (isObsolete) {
                super.disconnect();
            }else{
                cb.onData(key, this);
            }
        }
	}

    /**
     * SFTP client that subclasses FTPClient only so it passes through the same casts as the other
     * types; its FTP socket is never connected, and all work goes through sftp on session.
     * makeFtpClient sets the login flag only on the FTP and FTPS types.
     */
    public static class SFTPClientInternal extends FTPClient {
        public boolean isObsolete = false;
        public String homeDir;
        public boolean login = false;
        public Session session;
        public ChannelSftp sftp;
        public String key;
        IDataCallback cb;
        public SFTPClientInternal(String key, Object cb) {
            this.key = key;
            this.cb = (IDataCallback) cb;
        }

        // the SSH session is closed in disconnect() only
        @Override
        public boolean logout() throws IOException {
            return true;
        }

        @Override
        public void disconnect() throws IOException {
            // The channel runs over the session, so it is closed first and the session after it.
            if (isObsolete) {
                sftp.disconnect();
                session.disconnect();
            }else{
                cb.onData(key, this);
            }
        }

        @Override
        public boolean isConnected() {
            return sftp.isConnected();
        }
    }

    /**
     * Reports the value of VERSION.
     */
    public static int getVersion() {
        return VERSION;
    }
    
    private final static int VERSION = 1;

    private static boolean isEmptyString(String str){
        return (str == null || str.length() == 0);
    }

    /**
     * Checking first gives a specific message for a missing file, a directory, or a file that
     * cannot be read.
     */
    private static FileInputStream openInputStream(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        if (file.isDirectory()) {
            throw new IOException("File '" + file + "' exists but is a directory");
        }
        if (file.canRead() == false) {
            throw new IOException("File '" + file + "' cannot be read");
        }

        return new FileInputStream(file);
    }

    /**
     * Returns the whole file as bytes, sized from File.length(), or null if the file is missing or
     * any step throws.
     */
    private static byte[] readFileToArray(String fileName) {
        FileInputStream in = null;
        try {
        	File file = new File(fileName);
        	if(!file.exists()) return null;
        	
        	byte buf[] = new byte[(int)file.length()];
        	
            in = openInputStream(file);
            in.read(buf);
            return buf;
        }
        catch (Exception e) {
            return null;
        }finally{
            try{
                in.close();
            }catch(Exception e){}
        }
    }
	
    /**
     * Returns the last path segment, ignoring one trailing slash: "/a/b.txt" gives "b.txt",
     * "/a/dir/" gives "dir", "name" gives "name", and "/" gives "".
     */
    public static String getFileName(String filePath) {
        StringBuilder builder = null;
        int start = filePath.lastIndexOf("/");
        if (start != -1 && start != filePath.length() - 1)
            builder = new StringBuilder(filePath.substring(start + 1));
        else if (start == filePath.length() - 1) {
            String filePath2 = filePath.substring(0, start);
            start = filePath2.lastIndexOf("/");
            builder = new StringBuilder(filePath2.substring(start + 1));
        } else
            builder = new StringBuilder(filePath);
        return builder.toString();
    }


    /**
     * Returns the parent path with its trailing slash kept: "/a/b/c" gives "/a/b/", "/a/b/" gives
     * "/a/", and a path with no slash such as "file" comes back unchanged; null or empty input is
     * returned as is.
     */
    public static String getParentPath(String filePath) {
        if (filePath == null || filePath.length() == 0)
            return filePath;
        StringBuilder stringBuilder = new StringBuilder(filePath);
        int len = filePath.length();
        if (stringBuilder.charAt(len - 1) == '/')
            stringBuilder.deleteCharAt(len - 1);
        int index = stringBuilder.lastIndexOf("/");
        if (index != -1) {
            stringBuilder.delete(index + 1, stringBuilder.length());
        }
        return stringBuilder.toString();
    }
    
    /**
     * Once flagged, the client's next logout and disconnect really close it, and canReuse rejects
     * it; objects of other types are ignored.
     */
    public static void markObsolete(Object ftpClient){
    	if(ftpClient instanceof FTPClientInternal){
    		((FTPClientInternal)ftpClient).isObsolete = true;
    	}else if (ftpClient instanceof FTPSClientInternal) {
    		((FTPSClientInternal)ftpClient).isObsolete = true;
        }else if (ftpClient instanceof SFTPClientInternal) {
        	((SFTPClientInternal)ftpClient).isObsolete = true;
        }
    }
    
    /**
     * Stores the home directory on any of the three client types; other objects are ignored.
     */
    public static void setClientHomeDir(Object ftpClient, String homedir){
    	if(ftpClient instanceof FTPClientInternal){
    		((FTPClientInternal)ftpClient).homeDir = homedir;
    	}else if (ftpClient instanceof FTPSClientInternal) {
    		((FTPSClientInternal)ftpClient).homeDir = homedir;
        }else if (ftpClient instanceof SFTPClientInternal) {
        	((SFTPClientInternal)ftpClient).homeDir = homedir;
        }
    }
    
    /**
     * Falls back to "/" for an object that is none of the three client types.
     */
    public static String getClientHomeDir(Object ftpClient){
    	if(ftpClient instanceof FTPClientInternal){
    		return ((FTPClientInternal)ftpClient).homeDir;
    	}else if (ftpClient instanceof FTPSClientInternal) {
    		return ((FTPSClientInternal)ftpClient).homeDir;
        }else if (ftpClient instanceof SFTPClientInternal) {
        	return ((SFTPClientInternal)ftpClient).homeDir;
        }
    	return "/";
    }
    
    /**
     * Returns the pool key the client was built with, or null for any other object.
     */
    public static String getFtpKey(Object ftpClient){
    	if(ftpClient instanceof FTPClientInternal){
    		return ((FTPClientInternal)ftpClient).key;
    	}else if (ftpClient instanceof FTPSClientInternal) {
    		return ((FTPSClientInternal)ftpClient).key;
        }else if (ftpClient instanceof SFTPClientInternal) {
        	return ((SFTPClientInternal)ftpClient).key;
        }
    	return null;
    }
    
    /**
     * Checks whether a pooled client still works by making a server round trip (pwd), after first
     * bringing its encoding and data connection mode in line with the current settings. Any
     * exception, including a ClassCastException for an object that is not an FTPClient, yields
     * false.
     */
    public static boolean checkFtpAvailable(Object obj, String charset, boolean passive) {
    	boolean result = true;
    	try {
            if (obj instanceof SFTPClientInternal) {
                SFTPClientInternal client  = (SFTPClientInternal)obj;
                if (client.sftp.isConnected()) {
                    client.sftp.setFilenameEncoding(charset);
                    client.sftp.pwd();
                }else{
                    result = false;
                }
            }else{
                FTPClient client = (FTPClient) obj;
                if (client.isConnected()){
                    
                    if(!client.getControlEncoding().equals(charset)){
                        client.setControlEncoding(charset);
                    }
                    // Switches mode only when the current mode differs from the requested one, so
                    // a client already in the right mode is left untouched.
                    if(client.getDataConnectionMode() != FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE && passive){
                        client.enterLocalPassiveMode();
                    }else if(client.getDataConnectionMode() != FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE && !passive){
                        client.enterLocalActiveMode();
                    }
                    // A dead control connection makes this throw, and the catch below turns that
                    // into false.
                    client.pwd();
                }else{
                    result = false;
                }
            }
        } catch (Exception e) {
            result = false;
        }

    	return result;
    }
    
    /**
     * Strips the leading reply code and one trailing line break from a server reply: "550 No such
     * file\r\n" gives "No such file". If there is no space, or it is the first character, the code
     * stays in the text.
     */
    private static String getResultMsg(String msg){
    	if(isEmptyString(msg)) return "";
    	
    	int idx = msg.indexOf(" ");
    	
    	if(idx > 0){
    		msg = msg.substring(idx+1);
    	}
    	
    	if(msg.endsWith("\r\n")){
    		msg = msg.substring(0, msg.length() - 2);
    	}else if(msg.endsWith("\n")){
    		msg = msg.substring(0, msg.length() - 1);
    	}
    	
        return msg;
    }
    
    /**
     * Answers JSch prompts without user interaction: password and keyboard-interactive
     * authentication both use the stored password, and host key questions are answered yes unless
     * the message starts with the changed-host-identification warning.
     */
    public static class SFTPUserInfo implements UserInfo, UIKeyboardInteractive{
        String passwd = null;
        public SFTPUserInfo(String pwd){
            passwd = pwd;
        }
        
        public String getPassword(){ return passwd; }
        public boolean promptYesNo(String str){
            return !str.startsWith("WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED");
        }
        
        public String getPassphrase(){ return null; }
        /**
         * Returning true lets JSch go on to call getPassphrase or getPassword.
         */
        public boolean promptPassphrase(String message){ return true; }
        public boolean promptPassword(String message){ return true;}
        public void showMessage(String message){
        }
        /**
         * Gives the same password as the answer to every prompt; a null prompt array yields a null
         * response.
         */
        public String[] promptKeyboardInteractive(String destination,
                                                  String name,
                                                  String instruction,
                                                  String[] prompt,
                                                  boolean[] echo){
            String[] response = null;
            if(prompt == null){
                
            }else{
            	response=new String[prompt.length];
                for(int i=0; i<prompt.length; i++){
                    response[i]=passwd;
                }
            }
            return response;
        }
        
    }

    /**
     * Shared by all SFTP clients; identities added under a key string stay registered until
     * removeSFTPIdentity removes them.
     */
    private static JSch jsch = null;
    /**
     * For SFTP, connects a session and an sftp channel and records the server's home directory.
     * For FTP and FTPS, connects, checks the greeting, logs in, then sets binary type, data mode,
     * timeouts and the home directory from the PWD reply. Returns null when the greeting is not
     * positive, and throws on a rejected or failed login.
     */
    public static Object makeFtpClient(int type, String keyStr,
    		String privateKeyPath, String password,
    		String username, String hostname, int port, String charset, boolean passive, Object cb) throws Exception {

    	FTPClient ftpClient = null;
    	
    	if(type == FTP_TYPE_FTP)
    		ftpClient = new FTPClientInternal(keyStr, cb);
    	else if(type == FTP_TYPE_SFTP)
    		ftpClient = new SFTPClientInternal(keyStr, cb);
    	else
    	{
    		// The second argument is true only for FTP_TYPE_FTPS, so FTPES and unknown types get
    		// explicit TLS.
    		FTPSClient ftpsClient = new FTPSClientInternal(keyStr, type == FTP_TYPE_FTPS, cb);
    		ftpsClient.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
    		ftpsClient.setNeedClientAuth(true);
    		ftpsClient.setEndpointCheckingEnabled(true);
    		
    		ftpClient = ftpsClient;
    	}

    	if(ftpClient instanceof SFTPClientInternal){
    	    if(jsch == null)
    	        jsch = new JSch();

    	    // The key file is read only when no identity with this key name is registered yet
    	    // (compared case-insensitively), so repeated connections reuse the loaded identity.
    	    if(!isEmptyString(privateKeyPath)){
                boolean foundIdentity = false;
                Vector identityNames = jsch.getIdentityNames();
                if (identityNames != null) {
                    for (int i = 0; i < identityNames.size(); i++) {
                        String name = (String)identityNames.get(i);
                        if (name.equalsIgnoreCase(keyStr)) {
                            foundIdentity = true;
                            break;
                        }
                    }
                }
                if(!foundIdentity){
                    byte[] pkf = readFileToArray(privateKeyPath);
                    byte[] pwd = null;

                    // The password also serves as the key passphrase, encoded as UTF-8; an empty
                    // password means no passphrase.
                    if(!isEmptyString(password))
                    	pwd = password.getBytes("UTF-8");

                    jsch.addIdentity(keyStr, pkf, null, pwd);
                }
    	    }
    	    
            SFTPClientInternal sftpClient = (SFTPClientInternal)ftpClient;
            // Each client gets its own session even though the JSch instance and its identities
            // are shared.
            sftpClient.session = jsch.getSession(username, 
                                        hostname, 
                                        port);
            SFTPUserInfo ui=new SFTPUserInfo(password);
            sftpClient.session.setUserInfo(ui);
            // The session and then the channel each get a 30000 ms connect timeout; the channel
            // can only open on a connected session.
            sftpClient.session.connect(30000);
            
            sftpClient.sftp=(ChannelSftp)sftpClient.session.openChannel("sftp");
            sftpClient.sftp.connect(30000);
            sftpClient.sftp.setFilenameEncoding(charset);
            String homeDir = sftpClient.sftp.getHome();
            setClientHomeDir(ftpClient, homeDir);
        }else{
            // Settings are applied before connect so that the encoding and connect timeout hold
            // for the greeting exchange.
            ftpClient.setListHiddenFiles(true);
            ftpClient.setControlEncoding(charset);
            ftpClient.setConnectTimeout(TIME_OUT);
            ftpClient.connect(hostname, port);
            int reply = ftpClient.getReplyCode();

            // The greeting must be a 2xx reply; otherwise no client is returned.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                ftpClient = null;
                return null;
            }
            
            // For FTPS and FTPES, PBSZ 0 and PROT P ask for a protected data channel; errors are
            // ignored, so a server that refuses them is still used with its default protection.
            if(type != FTP_TYPE_FTP){
                try {
                    ((FTPSClient)ftpClient).execPBSZ(0);
                    ((FTPSClient)ftpClient).execPROT("P");
                } catch (Exception e) {
                }
            }
            

            // An empty user name logs in as "Anonymous" with an empty password.
            String userName = username, pass = password;
            if (isEmptyString(userName)) {
                userName = "Anonymous";
                pass = "";
            }

            ftpClient.login(userName, pass);
            reply = ftpClient.getReplyCode();

            // Reply 530 is reported as the wrong-password code rather than as the server text.
            if (reply == FTPReply.NOT_LOGGED_IN) {
                // wrong password
                throw new Exception(FVEXCEPTION+ERROR_WRONG_PASSWD);
            }

            // Any other reply that is not 2xx becomes an exception carrying the cleaned server
            // text.
            if (!FTPReply.isPositiveCompletion(reply)) {
                String msg = ftpClient.getReplyString();
                throw new Exception(getResultMsg(msg));
            }

            if(ftpClient instanceof FTPClientInternal){
            	((FTPClientInternal)ftpClient).login = true;
            }else if (ftpClient instanceof FTPSClientInternal) {
            	((FTPSClientInternal)ftpClient).login = true;
            }
        
            
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            if(passive)
                ftpClient.enterLocalPassiveMode();
            else
                ftpClient.enterLocalActiveMode();
            
            // Applies to sockets opened after this point, such as data connections.
            ftpClient.setDefaultTimeout(TIME_OUT);

            // "/" stays the home directory unless the PWD reply can be parsed below.
            setClientHomeDir(ftpClient, "/");
            ftpClient.pwd();
            reply = ftpClient.getReplyCode();
            // Takes the text between the first two quotes of a 257 reply: '257 "/home/u" is
            // current' gives "/home/u"; a reply without two quotes leaves "/".
            if(reply == FTPReply.PATHNAME_CREATED){
            	String replyStr = ftpClient.getReplyString();
                int startIdx = replyStr.indexOf("\"");
                if (startIdx >= 0) {
                    int endIdx = replyStr.indexOf("\"", startIdx + 1);
                    if (endIdx >= 0) {
                    	String res = replyStr.substring(startIdx + 1, endIdx);
                    	setClientHomeDir(ftpClient, res);
                    }
                }
            }
        }
    	return ftpClient;
    }

    /**
     * Returns false for an obsolete client or a null key, after a logout (only if logged in) and a
     * disconnect whose effect depends on isObsolete as in the client classes. Errors during that
     * teardown are ignored. Any other client is reported as reusable.
     */
    public static boolean canReuse(String keyStr, Object ftpClient) {
        boolean isObsolete = false; 
        boolean isLogin = false; 

        if (ftpClient instanceof FTPClientInternal) {
        	isObsolete = ((FTPClientInternal)ftpClient).isObsolete;
        	isLogin = ((FTPClientInternal)ftpClient).login;
        }else if (ftpClient instanceof FTPSClientInternal) {
        	isObsolete = ((FTPSClientInternal)ftpClient).isObsolete;
        	isLogin = ((FTPSClientInternal)ftpClient).login;
        }else if (ftpClient instanceof SFTPClientInternal) {
        	isObsolete = ((SFTPClientInternal)ftpClient).isObsolete;
        	isLogin = ((SFTPClientInternal)ftpClient).login;
        }

        if (isObsolete || keyStr == null) {
            try {
                if(isLogin)
                    ((FTPClient)ftpClient).logout();
                ((FTPClient)ftpClient).disconnect();
            } catch (Exception e) {
            }
            return false;
        }

        return true;
    }

    /**
     * Builds file info from an SFTP stat, converting the mtime from seconds to milliseconds. A
     * missing file gives null rather than an error; other SftpExceptions are rethrown if fatal and
     * wrapped in an FVException otherwise.
     */
    private static IFileObject sftpGetFileInfo(Object ftpClient, String fullPath) throws Exception{
        try {
            SFTPClientInternal client = (SFTPClientInternal) ftpClient;
            SftpATTRS attr = client.sftp.stat(fullPath);
            
            String fileName = getFileName(fullPath);
            boolean isSymbolic = attr.isLink();
            String link = null;
            
            // For links, errors in the extra stat and readlink are swallowed, which keeps the
            // first attributes and a null link.
            if (isSymbolic){
                try{
                    String fp = fullPath;
                    if(fullPath.endsWith("/"))
                        fp = fp + fileName;
                    else
                        fp = fp + "/" + fileName;
                    attr = client.sftp.stat(fp);
                    link = client.sftp.readlink(fp);
                }catch(Exception e){}
            }
            
            boolean isDir = attr.isDir();
            long size = attr.getSize();
            long mtime = attr.getMTime();
            return new FTPFileObject(fileName, isDir, isSymbolic, link, mtime*1000, size);
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return null;
            }
            if(isFatalException(e)){
                throw e;
            }
            throw new Exception(FVEXCEPTION+e.getMessage());
        }
    }
    
    /**
     * Changes the channel's working directory to filePath, and that change persists on the pooled
     * client; then lists ".", skipping "." and "..". Link entries are stat'ed and read to get
     * their target attributes, and failures there keep the listing attributes.
     */
    private static List<IFileObject> sftpListFile(SFTPClientInternal client, String filePath) throws Exception{
        client.sftp.cd(filePath);
        Vector ftpFileList = client.sftp.ls(".");
        List<IFileObject> list = new LinkedList<IFileObject>();
        if (ftpFileList != null) {
            for (Object obj : ftpFileList) {
                if (obj != null) {
                    ChannelSftp.LsEntry sftpFile = (ChannelSftp.LsEntry)obj;
                    String name = sftpFile.getFilename();
                    if (!name.equals(".") && !name.equals("..")) {
                        SftpATTRS attr = sftpFile.getAttrs();
                        boolean isSymbolic = attr.isLink();
                        String link = null;
                        
                        if (isSymbolic){
                            try{
                                String fp = filePath;
                                if(filePath.endsWith("/"))
                                    fp = fp + name;
                                else
                                    fp = fp + "/" + name;
                                attr = client.sftp.stat(fp);
                                link = client.sftp.readlink(fp);
                            }catch(Exception e){}
                        }
                        
                        boolean isDir = attr.isDir();
                        long size = attr.getSize();
                        long mtime = attr.getMTime();
                        FTPFileObject f = new FTPFileObject(name, isDir, isSymbolic, link, mtime*1000, size);
                        list.add(f);
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * SFTP goes to sftpListFile. FTP changes into the folder, turning reply 550 into the
     * folder-not-exists code, then lists through a parse engine with a plain listFiles fallback.
     * Links are resolved to directory or file, and a missing timestamp becomes 0.
     */
    public static List<IFileObject> listFile(Object ftpClient, String filePath) throws Exception {

        FTPClient client = (FTPClient) ftpClient;
        if (client instanceof SFTPClientInternal) {
            return sftpListFile((SFTPClientInternal)client, filePath);
        }

        client.changeWorkingDirectory(filePath);
        int reply = client.getReplyCode();
        if(reply == FTPReply.FILE_UNAVAILABLE){
            throw new Exception(FVEXCEPTION+ERROR_FOLDER_NOT_EXISTS);
        }
        FTPListParseEngine engine =client.initiateListParsing(".");           
        FTPFile ftpFileList[] = engine.getFiles();
        
        // The fallback runs when the engine returns nothing, or only a "." entry, and lists the
        // current directory with a plain LIST.
        if (ftpFileList == null || ftpFileList.length == 0 || (ftpFileList.length == 1
                && ftpFileList[0].getName().equals("."))) {
             ftpFileList = client.listFiles();
        }

        if (ftpFileList == null)
            return null;

        List<IFileObject> list = new LinkedList<IFileObject>();
        long ti = 0;

        for (FTPFile f : ftpFileList) {
            if (f == null) continue;
            String name = f.getName();
            if (name == null || name.equals(".") || name.equals(".."))
                continue;

            boolean isDir = f.isDirectory();
            boolean isSymbolic = f.isSymbolicLink();
            String link = null;
            // A link target ending in "/" counts as a directory; otherwise isDir probes with a cd,
            // which on success moves this client's working directory to the link.
            if (f.isSymbolicLink()) {
                link = f.getLink();
                if (link != null && link.endsWith("/")) {
                    isDir = true;
                } else {
                    String linkPath = filePath.endsWith("/") ? filePath + name : filePath + "/" + name;
                    isDir = isDir(ftpClient, linkPath);
                }
            }

            ti = f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis();

            long size = f.getSize();
            FTPFileObject ff = new FTPFileObject(name, isDir, isSymbolic, link, ti, size);
            list.add(ff);
        }

        return list;
    }

    /**
     * SFTP answers from a stat. FTP treats a successful cd as proof of a directory, so a true
     * result also changes the client's working directory.
     */
    public static boolean isDir(Object ftpClient, String filePath) throws Exception {
        FTPClient client = (FTPClient) ftpClient;
        if (client instanceof SFTPClientInternal) {
            IFileObject fo = sftpGetFileInfo(client, filePath);
            if (fo != null && fo.isDir()) {
                return true;
            } else {
                return false;
            }
        }
        
        return client.changeWorkingDirectory(filePath);//cd;
    }
    
    /**
     * The listed SFTP error codes are treated as recoverable, and callers wrap them in an
     * FVException. Any other code is fatal and is rethrown as is. The argument must be an
     * SftpException, or the cast throws.
     */
    public static boolean isFatalException(Object ex){
        SftpException ex1 = (SftpException) ex;
        switch (ex1.id) {
        case ChannelSftp.SSH_FX_NO_SUCH_FILE: //2
        case ChannelSftp.SSH_FX_PERMISSION_DENIED: //3
        case ChannelSftp.SSH_FX_FAILURE: //4
        case ChannelSftp.SSH_FX_BAD_MESSAGE: //5
        case ChannelSftp.SSH_FX_OP_UNSUPPORTED: //8
            return false; // ignore
        }
        return true;
    }
    
    /**
     * SFTP creates a directory with mkdir, or an empty file by opening and closing a put stream.
     * FTP changes to parentFolder, then uses MKD or stores an empty file by name. A failed FTP
     * result throws the server reply text.
     */
    public static boolean createFile(Object ftpClient, String fullPath, boolean isDir, String parentFolder, String fileName)
            throws Exception {
        FTPClient client = (FTPClient) ftpClient;

        try {
            if (client instanceof SFTPClientInternal) {
                if(isDir){
                    ((SFTPClientInternal) client).sftp.mkdir(fullPath);
                }else{
                    OutputStream out = ((SFTPClientInternal) client).sftp.put(fullPath);
                    out.close();
                }
                return true;
            }

            client.changeWorkingDirectory(parentFolder);
            boolean result = false;
            if (isDir) {
                result = client.makeDirectory(fileName);
            } else {
                OutputStream tmp = client.storeFileStream(fileName);
                if (tmp != null)
                    result = true;
                // Closing the stream ends the data transfer, and completePendingCommand reads the
                // transfer's final reply so the control connection is ready for the next command;
                // errors here do not change result.
                if(tmp != null){
                    try{
                        tmp.close();
                        client.completePendingCommand();
                    }catch(Exception e){}
                }
            }

            if (!result) {
                String msg = client.getReplyString();
                throw new Exception(FVEXCEPTION+getResultMsg(msg));
            }

            return true;
        } catch (SftpException e) {
            if (isFatalException(e)) {
                throw e;
            }
            throw new Exception(FVEXCEPTION+e.getMessage());
        }
    }

    /**
     * SFTP removes by full path. FTP changes into parentFolder and deletes by bare name, throwing
     * the server reply text on failure.
     */
    public static boolean deleteFile(Object ftpClient, String fullPath, String parentFolder, String fileName) throws Exception {
        FTPClient client = (FTPClient) ftpClient;
        if (client instanceof SFTPClientInternal) {
            try {
                ((SFTPClientInternal) client).sftp.rm(fullPath);
            } catch (SftpException e) {
                if (isFatalException(e)) {
                    throw e;
                }
                throw new Exception(FVEXCEPTION+e.getMessage());
            }
        }else{
            client.changeWorkingDirectory(parentFolder);
            boolean result = client.deleteFile(fileName);

            if(!result) {
                String msg = client.getReplyString();
                throw new Exception(FVEXCEPTION+getResultMsg(msg));
            }
        }

        return true;
    }

    /**
     * Same pattern as deleteFile, but removes a directory instead of a file.
     */
    public static boolean deleteFolder(Object ftpClient, String fullPath, String parentFolder, String fileName) throws Exception {

        FTPClient client = (FTPClient) ftpClient;
        if (client instanceof SFTPClientInternal) {
            try {
                ((SFTPClientInternal) client).sftp.rmdir(fullPath);
            } catch (SftpException e) {
                if (isFatalException(e)) {
                    throw e;
                }
                throw new Exception(FVEXCEPTION+e.getMessage());
            }
        }else {
            client.changeWorkingDirectory(parentFolder);
            boolean result = client.removeDirectory(fileName);
            if (!result) {
                throw new Exception(FVEXCEPTION+getResultMsg(client.getReplyString()));
            }
        }
        return true;
    }

    /**
     * SFTP renames by full paths. FTP first tries full paths; if that fails and both folders match
     * case-insensitively, it retries with bare names after changing into the folder. Otherwise the
     * server reply is thrown.
     */
    public static boolean renameFile(Object ftpClient,
            String oldFullPath, String newFullPath, String oldFolder,  String newFolder, 
            String oldFileName, String newFileName) throws Exception {

        FTPClient client = (FTPClient) ftpClient;
        if (client instanceof SFTPClientInternal) {
            try {
                ((SFTPClientInternal) client).sftp.rename(oldFullPath, newFullPath);
            } catch (SftpException e) {
                if (isFatalException(e)) {
                    throw e;
                }
                throw new Exception(FVEXCEPTION+e.getMessage());
            }
        } else {
            boolean result = client.rename(oldFullPath, newFullPath);

            if (!result) {
                if (oldFolder.equalsIgnoreCase(newFolder)) {
                    client.changeWorkingDirectory(oldFolder);
                    result = client.rename(oldFileName, newFileName);
                }
            }

            if (!result) {
                throw new Exception(FVEXCEPTION+getResultMsg(client.getReplyString()));
            }
        }

        return true;
    }

    /**
     * For FTP, lists fullPath directly and takes the first entry if its last segment matches
     * fileName. If that fails and the path has spaces, it tries once more with each space escaped,
     * e.g. "/a/my file" becomes "/a/my\ file". After that it falls back to listing parentPath and
     * searching by name. Any exception in the fallback gives null.
     */
    public static IFileObject getFileInfo(Object ftpClient, String fullPath, String parentPath, String fileName)
            throws Exception {

        FTPClient client = (FTPClient) ftpClient;

        FTPFile[] files = null;
        
        
        if (!(client instanceof SFTPClientInternal)) {
        	String org_fullpath = fullPath;
        	for(int i = 0; i < 2; i++){
        		files = client.listFiles(fullPath);
            	
        		// Comparing getFileName of the entry lets the match work whether the server
        		// returns a bare name or a path.
        		if (files != null && files.length > 0 && getFileName(files[0].getName()).equals(fileName)) {
        			FTPFile f = files[0];
        			boolean isDir = f.isDirectory();
        			boolean isSymbolic = f.isSymbolicLink();
        			String link = null;
        			if (f.isSymbolicLink()) {
        				link = f.getLink();
        				if (link != null && link.endsWith("/")) {
        					isDir = true;
        				} else {
        					isDir = isDir(ftpClient, fullPath);
        				}
        			}
        			long ti = f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis();
        			long size = f.getSize();
        			return new FTPFileObject(fileName, isDir, isSymbolic, link, ti, size);
        			}
        		// Without spaces the escaped retry would send the same request, so the loop stops.
        		if (!fullPath.contains(" "))
        			break;
        		fullPath = fullPath.replace(" ", "\\ ");
        	}

        	// retry use cd and ls
        	fullPath = org_fullpath;
        	try {
        		client.changeWorkingDirectory(parentPath);
        		for(int i = 0; i < 2; i++){
        			files = client.listFiles();
        			if (files != null && files.length > 0) {
        				FTPFile f = null;
        				// Looks for an exact name match in the parent listing.
        				for(FTPFile fv : files){
        					if(fv.getName().equals(fileName)){
        						f = fv;
        						break;
        					}
        				}
        				
        				boolean isDir = f.isDirectory();
        				boolean isSymbolic = f.isSymbolicLink();
        				String link = null;
        				if (f.isSymbolicLink()) {
        					link = f.getLink();
        					if (link != null && link.endsWith("/")) {
        						isDir = true;
        					} else {
        						isDir = isDir(ftpClient, fullPath);
        					}
        				}
        				long ti = f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis();
        				long size = f.getSize();
        				return new FTPFileObject(fileName, isDir, isSymbolic, link, ti, size);
        			}
        			
        			if (!fullPath.contains(" "))
        				break;
        			fullPath = fullPath.replace(" ", "\\ ");
        		}
        		
        		return null;
        	} catch (Exception e1) {
        		return null;
        	}
        }else {
            return sftpGetFileInfo(client, fullPath);
        }
    }

    /**
     * SFTP streams from the given offset with get. FTP sends REST with the offset, then RETR on
     * the full path, and retries with the bare name after changing into the parent. A null result
     * is returned as is. After closing an FTP stream, call makeAsNeed to finish the transfer.
     */
    public static InputStream getInputStream(Object ftpClient, String fullPath, long offset) throws Exception {

        InputStream result = null;
        FTPClient client = (FTPClient) ftpClient;

        if (client instanceof SFTPClientInternal) {
            try {
                result = ((SFTPClientInternal) client).sftp.get(fullPath, null, offset);
            } catch (SftpException e) {
                if (isFatalException(e)) {
                    throw e;
                }
                throw new Exception(FVEXCEPTION+e.getMessage());
            }
        }else{
            // Disabling remote verification accepts a data connection from a host other than the
            // control connection's peer.
            client.setKeepAlive(true);
            client.setRemoteVerificationEnabled(false);
            client.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            client.setRestartOffset(offset);
            result = client.retrieveFileStream(fullPath);
            
            if(result == null){
            	client.changeWorkingDirectory(getParentPath(fullPath));
            	// Set again because commons-net clears the restart offset once a transfer command
            	// has used it.
            	client.setRestartOffset(offset);
            	result = client.retrieveFileStream(getFileName(fullPath));
            	if(result == null)
            		return result;
            }
        }

        return result;
    }

    /**
     * SFTP overwrites when offset is 0 and otherwise opens in RESUME mode; only whether offset is
     * zero matters there, and its value is not passed to the channel. FTP sends REST when offset
     * is positive, stores to the full path, then retries with the bare name in the parent. If both
     * attempts fail, it throws the server reply text.
     */
    public static OutputStream getOutputStream(Object ftpClient, String fullPath, long offset) throws Exception {

        FTPClient client = (FTPClient) ftpClient;
        try {
            OutputStream result = null;
            if (client instanceof SFTPClientInternal) {
                if(offset == 0)
                    result = ((SFTPClientInternal) client).sftp.put(fullPath);
                else
                    result = ((SFTPClientInternal) client).sftp.put(fullPath, null, ChannelSftp.RESUME, 0);
            } else {
            	if(offset > 0)
            		client.setRestartOffset(offset);
            	result = client.storeFileStream(fullPath);
            	if(result == null){
            		// The offset is set again because the first failed store used it up.
            		if(offset > 0)
            			client.setRestartOffset(offset);
            		client.changeWorkingDirectory(getParentPath(fullPath));
            		result = client.storeFileStream(getFileName(fullPath));
            	}
                if (result == null) {
                    String msg = client.getReplyString();
                    throw new Exception(FVEXCEPTION+getResultMsg(msg));
                }
            }

            return result;
        } catch (SftpException e) {
            if (isFatalException(e)) {
                throw e;
            }
            throw new Exception(FVEXCEPTION+e.getMessage());
        }
    }

    /**
     * SFTP sets the mtime in whole seconds as an int. FTP sends the time as yyyyMMddHHmmss in GMT
     * through setModificationTime, e.g. mtime 0 gives "19700101000000"; that call's boolean result
     * is not checked.
     */
    public static void setModifyTime(Object ftpClient, String fullPath, long mtime) throws Exception {
        FTPClient client = (FTPClient) ftpClient;

        if (client instanceof SFTPClientInternal) {
            try {
                ((SFTPClientInternal) client).sftp.setMtime(fullPath, (int)(mtime/1000));
            } catch (SftpException e) {
                if (isFatalException(e)) {
                    throw e;
                }
                throw new Exception(FVEXCEPTION+e.getMessage());
            }
            return;
        }
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        client.setModificationTime(fullPath, dateFormat.format(new Date(mtime)));
    }
    
    /**
     * Removes the identity with this name from the shared JSch; does nothing before any SFTP
     * client has been made, and ignores errors.
     */
    public static void removeSFTPIdentity(String keyStr){
        if(jsch == null || isEmptyString(keyStr)) return;
        
        try{
            jsch.removeIdentity(keyStr);
        }catch(Exception e){}
    }
    
    /**
     * For FTP, completes the command behind a stream that has been closed; if the server does not
     * confirm it, the client is marked obsolete so that pooling closes it. SFTP needs no
     * completion step.
     */
    public static void makeAsNeed(Object ftp) throws Exception {
        FTPClient client = (FTPClient) ftp;
        if (client instanceof SFTPClientInternal) {
           
        } else{
            if (!client.completePendingCommand())
                markObsolete(ftp);
        }
    }
    
}
