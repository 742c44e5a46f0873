/*
 * Drives the deposits plugin through its Swing forms and checks what ends up in the database and
 * in main.fileIni. The first test to run puts the host in the Professional edition, installs a
 * fresh MenuPanel as Main.menupanel and calls MainDepositi.init. The static avviato flag makes
 * that setup happen once for the class. Dialogs opened by other calls are found by dialogo, which
 * polls the open windows, and clicks on them run on the event thread. Results are read from the
 * inherited messaggi list and uscito flag.
 */
package pelvidor.depositi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gestioneFatture.MenuPanel;
import gestioneFatture.frmTestDocu;
import gestioneFatture.frmTestFatt;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.DbUtils;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import pelvidor.HostTest;
import pelvidor.Main;

public class DepositiTest extends HostTest {

    static boolean avviato;

    @Before
    public void avvia() throws Throwable {
        if (!avviato) {
            main.versione = "Professional";
            Main.menupanel = new MenuPanel();
            MainDepositi.init();
            avviato = true;
        }
    }

    /**
     * Checks every open window up to 200 times, 50 ms apart, so for about 10 seconds, and returns
     * the first showing JDialogDepositoStandard. If none shows in that time it fails the test with
     * an AssertionError.
     */
    static JDialogDepositoStandard dialogo() throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialogDepositoStandard && w.isShowing()) {
                    return (JDialogDepositoStandard) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("dialogo non mostrato");
    }

    @Test
    public void senzaPredefinitoNonSceltoIlProgrammaSiChiude() throws Exception {
        // Fires event 500 on a throwaway frame while no default deposit is stored, which must
        // bring up the standard-deposit dialog.
        main.events.fireInvoicexEvent(new JFrame(), 500);
        // Cancel is clicked on the event thread. The loop below then gives uscito up to 100 × 50
        // ms to turn true, since the flag may be set only after the click returns.
        SwingUtilities.invokeAndWait(dialogo().butAnnulla::doClick);
        for (int i = 0; i < 100 && !uscito; i++) {
            Thread.sleep(50);
        }
        assertTrue(uscito);
        assertTrue(messaggi.contains("Nessun deposito predefinito"));
        assertNull(main.fileIni.getValue("depositi", "predefinito", null));
    }

    @Test
    public void ilDepositoVieneSalvatoEPreselezionato() throws Exception {
        frmTestFatt fatt = new frmTestFatt(null);
        assertTrue(SwingUtilities.isDescendingFrom(fatt.deposito, fatt.datiAltro));
        fatt.nuovo();
        fatt.texSerie.setText("A");
        // Selects key 2, which must be written to test_fatt.deposito by salva and selected again
        // when the saved invoice is reopened.
        fatt.deposito.dbTrovaKey(2);
        fatt.salva(false);
        assertEquals(2, DbUtils.getObject(Db.getConn(), "select deposito from test_fatt where id = " + fatt.getId()));
        frmTestFatt riaperta = new frmTestFatt(null);
        riaperta.apri(fatt.getId());
        assertEquals(2, riaperta.deposito.getSelectedKey());

        // With 2 stored as the default deposit, a new form built with false must preselect it and
        // show the arrival deposit.
        main.fileIni.setValue("depositi", "predefinito", 2);
        frmTestDocu ddt = new frmTestDocu(null, false);
        ddt.nuovo();
        assertEquals(2, ddt.deposito.getSelectedKey());
        assertTrue(ddt.deposito_arrivo.isVisible());

        // The form built with true hides both the arrival deposit and, in its parent
        // JPanelDepositoDdt, the destination label.
        frmTestDocu acquisto = new frmTestDocu(null, true);
        assertFalse(acquisto.deposito_arrivo.isVisible());
        assertFalse(((JPanelDepositoDdt) acquisto.pan_deposito.getParent()).labDepositoDestinazione.isVisible());
    }

    @Test
    public void gestioneDepositiEScelta() throws Exception {
        Main.menupanel.menMagazzinoDepositi.doClick();
        // Takes the first internal frame on the desktop, which the menu click must have opened as
        // an frmDepositi.
        frmDepositi frm = (frmDepositi) Main.menupanel.desktop.getAllFrames()[0];
        frm.texNome.setText("Deposito Padova");
        frm.butAggiungi.doClick();
        // Row 0 holds the newly added name. That row is renamed, then row 1 is deleted, leaving
        // the renamed deposit and Magazzino centrale in both the table model and the depositi
        // table.
        frm.tabDepositi.setRowSelectionInterval(0, 0);
        assertEquals("Deposito Padova", frm.texNome.getText());
        frm.texNome.setText("Deposito Rovigo");
        frm.butRinomina.doClick();
        frm.tabDepositi.setRowSelectionInterval(1, 1);
        frm.butElimina.doClick();
        assertEquals(Arrays.asList("Deposito Rovigo", "Magazzino centrale"), DbUtils.getList(Db.getConn(), "select nome from depositi order by nome"));
        assertEquals(2, frm.model.getRowCount());

        // Uses invokeLater rather than invokeAndWait so that this thread is not held by the click
        // and can poll for the dialog.
        SwingUtilities.invokeLater(Main.menupanel.menMagazzinoDepositoStandard::doClick);
        JDialogDepositoStandard d = dialogo();
        SwingUtilities.invokeAndWait(() -> {
            d.deposito.dbTrovaKey(3);
            d.butConferma.doClick();
        });
        // The confirmed key is stored as the text "3" under depositi / predefinito.
        assertEquals("3", main.fileIni.getValue("depositi", "predefinito", null));
    }
}
