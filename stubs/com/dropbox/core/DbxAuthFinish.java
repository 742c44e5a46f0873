// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

public class DbxAuthFinish {
    public final String accessToken;
    public final String userId;

    public DbxAuthFinish(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }
}
