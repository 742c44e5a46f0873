// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

public class DbxThumbnailSize {
    /**
     * Only w640h480 here; the SDK defines other sizes too.
     */
    public static final DbxThumbnailSize w640h480 = new DbxThumbnailSize(640, 480);

    public final int width;
    public final int height;

    private DbxThumbnailSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
