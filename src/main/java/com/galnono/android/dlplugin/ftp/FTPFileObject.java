/*
 * Holds one file entry's attributes (name, directory and link flags, link target, modification
 * time and size), as given to the constructor, and hands them back through the IFileObject
 * getters.
 */
package com.galnono.android.dlplugin.ftp;

import com.galnono.android.dlpluginif.IFileObject;

public class FTPFileObject implements IFileObject {
    /**
     * These field defaults are always overwritten, since the only constructor assigns every field.
     */
    boolean isDir = false;
    String name = null;
    boolean isLink = false;
    String linkTarget = null;
    long mtime = 0;
    long length = 0;
    /**
     * Arguments are stored as passed, without checks, so null names or targets and negative times
     * or sizes reach callers unchanged.
     */
    public FTPFileObject(String name, boolean isDir, boolean isLink, String linkTarget, long mtime, long length) {
        this.name = name;
        this.isDir = isDir;
        this.isLink = isLink;
        this.linkTarget = linkTarget;
        this.mtime = mtime;
        this.length = length;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getMTime() {
        return mtime;
    }

    @Override
    public boolean isDir() {
        return isDir;
    }

    @Override
    public boolean isLink() {
        return isLink;
    }

    @Override
    public String getLinkTarget() {
        return linkTarget;
    }

    @Override
    public long getSize() {
        // Reports the length field, keeping the interface name separate from the field name.
        return length;
    }
}
