// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

public enum DbxThumbnailFormat {
    /**
     * Only JPEG here; the SDK also has PNG.
     */
    JPEG
}
