// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

public class DbxWriteMode {

    // Keeps an existing file; the new one is stored as "name (1).ext" and so on.
    public static DbxWriteMode add() {
        // Only add() here; the SDK also has force() and update(rev).
        return new DbxWriteMode();
    }
}
