/*
 * Plugs Dropbox backup into the backup menu item. A click first checks edition and trial, then
 * makes sure the client jars are present, then opens a modal dialog hosting JPanelDropbox. On the
 * "Base" edition the feature runs as a 30-day trial. The trial start, in milliseconds, is stored
 * through AttivazionePlugins preferences under the plugin name, and other editions skip the trial
 * entirely. checkLibsDropbox repeats DropboxInit's download and classpath steps without its done
 * flag, so each click checks the files and adds the jars again.
 */
package pelvidor.dropbox;

import gestioneFatture.MenuPanel;
import gestioneFatture.main;

import pelvidor.Main;

import it.tnx.commons.DateUtils;
import it.tnx.commons.HttpUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.invoicex.plugins.AttivazionePlugins;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;

public class MainDropbox {

    /**
     * This is created only in init, so checkVersione and the expiry helpers need init to have run
     * first.
     */
    AttivazionePlugins attivazione = null;
    byte[] secret = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    boolean richiesta30gg = false;
    String name = "pluginInvoicexFunzAggDropbox";

    public void init() throws Throwable {

        attivazione = new AttivazionePlugins(secret);

        MenuPanel menupanel = Main.menupanel;


        JMenuItem menitem = null;



        System.out.println("init dropbox " + main.versione);
        menitem = menupanel.menBackupDropbox;

        // aggiungiScadenza runs once per removed listener. With no existing listeners the tooltip
        // is left as it was, and its exceptions are ignored.
        for (ActionListener a : menitem.getActionListeners()) {
            menitem.removeActionListener(a);
            try {
                aggiungiScadenza(menitem);
            } catch (Exception e) {
            }
        }

        menitem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // The trial check comes before the library check, so an expired trial never
                // triggers downloads.
                if (!checkVersione()) {
                    return;
                }

                if (!checkLibsDropbox()) {
                    SwingUtils.showErrorMessage(main.getPadreFrame(), "Problema su librerie Dropbox");
                    return;
                }

                JDialog dialog = new JDialog(main.getPadreFrame(), "Backup e Ripristino con Dropbox", true);

                JPanelDropbox panel = new JPanelDropbox();

                dialog.getContentPane().add(panel);

                panel.init();

                dialog.pack();
                // Passing null centers the dialog on the screen.
                dialog.setLocationRelativeTo(null);

                dialog.setVisible(true);

            }
        });

    }

    boolean checkVersione() {
        if (!main.versione.equalsIgnoreCase("Base")) {
            return true;
        }

        Date data_uc = new Date();


        // With no stored start and richiesta30gg false, the user is offered the trial; a yes
        // stores the current time and grants access at once.
        if (attivazione.getSysPrefC(name).length() == 0 && !richiesta30gg) {
            if (SwingUtils.showYesNoMessage(gestioneFatture.main.padre_frame, "Questa è una funzionalità disponibile solo nelle versioni Professional ed Enteprrise di Invoicex.\nVuoi attivarla in prova per 30gg ?", "Funzionalità aggiuntive")) {
                attivazione.setSysPrefC(name, String.valueOf(new Date().getTime()));
                return true;
            }
        }

        try {


            // Declining leaves the stored value empty, so parsing throws NumberFormatException and
            // access is denied without a message.
            data_uc = new Date(Long.parseLong(attivazione.getSysPrefC(name)));

            Calendar cal = Calendar.getInstance();
            // The start is compared with a cutoff 30 days before now. A start 10 days ago is after
            // the cutoff, so access is granted; a start 31 days ago is before it, so the expiry
            // message is shown and access is denied.
            cal.add(java.util.Calendar.DAY_OF_YEAR, -30);
            if (data_uc.before(cal.getTime())) {
                System.out.println(name + ": deve essere attivato via internet perchè oltre il limite");
                SwingUtils.showErrorMessage(main.padre_frame, "Sono passati i 30 giorni di prova");
                return false;
            } else {
                System.out.println(name + ": non sono passati i 30 giorni");
                return true;
            }


        } catch (java.lang.NumberFormatException ne) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    Date checkVersioneGetDataScadenza() {

        try {

            // The expiry is the stored start plus 30 days; for example, a start 5 days ago gives
            // an expiry 25 days ahead. Null is returned when nothing valid is stored.
            Date data_uc = new Date(Long.parseLong(attivazione.getSysPrefC(name)));
            Calendar cal = Calendar.getInstance();
            cal.setTime(data_uc);
            cal.add(java.util.Calendar.DAY_OF_YEAR, 30);
            return cal.getTime();

        } catch (java.lang.NumberFormatException ne) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void aggiungiScadenza(JMenuItem menuitem) {
        if (main.versione.equalsIgnoreCase("Base")) {
            // On Base, the trial end is appended to the existing tooltip text; on other editions
            // the tooltip is cleared.
            menuitem.setToolTipText(menuitem.getToolTipText() + " (in prova fino al " + DateUtils.formatDate(checkVersioneGetDataScadenza()) + ")");
        } else {
            menuitem.setToolTipText(null);
        }
    }

    public static boolean checkLibsDropbox() {

        String scartella = main.wd + "lib_plugins";

                String url_base = Main.mybaseurlserver + "/download/invoicex/lib_plugins/";

        try {
            //verifico esistenza cartella
            File cartella = new File(scartella);
            // If a plain file holds the folder's name, it is replaced by a folder; errors here are
            // only printed.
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

            String url = url_base + f;


            System.out.println("checkLibsDropbox: url: " + url);

            // A missing or zero-length jar is downloaded. On failure the partial file is deleted
            // and false is returned, so the next click tries again.
            if (!test.exists() || test.length() <= 0) {
                try {
                    System.out.println("checkLibsDropbox: saveBigFile-0");
                    HttpUtils.saveBigFile(url, test.getAbsolutePath());
                    System.out.println("checkLibsDropbox: saveBigFile-1");
                } catch (Exception e) {
                    test.delete();
                    e.printStackTrace();
                    System.out.println("errore nel download di [" + f + "]");
                    return false;
                }
            }
        }
        // Classpath additions happen only after every jar is on disk, and the first failure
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
        return true;
    }
}
