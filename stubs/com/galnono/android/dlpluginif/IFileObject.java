// Stands in for the host app's plug-in interface (com.galnono.android.dlpluginif), which can't be had:
// the file entry that the plug-in hands back to the host. Only the members the plug-in uses.
package com.galnono.android.dlpluginif;

public interface IFileObject {
    String getName();
    long getMTime();
    boolean isDir();
    boolean isLink();
    String getLinkTarget();
    long getSize();
}
