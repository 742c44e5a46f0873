/*
 * Checks the 30-day trial of the electronic-invoice plugin by starting the host twice. A start
 * counts as accepted when a new invoice form shows the "Fattura elettronica" tab. Between the two
 * starts, the stored first-use time moves 31 days back, and the second start must be refused.
 */
package pelvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gestioneFatture.InvoicexEvents;
import gestioneFatture.MenuPanel;
import gestioneFatture.frmTestFatt;
import gestioneFatture.main;

import it.tnx.invoicex.plugins.AttivazionePlugins;

import java.util.Calendar;

import org.junit.Test;

public class MainTest extends HostTest {

    static final String FATTURAPA = "pluginFatturaPA";

    /**
     * Each call installs a new InvoicexEvents and reruns Main.init, so both starts in the test
     * take the same path.
     */
    static boolean fatturaPaAvviata() {
        main.events = new InvoicexEvents();
        Main.init(new MenuPanel());
        return new frmTestFatt(null).tabDocumento.indexOfTab("Fattura elettronica") >= 0;
    }

    @Test
    public void trialAllowsTheFirstDayAndRefusesAfterThirtyDays() {
        assertTrue(fatturaPaAvviata());
        assertEquals("http://127.0.0.1:8765", Main.mybaseurlserver);
        Calendar scadenza = Calendar.getInstance();
        scadenza.add(Calendar.DAY_OF_YEAR, 30);
        assertEquals(AttivazionePlugins.formatDateIta(scadenza.getTime()), main.fileIni.getValue("plugin_invoicex", FATTURAPA + "_scadenza", null));

        Calendar primo = Calendar.getInstance();
        primo.add(Calendar.DAY_OF_YEAR, -31);
        // 31 days back is one day past the window written at the first start, so the tab must be
        // missing.
        new AttivazionePlugins(Main.secret).setSysPrefC(FATTURAPA, String.valueOf(primo.getTimeInMillis()));
        assertFalse(fatturaPaAvviata());
    }
}
