/*
 * Makes sure the three jars the Dropbox client needs are in the lib_plugins folder under the
 * working directory. Any jar that is missing or empty is downloaded from the server's lib_plugins
 * URL, and then every jar is added to the classpath. A static flag makes later calls return true
 * at once after one fully successful run.
 */
package pelvidor.dropbox;

import gestioneFatture.main;

import pelvidor.Main;

import it.tnx.commons.HttpUtils;
import it.tnx.invoicex.plugins.AttivazionePlugins;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DropboxInit {
    /**
     * The flag is set only after every jar is downloaded and on the classpath, so a failed run
     * leaves it false and the next call tries again.
     */
    public static boolean initdone = false;
    public static boolean init() {
        
        if (initdone) {
            return true;
        }
        
        String scartella = main.wd + "lib_plugins";
        
        String url_base = Main.mybaseurlserver + "/download/invoicex/lib_plugins/";
        
        try {
            //verifico esistenza cartella
            File cartella = new File(scartella);
            // If a plain file holds the folder's name, it is deleted and a folder is created in
            // its place; errors here are only printed.
            if (!cartella.exists()) {
                cartella.mkdir();
            } else if (cartella.exists() && !cartella.isDirectory()) {
                cartella.delete();
                cartella.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        List<String> files = new ArrayList<String>();
        
        files.add("dropbox-core-sdk-1.7.5.jar");
        files.add("jackson-core-2.2.2.jar");
        files.add("jackson-databind-2.2.1.jar");
        
        for (String f : files) {

            File test = new File(scartella + File.separator + f);


            System.out.println("checkLibsDropbox: " + test);

            // The download URL is the base plus the jar name, for example the base followed by
            // "jackson-core-2.2.2.jar".
            String url = url_base + f;


            System.out.println("checkLibsDropbox: url: " + url);

            // A zero-length file counts as missing, so an empty leftover is fetched again.
            if (!test.exists() || test.length() <= 0) {
                try {
                    System.out.println("checkLibsDropbox: saveBigFile-0");
                    HttpUtils.saveBigFile(url, test.getAbsolutePath());
                    System.out.println("checkLibsDropbox: saveBigFile-1");
                } catch (Exception e) {
                    // On a failed download the partial file is deleted, so the next call does not
                    // take it as present, and the method returns false before touching the
                    // classpath.
                    test.delete();
                    e.printStackTrace();
                    System.out.println("errore nel download di [" + f + "]");
                    return false;
                }
            }
        }
        // Jars are added to the classpath only once every file is on disk, and the first failure
        // returns false.
        for (String f : files) {

            File lib = new File(scartella + File.separator + f);

            try {
                AttivazionePlugins.addURLClasspath(lib.toURL());
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            
            
        }
        initdone = true;
        return true;
    }

}
