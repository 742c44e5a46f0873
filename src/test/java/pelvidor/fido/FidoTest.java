/*
 * Checks credit-limit exposure. WorkerFido adds up a customer's open orders, DDTs and unpaid
 * invoices, and the order, customer and Fido-tab forms act on that figure. Main.init runs once for
 * the class, guarded by the static avviato flag. fido runs one worker and blocks on get for its
 * result map, while campo reads one value from a query. The expected amounts follow from the test
 * data: for customer 1 the exposure of 596.28 is 336.96 + 51.24 + 208.08.
 */
package pelvidor.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gestioneFatture.MenuPanel;
import gestioneFatture.frmClie;
import gestioneFatture.frmTestOrdine;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.accessoUtenti.Permesso;
import it.tnx.commons.DbUtils;
import it.tnx.commons.cu;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import pelvidor.HostTest;
import pelvidor.Main;
import tnxbeans.tnxDbPanel;

public class FidoTest extends HostTest {

    static boolean avviato;

    @Before
    public void avvia() {
        if (!avviato) {
            Main.init(new MenuPanel());
            avviato = true;
        }
    }

    /**
     * Blocks until the worker finishes; get rethrows a failure inside it wrapped in an
     * ExecutionException.
     */
    static Map fido(int cliente, String stato, Integer id, boolean forza) throws Exception {
        WorkerFido w = new WorkerFido(cliente, stato, id, forza);
        w.execute();
        return (Map) w.get();
    }

    static Object campo(String sql) throws Exception {
        // Gives the first value of the first row, so it suits single-column queries. It throws
        // when the query returns no rows.
        return DbUtils.getListMap(Db.getConn(), sql).get(0).values().iterator().next();
    }

    @Test
    public void exposureOfOrdersDdtsAndUnpaidInvoices() throws Exception {
        Map f = fido(1, tnxDbPanel.DB_INSERIMENTO, null, false);
        assertEquals(1000, cu.d(f.get("importo")), 0.001);
        assertEquals(336.96, cu.d(f.get("importo_ordini")), 0.001);
        assertEquals(51.24, cu.d(f.get("importo_ddt")), 0.001);
        assertEquals(208.08, cu.d(f.get("importo_fatt")), 0.001);
        assertEquals(596.28, cu.d(f.get("esposizione")), 0.001);
        List<Map> scalare = (List<Map>) f.get("scalare");
        assertEquals(1, scalare.size());
        assertEquals("2027-12-31", String.valueOf(scalare.get(0).get("data_scadenza")));
        // The single due entry carries 104.04, half of the 208.08 in unpaid invoices.
        assertEquals(104.04, cu.d(scalare.get(0).get("somma_da_pagare")), 0.001);

        // Editing order 1 leaves it out of the order total, so the 336.96 in orders counted above
        // all comes from that order.
        assertEquals(0, cu.d(fido(1, tnxDbPanel.DB_MODIFICA, 1, false).get("importo_ordini")), 0.001);
        Map obbl = fido(3, tnxDbPanel.DB_INSERIMENTO, null, false);
        assertEquals(128.10, cu.d(obbl.get("esposizione")), 0.001);
        assertTrue((Boolean) obbl.get("obbligatorio"));
        // Customer 2 gives null unless forza is true, in which case its 1020 of invoices is
        // returned.
        assertNull(fido(2, tnxDbPanel.DB_INSERIMENTO, null, false));
        assertEquals(1020, cu.d(fido(2, tnxDbPanel.DB_INSERIMENTO, null, true).get("importo_fatt")), 0.001);
    }

    @Test
    public void orderOverTheLimitIsStoppedOnlyWhenObligatory() throws Exception {
        Object ordini = campo("select count(*) from test_ordi");
        frmTestOrdine frm = new frmTestOrdine(null);
        frm.nuovo();
        frm.texSerie.setText("F");
        frm.texCliente.setText("3");
        frm.texTotale.setText("200,00");
        // Customer 3 has a limit of 300: 200 + 128.10 = 328.10. Because its limit is obligatory,
        // the save fails, the order count stays the same and the message quotes both figures.
        assertFalse(frm.salva(false));
        assertEquals(ordini, campo("select count(*) from test_ordi"));
        assertTrue(messaggi.get(0), messaggi.get(0).contains("300.00") && messaggi.get(0).contains("328.10"));

        frm.texCliente.setText("1");
        frm.texTotale.setText("500,00");
        // 500 + 596.28 = 1096.28 is over customer 1's limit of 1000, yet the save succeeds, adding
        // only one message.
        assertTrue(frm.salva(false));
        assertEquals(2, messaggi.size());
        // the order being edited counts with its new total only: 500 + 51.24 + 208.08 + 200 is within 1000
        frm.apri(1);
        frm.texSerie.setText("F");
        frm.texTotale.setText("200,00");
        // 200 + 51.24 + 208.08 + 500 = 959.32, so no further message is expected.
        assertTrue(frm.salva(false));
        assertEquals(2, messaggi.size());
        assertEquals(200, cu.d(campo("select totale from test_ordi where id = 1")), 0.001);
    }

    @Test
    public void withoutWritePermissionTheControlsAreDisabled() {
        main.utente.permessi.put(Permesso.PERMESSO_FIDO, Permesso.PERMESSO_TIPO_LETTURA);
        JPanelFidoClieForn pan = new JPanelFidoClieForn();
        // Cleared right after the panel is built, so that later tests run with no permission
        // entries.
        main.utente.permessi.clear();
        assertFalse(pan.texImportoFido.isEnabled());
        assertFalse(pan.dpDataAssegnazione.isEnabled());
    }

    @Test
    public void pickedDateIsSavedWithTheCustomer() throws Exception {
        frmClie frm = new frmClie();
        frm.apri(1);
        JPanelFidoClieForn pan = (JPanelFidoClieForn) frm.tabCliente.getComponentAt(frm.tabCliente.indexOfTab("Fido"));
        assertEquals(cu.toDate("2026-09-01"), pan.dpDataAssegnazione.getDate());
        pan.dpDataAssegnazione.setDate(cu.toDate("2026-11-05"));
        // Typed in Italian format, with a dot for thousands and a comma for decimals; it must be
        // stored as 1500.
        pan.texImportoFido.setText("1.500,00");
        frm.salva();
        assertEquals("2026-11-05", String.valueOf(campo("select fido_grado_data from clie_forn where codice = 1")));
        assertEquals(1500, cu.d(campo("select fido_importo from clie_forn where codice = 1")), 0.001);
    }
}
