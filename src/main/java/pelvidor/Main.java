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

    interface Avvio {
        void avvia() throws Throwable;
    }

    public static void init(MenuPanel menupanel) {
        Main.menupanel = menupanel;
        mybaseurlserver = main.fileIni.getValue("server", "mybaseurlserver", null);

        avvia("pluginDepositi", MainDepositi::init);
        avvia("pluginInvoicexFunzAggDropbox", () -> new MainDropbox().init());
        avvia("pluginExport", MainExport::init);
        avvia("pluginAllegati", MainAllegati::init);
        avvia("pluginFido", MainFido::init);
        avvia("pluginFatturaPA", JDialogExportXmlPa::init);

        try {
            AllegatiUtil.convertiSalvataggioAllegati();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Starts the feature when its activation allows it; a feature that throws is reported and the others go on. */
    static boolean avvia(String name, Avvio avvio) {
        try {
            if (!new AttivazionePlugins(secret).controllaAttivazione(name)) {
                System.out.println("plugin " + name + " non attivo");
                return false;
            }
            avvio.avvia();
            System.out.println("plugin " + name + " avviato");
            return true;
        } catch (Throwable t) {
            System.out.println("plugin " + name + " errore all'avvio: " + t);
            t.printStackTrace();
            return false;
        }
    }
}
