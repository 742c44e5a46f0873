/* Stand-in for the host's PlatformUtils (the host program is not part of this project). */
package it.tnx.invoicex;

public class PlatformUtils {

    private static String os() {
        return System.getProperty("os.name").toLowerCase();
    }

    public static boolean isWindows() {
        return os().startsWith("windows");
    }

    public static boolean isLinux() {
        return os().startsWith("linux");
    }

    public static boolean isMac() {
        return os().startsWith("mac");
    }
}
