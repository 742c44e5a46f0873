package pelvidor;

import gestioneFatture.MenuPanel;
import gestioneFatture.main;

import pelvidor.allegati.AllegatiUtil;
import pelvidor.allegati.MainAllegati;
import pelvidor.depositi.MainDepositi;
import pelvidor.dropbox.MainDropbox;
import pelvidor.export.MainExport;
import pelvidor.fido.MainFido;
import pelvidor.xmlpa.JDialogExportXmlPa;

import it.tnx.invoicex.plugins.AttivazionePlugins;

/**
 * The class the host calls: it keeps the host's menu panel and the address of the plug-ins' server
 * (setting "mybaseurlserver" of section "server" in the host's ini), then checks each feature's
 * activation and starts the allowed ones.
 */
public class Main {

    public static MenuPanel menupanel = null;
    public static String mybaseurlserver = null;

    static byte[] secret = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Each feature starts in its own try, so a Throwable from one (including a linkage error) is
     * only printed and the next one is still tried.
     */
    public static void init(MenuPanel menupanel) {
        Main.menupanel = menupanel;
        // Null when the ini has no such setting, since null is the default passed here.
        mybaseurlserver = main.fileIni.getValue("server", "mybaseurlserver", null);

        // Dropbox checks its own trial when its menu is used (MainDropbox.checkVersione)
        try {
            // Dropbox is started before, and apart from, the activation loop below.
            new MainDropbox().init();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        String[] names = new String[]{"pluginDepositi", "pluginExport", "pluginAllegati", "pluginFido", "pluginFatturaPA"};
        for (String name : names) {
            try {
                // A new AttivazionePlugins is built for every name; a feature that is not
                // activated is reported and skipped, never started.
                if (!new AttivazionePlugins(secret).controllaAttivazione(name)) {
                    System.out.println("plugin " + name + " non attivo");
                    continue;
                }
                avvia(name);
                System.out.println("plugin " + name + " avviato");
            } catch (Throwable t) {
                System.out.println("plugin " + name + " errore all'avvio: " + t);
                t.printStackTrace();
            }
        }

        try {
            // Runs after the loop whether or not pluginAllegati is active or started, and its
            // failure is only printed.
            AllegatiUtil.convertiSalvataggioAllegati();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The names must match the array in init exactly (equals is case-sensitive); any other name
     * does nothing.
     */
    static void avvia(String name) throws Throwable {
        if (name.equals("pluginDepositi")) {
            MainDepositi.init();
        } else if (name.equals("pluginExport")) {
            MainExport.init();
        } else if (name.equals("pluginAllegati")) {
            MainAllegati.init();
        } else if (name.equals("pluginFido")) {
            MainFido.init();
        } else if (name.equals("pluginFatturaPA")) {
            JDialogExportXmlPa.init();
        }
    }
}
