/*
 * Exports electronic invoices through the invoice form and checks the XML written, its zipped
 * attachment and the progressivo counter kept in main.fileIni under fatturapa. The host menu is
 * initialised once for the class, and the export folder under the user's documents is deleted
 * before every test, so each export starts with no file. esporta opens the invoice, presses the
 * first component of its Fattura elettronica tab and waits for JDialogExportXmlPa. It then presses
 * Esporta on the event thread, after clearing the list selection when asked to. Outcomes are read
 * from the inherited messaggi list, the file and the ini.
 */
package pelvidor.xmlpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gestioneFatture.MenuPanel;
import gestioneFatture.frmTestFatt;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.SystemUtils;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Before;
import org.junit.Test;

import pelvidor.HostTest;
import pelvidor.Main;

public class XmlPaTest extends HostTest {

    static boolean avviato;
    final File dir = new File(SystemUtils.getUserDocumentsFolder(), "Invoicex/export/fatture-pa");
    /**
     * The five-digit suffix matches progressivo 1, which is why one export moves the ini value to
     * 2.
     */
    final File xml = new File(dir, "IT01234567890_00001.xml");

    @Before
    public void avvia() throws Exception {
        if (!avviato) {
            Main.init(new MenuPanel());
            avviato = true;
        }
        FileUtils.deleteDirectory(dir);
    }

    /** As the user does: the button of the invoice form's tab opens the dialog, its Esporta runs the export. */
    static void esporta(int id) throws Exception {
        esporta(id, true);
    }

    static void esporta(int id, boolean selezionata) throws Exception {
        frmTestFatt frm = new frmTestFatt(null);
        frm.apri(id);
        JPanel pan = (JPanel) frm.tabDocumento.getComponentAt(frm.tabDocumento.indexOfTab("Fattura elettronica"));
        // Clicked later so that this thread can poll for the dialog while the click runs on the
        // event thread.
        SwingUtilities.invokeLater(() -> ((JButton) pan.getComponent(0)).doClick());
        JDialogExportXmlPa dialog = null;
        // Checks the open windows every 100 ms with no limit on attempts; if several match, the
        // last one found is kept.
        while (dialog == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialogExportXmlPa && w.isShowing()) {
                    dialog = (JDialogExportXmlPa) w;
                }
            }
        }
        // Copied into an effectively final local so that the lambda below can use it.
        JDialogExportXmlPa d = dialog;
        // The selection, the click and the dispose all run on the event thread, and invokeAndWait
        // returns only once they have finished.
        SwingUtilities.invokeAndWait(() -> {
            if (!selezionata) {
                d.lisFatture.clearSelection();
            }
            d.butEsporta.doClick();
            d.dispose();
        });
    }

    @Test
    public void sampleInvoiceFile() throws Exception {
        esporta(1);
        assertEquals("Fattura elettronica salvata in " + xml.getPath(), messaggi.get(0));
        assertEquals("2", main.fileIni.getValue("fatturapa", "progressivo"));

        String testo = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(testo.contains("<ProgressivoInvio>00001</ProgressivoInvio>"));
        assertTrue(testo.contains("<Denominazione>Distribuzioni Alimentari Valpadana S.r.l.</Denominazione>"));
        assertTrue(testo.contains("<Denominazione>Alimentari Rossi S.r.l.</Denominazione>"));
        Element root = new SAXReader().read(xml).getRootElement();
        assertEquals(1, root.elements("FatturaElettronicaBody").size());
        Element body = root.element("FatturaElettronicaBody");
        assertEquals(3, body.element("DatiBeniServizi").elements("DettaglioLinee").size());
        assertEquals(2, body.element("DatiBeniServizi").elements("DatiRiepilogo").size());
        assertEquals(2, body.elements("DatiPagamento").size());
        assertEquals(2, body.element("DatiGenerali").elements("DatiDDT").size());

        // The attachment is MIME Base64 text of a zip. Its first entry must hold exactly the bytes
        // of row 1 in files.
        byte[] zip = Base64.getMimeDecoder().decode(body.element("Allegati").elementText("Attachment"));
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        assertEquals("xmlpan_att_1.txt", in.getNextEntry().getName());
        assertArrayEquals((byte[]) DbUtils.getObject(Db.getConn(), "select bytes from files where id = 1"), in.readAllBytes());
    }

    @Test
    public void attachmentStoredWithAPlainNameKeepsItsName() throws Exception {
        // With a plain stored file name, NomeAttachment becomes that name plus .zip.
        DbUtils.tryExecQuery(Db.getConn(), "update files set filename = 'condizioni_fornitura.txt' where id = 1");
        esporta(1);
        Element allegati = new SAXReader().read(xml).getRootElement().element("FatturaElettronicaBody").element("Allegati");
        assertEquals("condizioni_fornitura.txt.zip", allegati.elementText("NomeAttachment"));
    }

    @Test
    public void amountDiscountGivesTheMessageAndNoFile() throws Exception {
        esporta(4);
        assertEquals("La fattura 4 non può essere esportata perchè contiene lo sconto a importo\n", messaggi.get(0));
        // The refused invoice must not even create the export folder.
        assertFalse(dir.exists());
    }

    @Test
    public void sameNumberAsksBeforeOverwriting() throws Exception {
        esporta(1);
        // Resetting the counter to 1 makes the second export target the same file name, and the
        // false answer declines the overwrite. The counter must then stay at 1.
        main.fileIni.setValue("fatturapa", "progressivo", 1);
        risposta = false;
        esporta(1);
        assertEquals("Il file " + xml.getName() + " è già presente, sovrascriverlo ?", messaggi.get(1));
        assertEquals("Esportazione interrotta, file non salvato", messaggi.get(2));
        assertEquals("1", main.fileIni.getValue("fatturapa", "progressivo"));
    }

    @Test
    public void noInvoiceSelectedWritesNothingAndKeepsTheNumber() throws Exception {
        esporta(1, false);
        assertEquals("Selezionare una fattura da esportare", messaggi.get(0));
        assertFalse(dir.exists());
        // The default of "1" makes a missing key count as unchanged as well.
        assertEquals("1", main.fileIni.getValue("fatturapa", "progressivo", "1"));
    }
}
