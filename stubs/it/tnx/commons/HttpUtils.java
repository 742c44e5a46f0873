/* Stand-in for the host's HttpUtils (the host program is not part of this project): HTTP GET and download. */
package it.tnx.commons;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class HttpUtils {

    /** The body of a GET; an answer other than 2xx throws. */
    public static String getUrlToStringUTF8(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    public static void saveBigFile(String url, String file) throws Exception {
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            IOUtils.copyLarge(in, out);
        }
    }
}
