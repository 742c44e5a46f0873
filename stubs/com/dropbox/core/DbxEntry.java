// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

import java.util.Date;
import java.util.List;

public abstract class DbxEntry {
    public final String name;
    public final String path;

    DbxEntry(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public abstract boolean isFile();

    public File asFile() {
        if (!isFile()) {
            throw new IllegalStateException("not a file: " + path);
        }
        return (File) this;
    }

    public String toString() {
        return getClass().getSimpleName() + "(" + path + ")";
    }

    public static class File extends DbxEntry {
        public final long numBytes;
        public final Date lastModified;
        public final String rev;

        /**
         * Unlike the SDK's File, the name is passed apart from the path, and there is no icon
         * name, thumbnail flag, readable size or client mtime.
         */
        public File(String name, String path, long numBytes, Date lastModified, String rev) {
            super(name, path);
            this.numBytes = numBytes;
            this.lastModified = lastModified;
            this.rev = rev;
        }

        public boolean isFile() {
            return true;
        }
    }

    public static class Folder extends DbxEntry {
        public Folder(String name, String path) {
            super(name, path);
        }

        public boolean isFile() {
            return false;
        }
    }

    public static class WithChildren {
        public final DbxEntry entry;
        public final List<DbxEntry> children;

        public WithChildren(DbxEntry entry, List<DbxEntry> children) {
            this.entry = entry;
            this.children = children;
        }
    }
}
