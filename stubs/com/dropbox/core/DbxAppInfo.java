// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

public class DbxAppInfo {
    public final String key;
    public final String secret;

    public DbxAppInfo(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
