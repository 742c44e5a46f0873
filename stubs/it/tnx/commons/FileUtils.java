/* Stand-in for the host's FileUtils (the host program is not part of this project). */
package it.tnx.commons;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FileUtils {

    public static String readContent(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
    }

    /** The name with the characters that a file name may not hold replaced by '_'. */
    public static String normalizeFileNameDir(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
