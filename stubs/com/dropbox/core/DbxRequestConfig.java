// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

public class DbxRequestConfig {
    public final String clientIdentifier;
    public final String userLocale;

    public DbxRequestConfig(String clientIdentifier, String userLocale) {
        this.clientIdentifier = clientIdentifier;
        this.userLocale = userLocale;
    }
}
