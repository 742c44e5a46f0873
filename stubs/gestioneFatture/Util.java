/* Stand-in for the host's gestioneFatture.Util (the host program is not part of this project): opens a file
 * or a folder with the desktop's program. */
package gestioneFatture;

import java.awt.Desktop;
import java.io.File;

public class Util {

    public static void start(String path) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(new File(path));
            } else {
                new ProcessBuilder("xdg-open", path).start();
            }
        } catch (Exception e) {
            System.out.println("impossibile aprire " + path + ": " + e);
        }
    }

    public static void start2(String dir) {
        start(dir);
    }
}
