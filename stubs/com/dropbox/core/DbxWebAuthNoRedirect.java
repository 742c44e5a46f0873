// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// Sign-in stand-in: start() gives a page asking for any code; the code becomes the access token.
public class DbxWebAuthNoRedirect {
    private final DbxRequestConfig config;
    private final DbxAppInfo appInfo;

    public DbxWebAuthNoRedirect(DbxRequestConfig config, DbxAppInfo appInfo) {
        this.config = config;
        this.appInfo = appInfo;
    }

    public String start() throws DbxException {
        File page = new File(DbxClient.rootDir(), "authorize.html");
        try {
            page.getParentFile().mkdirs();
            Files.writeString(page.toPath(), "<html><body><h3>Dropbox stand-in</h3><p>Type any code in the"
                    + " program and confirm it. Each code is an account, kept in a folder here.</p></body></html>");
        } catch (IOException e) {
            throw new DbxException("cannot write " + page, e);
        }
        return page.toURI().toString();
    }

    public DbxAuthFinish finish(String code) throws DbxException {
        String token = code == null ? "" : code.trim();
        if (token.isEmpty()) {
            throw new DbxException("empty authorization code");
        }
        File dir = DbxClient.accountDir(token);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DbxException("cannot create " + dir);
        }
        // The user id is the account folder's name, not a Dropbox account id.
        return new DbxAuthFinish(token, dir.getName());
    }
}
