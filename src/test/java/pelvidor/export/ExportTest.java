/*
 * Checks the Filconad export of sales invoices, which writes a fixed-width text file, and checks
 * that the other formats leave that file alone. MainExport.init runs once for the class with the
 * host in the Professional edition. Before each test, nessunFile makes sure ~/.invoicex exists and
 * deletes the current Filconad file. esporta fills a fresh JDialogExportAcquistiVendite as a user
 * would, presses stampa and disposes it. The tests then compare the inherited messaggi list and
 * the file's lines with records rebuilt by a and riga.
 */
package pelvidor.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.DateUtils;
import it.tnx.invoicex.gui.JDialogExportAcquistiVendite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvidor.HostTest;

public class ExportTest extends HostTest {

    /**
     * The name is built once, at class load, from the current day in dd MM yyyy form.
     */
    static final File FILE = new File(System.getProperty("user.home"), ".invoicex/FilConadExport/FILCONAD "
            + new SimpleDateFormat("dd MM yyyy").format(new Date()) + ".dat");

    @BeforeClass
    public static void avvia() throws Throwable {
        main.versione = "Professional";
        MainExport.init();
    }

    @Before
    public void nessunFile() {
        // the host's start makes its home folder
        new File(System.getProperty("user.home"), ".invoicex").mkdirs();
        FILE.delete();
    }

    /**
     * Picks the format by its displayed text, or by the last matching item if several match; when
     * none matches, the current choice is kept. The range always runs from day 1 to day 31 of
     * month mese in 2026.
     */
    void esporta(String formato, int tipo, int mese) {
        JDialogExportAcquistiVendite d = new JDialogExportAcquistiVendite(null, false);
        for (int i = 0; i < d.formato.getItemCount(); i++) {
            if (d.formato.getItemAt(i).toString().equals(formato)) {
                d.formato.setSelectedIndex(i);
            }
        }
        d.tipo.setSelectedIndex(tipo);
        d.dal.setDate(DateUtils.getDate(2026, mese, 1));
        d.al.setDate(DateUtils.getDate(2026, mese, 31));
        d.stampa.doClick();
        d.dispose();
    }

    static String a(String s, int n) {
        // Right-aligns s in a field n wide, so a("1", 15) gives 14 spaces and then 1; with s empty
        // it gives n spaces.
        return String.format("%" + n + "s", s);
    }

    static String riga(int prog, String art, String desc, String um, String importi, String iva) {
        // A detail record is 122 characters: 2 + 5 + 15 + 30 + 2 (unit) + 25 (amounts) + 4 + 3
        // (VAT) + 8 + 5 + 5 + 12 + 6. The description is left-aligned in 30 columns and the
        // article is right-aligned in 15.
        return "02" + String.format("%05d", prog) + a(art, 15) + String.format("%-30s", desc) + um + importi + "0000" + iva
                + " 1000000" + a("", 5) + "00000" + a("", 12) + "000000";
    }

    @Test
    public void filconadFileHasOneHeaderAndItsRowsPerInvoiceAndDdt() throws Exception {
        // a credit note of DDT 3 with an art. 15 row (N1) and a row of another nature (N3)
        try (Statement st = Db.getConn().createStatement()) {
            st.execute("insert into codici_iva values ('N3', 'Non imponibile', 0, 'N3')");
            st.execute("insert into test_fatt (id, numero, anno, data, tipo_fattura, cliente, id_cliente_destinazione)"
                    + " values (10, 5, 2026, '2026-10-30', 3, 1, 1)");
            st.execute("insert into righ_fatt (id, id_padre, riga, codice_articolo, descrizione, um, quantita, prezzo, iva, da_ddt, da_ddt_riga)"
                    + " values (10, 10, 1, 'VIN001', 'Reso\\r\\nvino', 'PZ', 2.5, 1.2, '15', 3, 4), (11, 10, 2, 'VIN001', 'Reso', 'PZ', 1, 3.5, 'N3', 3, 4)");
        }
        esporta("Tracciato Filconad", 0, 10);
        assertEquals(Arrays.asList("Export Completato"), messaggi);
        // The header is 31 digits, then these 62 columns, then 4 characters, giving the 97 checked
        // below.
        String testa = a("", 16) + a("1", 15) + a("", 15) + a("VR0451", 15) + " ";
        // Read as ISO-8859-1 and split on CRLF with limit -1, so the empty string after the final
        // CRLF is kept; this shows that the file ends with a line break.
        String[] righe = new String(Files.readAllBytes(FILE.toPath()), StandardCharsets.ISO_8859_1).split("\r\n", -1);
        // The 25 amount digits hold quantity, price and total at three decimals. For the first
        // credit-note row, 2.5 × 1.2 gives 00002500, 00001200 and 000003000, and its description's
        // CRLF becomes a single space. The header of the credit note ends in NEUR where the two
        // invoice headers have FEUR.
        assertEquals(Arrays.asList(
                "0100001000001261015000001261010" + testa + "FEUR",
                riga(1, "VIN001", "Vino rosso da tavola 0,75 l", "PZ", "0002400000003500000084000", " 22"),
                riga(1, "PAS002", "Pasta di semola 1 kg", "KG", "0005000000001200000060000", " 10"),
                "0100002000001261015000002261012" + testa + "FEUR",
                riga(2, "BIS003", "Biscotti frollini 500 g", "CF", "0002000000002000000040000", " 10"),
                "0100003000005261030000003261029" + testa + "NEUR",
                riga(3, "VIN001", "Reso vino", "PZ", "0000250000001200000003000", "200"),
                riga(3, "VIN001", "Reso", "PZ", "0000100000003500000003500", "100"),
                ""), Arrays.asList(righe));
        assertEquals(97, righe[0].length());
        assertEquals(122, righe[1].length());
    }

    @Test
    public void filconadWritesNothingForPurchasesOrAnEmptyPeriod() {
        // Type index 1 is refused with a message, and month 12 has no invoices. Neither call may
        // create the file.
        esporta("Tracciato Filconad", 1, 10);
        esporta("Tracciato Filconad", 0, 12);
        assertEquals(Arrays.asList("L'export filconad \u00e8 disponibile soltanto per le fatture di vendita",
                "Nessuna fattura trovata"), messaggi);
        assertFalse(FILE.exists());
    }

    @Test
    public void otherFormatsGoToPNUtilAndTheHostListener() {
        // Neither format may write the Filconad file. The Datev choice only reports the request,
        // and CSV reports 4 invoices written to test_fatt.csv in the home folder.
        esporta("Tracciato Datev Koinos", 0, 10);
        esporta("CSV", 0, 10);
        assertEquals(2, messaggi.size());
        assertEquals("Export Datev Koinos richiesto: Vendita (Fatture di Vendita) dal 01/10/2026 al 31/10/2026", messaggi.get(0));
        assertEquals("Esportate 4 fatture in " + new File(System.getProperty("user.home"), "test_fatt.csv"), messaggi.get(1));
        assertFalse(FILE.exists());
    }
}
