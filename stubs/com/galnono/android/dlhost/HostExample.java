// Stands in for the host app (the download and file manager that loads this plug-in), which can't be had.
// It does the host's part of one session and no more: it is the connection pool that disconnect() hands the
// client back to, it logs in, lists a folder, then checks the pooled client and closes it.
package com.galnono.android.dlhost;

import com.galnono.android.dlplugin.ftp.FtpClientPlugin;
import com.galnono.android.dlpluginif.IDataCallback;
import com.galnono.android.dlpluginif.IFileObject;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;

public class HostExample implements IDataCallback {

    Object pooled = null;

    @Override
    public void onData(String key, Object data) {
        System.out.println("back to the pool: " + key);
        pooled = data;
    }

    public static void main(String[] args) {
        int type = args.length < 5 ? -1 : Arrays.asList("ftp", "ftps", "ftpes", "sftp").indexOf(args[0]);
        if (type < 0) {
            System.err.println("usage: ftp|ftps|ftpes|sftp host port user password [folder [privateKeyPath]]");
            System.exit(2);
        }
        String key = args[0] + "://" + args[3] + "@" + args[1] + ":" + args[2];
        HostExample host = new HostExample();
        try {
            Object client = FtpClientPlugin.makeFtpClient(type, key, args.length > 6 ? args[6] : null, args[4],
                    args[3], args[1], Integer.parseInt(args[2]), "UTF-8", true, host);
            if (client == null)
                throw new Exception("the server refused the connection");
            String home = FtpClientPlugin.getClientHomeDir(client);
            System.out.println("home: " + home);
            for (IFileObject f : FtpClientPlugin.listFile(client, args.length > 5 ? args[5] : home)) {
                System.out.println(String.format("%-4s %12d %tF %<tR %s%s", f.isDir() ? "dir" : "file", f.getSize(),
                        new Date(f.getMTime()), f.getName(), f.isLink() ? " -> " + f.getLinkTarget() : ""));
            }
            ((FTPClient) client).disconnect();
            System.out.println("reusable: " + FtpClientPlugin.canReuse(key, host.pooled)
                    + ", available: " + FtpClientPlugin.checkFtpAvailable(host.pooled, "UTF-8", true));
            FtpClientPlugin.markObsolete(host.pooled);
            System.out.println("closed: " + !FtpClientPlugin.canReuse(key, host.pooled));
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
