/* Stand-in for the host program that loads the plug-ins (the host is not part of this project). Its start
 * reads the ini of the working folder (param_prop.txt: database, the two server addresses), connects, opens
 * the main window with the menus and forms the plug-ins work on, starts the plug-ins through pelvidor.Main
 * and fires event 500. It reports the unpaid edition: versione is "Base". */
package gestioneFatture;

import it.tnx.commons.HttpUtils;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class main {

    public static String versione = "Base";
    public static String version = "1.0";
    public static String build = "20261201";
    public static boolean debug = false;
    public static String wd = System.getProperty("user.dir") + File.separator;
    public static iniFileProp fileIni = new iniFileProp(new File(wd + "param_prop.txt"));
    public static Attivazione attivazione = new Attivazione();
    public static Map pluginErroriAttivazioni = new HashMap();
    public static Map plugins_note_attivazione = new HashMap();
    public static String note_attivazione = "";
    public static InvoicexEvents events = new InvoicexEvents();
    public static Utente utente = new Utente();
    public static String login = System.getProperty("user.name");
    public static Preferences prefs = Preferences.userRoot().node("pelvidor-host/prefs");
    public static Plugins pf = new Plugins();
    public static JFrame padre_frame;
    public static MenuPanel padre_panel;
    /** What exitMain does after closing the window; tests replace it. */
    public static Runnable uscita = () -> System.exit(0);

    public static class Plugins {
        public ClassLoader classloader = main.class.getClassLoader();
    }

    public static JFrame getPadreFrame() {
        return padre_frame;
    }

    public static Component getPadreWindow() {
        return padre_frame;
    }

    public static MenuPanel getPadrePanel() {
        return padre_panel;
    }

    public static void exitMain() {
        if (padre_frame != null) {
            padre_frame.dispose();
        }
        uscita.run();
    }

    /** The body of a GET, or null when the address can't be reached. */
    public static String getURL(String url) {
        try {
            return HttpUtils.getUrlToStringUTF8(url);
        } catch (Exception e) {
            System.out.println("getURL " + url + ": " + e);
            return null;
        }
    }

    /** Builds the main window and starts the plug-ins; event 500 follows once it is shown. */
    public static void avvia() throws Exception {
        new File(System.getProperty("user.home"), ".invoicex" + File.separator + "tmp").mkdirs();
        it.tnx.invoicex.Main.url_server = fileIni.getValue("server", "url_server", null);
        it.tnx.Db.getConn();
        padre_panel = new MenuPanel();
        padre_frame = new JFrame("Gestione fatture");
        padre_frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        padre_frame.setJMenuBar(padre_panel.menuBar);
        padre_frame.setContentPane(padre_panel);
        padre_frame.setSize(1100, 800);
        Class.forName("pelvidor.Main", true, pf.classloader).getMethod("init", MenuPanel.class).invoke(null, padre_panel);
        padre_frame.setVisible(true);
        events.fireInvoicexEvent(padre_frame, 500);
    }

    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                avvia();
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
    }
}
