/* Stand-in for the host's SystemUtils (the host program is not part of this project). */
package it.tnx.commons;

import java.io.File;
import java.net.InetAddress;

public class SystemUtils {

    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public static String getUserDocumentsFolder() {
        File docs = new File(System.getProperty("user.home"), "Documents");
        return docs.isDirectory() ? docs.getAbsolutePath() : System.getProperty("user.home");
    }
}
