// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

public class DbxWriteMode {
    final boolean overwrite;

    private DbxWriteMode(boolean overwrite) {
        this.overwrite = overwrite;
    }

    // Keeps an existing file; the new one is stored as "name (1).ext" and so on.
    public static DbxWriteMode add() {
        return new DbxWriteMode(false);
    }

    // Replaces an existing file.
    public static DbxWriteMode force() {
        return new DbxWriteMode(true);
    }
}
