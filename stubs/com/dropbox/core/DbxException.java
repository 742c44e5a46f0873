// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }

    public DbxException(String message, Throwable cause) {
        super(message, cause);
    }
}
