/* Stand-in for the host's Zip (the host program is not part of this project): one file into a zip. */
package it.tnx;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {

    public static void createZip(String file, String zip) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(new File(file).getName()));
            Files.copy(new File(file).toPath(), out);
            out.closeEntry();
        }
    }
}
