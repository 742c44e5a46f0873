package pelvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gestioneFatture.MenuPanel;
import gestioneFatture.main;

import it.tnx.invoicex.plugins.AttivazionePlugins;

import java.util.Calendar;

import org.junit.Test;

public class MainTest extends HostTest {

    static final String DROPBOX = "pluginInvoicexFunzAggDropbox";

    static boolean dropboxAvviato(MenuPanel panel) {
        return panel.menBackupDropbox.getActionListeners()[0].getClass().getName().startsWith("pelvidor.dropbox");
    }

    @Test
    public void trialAllowsTheFirstDayAndRefusesAfterThirtyDays() {
        MenuPanel panel = new MenuPanel();
        Main.init(panel);
        assertEquals("http://127.0.0.1:8765", Main.mybaseurlserver);
        assertTrue(dropboxAvviato(panel));
        Calendar scadenza = Calendar.getInstance();
        scadenza.add(Calendar.DAY_OF_YEAR, 30);
        assertEquals(AttivazionePlugins.formatDateIta(scadenza.getTime()), main.fileIni.getValue("plugin_invoicex", DROPBOX + "_scadenza", null));

        Calendar primo = Calendar.getInstance();
        primo.add(Calendar.DAY_OF_YEAR, -31);
        new AttivazionePlugins(Main.secret).setSysPrefC(DROPBOX, String.valueOf(primo.getTimeInMillis()));
        MenuPanel dopo = new MenuPanel();
        Main.init(dopo);
        assertFalse(dropboxAvviato(dopo));
    }
}
