package pelvidor.allegati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import gestioneFatture.frmDocumento;
import gestioneFatture.frmTestFatt;
import gestioneFatture.frmTestOrdine;
import gestioneFatture.main;

import pelvidor.HostTest;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.cu;

import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Attachments stored in the database (no storage method set in dati_azienda). */
public class AllegatiDbTest extends HostTest {

    @BeforeClass
    public static void avvia() throws Throwable {
        MainAllegati.init();
    }

    static <T extends frmDocumento> T apri(T frm, int id) throws Exception {
        frm.apri(id);
        return frm;
    }

    static JPanelAllegati pannello(frmDocumento frm) {
        return (JPanelAllegati) AllegatiUtil.mapFormPanels.get(frm);
    }

    static File file(String nome, int size) throws Exception {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return Files.write(new File(main.wd, nome).toPath(), b).toFile();
    }

    /** Adds the file as the user does: the add button's call, then the file picked in its chooser. */
    static void aggiungi(frmDocumento frm, File f) throws Exception {
        JPanelAllegati pan = pannello(frm);
        SwingUtilities.invokeLater(() -> AllegatiUtil.aggiungiAllegato(frm, pan.tabAllegati, frm.tabDocumento, pan));
        JFileChooser[] fc = new JFileChooser[1];
        while (fc[0] == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    fc[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        SwingUtilities.invokeAndWait(() -> {
            fc[0].setSelectedFile(f);
            fc[0].approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> { });
    }

    static int conta(String sql) throws Exception {
        return cu.i0(DbUtils.getObject(Db.getConn(), sql));
    }

    static void attendi(String sql, int n) throws Exception {
        for (int i = 0; i < 300 && conta(sql) != n; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, conta(sql));
    }

    @Test
    public void dueAllegatiSalvatiTornanoConIFlag() throws Exception {
        File contratto = file("contratto.txt", 250000);
        frmTestFatt frm = apri(new frmTestFatt(null), 2);
        aggiungi(frm, contratto);
        pannello(frm).allegati_in_email.doClick();
        aggiungi(frm, file("misure.dat", 1000));
        frm.salva(false);
        attendi("select count(*) from files_documenti where tabella_doc = 'test_fatt' and id_doc = 2", 2);

        frmTestFatt riaperto = apri(new frmTestFatt(null), 2);
        JTable tab = pannello(riaperto).tabAllegati;
        assertEquals("Allegati (2)", riaperto.tabDocumento.getTitleAt(1));
        assertEquals(Arrays.asList(contratto.getAbsolutePath(), "txt", true, true), Arrays.asList(tab.getValueAt(0, 1), tab.getValueAt(0, 2), tab.getValueAt(0, 7), tab.getValueAt(0, 8)));
        assertEquals(Arrays.asList("misure.dat", false, true), Arrays.asList(new File(cu.s(tab.getValueAt(1, 1))).getName(), tab.getValueAt(1, 7), tab.getValueAt(1, 8)));
        assertNull(tab.getValueAt(2, 1));
        // The bytes went up in 100000-byte chunks and come back whole.
        File letto = FileDbUtil.getFile(cu.i(tab.getValueAt(0, 6)), true);
        assertArrayEquals(Files.readAllBytes(contratto.toPath()), Files.readAllBytes(letto.toPath()));
        assertEquals(2, messaggi.size());
    }

    @Test
    public void stessoContenutoSalvatoUnaVoltaEdEliminazioneDelCollegamento() throws Exception {
        File listino = file("listino.txt", 5000);
        frmTestFatt fattura = apri(new frmTestFatt(null), 3);
        aggiungi(fattura, listino);
        boolean[] apertoDopoSalva = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                fattura.salva(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            apertoDopoSalva[0] = !fattura.isClosed();
        });
        assertEquals(true, apertoDopoSalva[0]);
        attendi("select count(*) from files_documenti where tabella_doc = 'test_fatt' and id_doc = 3", 1);
        for (int i = 0; i < 100 && !fattura.isClosed(); i++) {
            Thread.sleep(100);
        }
        assertEquals(true, fattura.isClosed());

        frmTestOrdine ordine = apri(new frmTestOrdine(null), 1);
        aggiungi(ordine, listino);
        ordine.salva(false);
        attendi("select count(*) from files_documenti where tabella_doc = 'test_ordi' and id_doc = 1", 1);
        assertEquals(1, conta("select count(*) from files where md5 = '" + it.tnx.invoicex.InvoicexUtil.getMD5Checksum(listino.getAbsolutePath()) + "'"));

        JTable tab = pannello(apri(new frmTestOrdine(null), 1)).tabAllegati;
        SwingUtilities.invokeAndWait(() -> {
            tab.setRowSelectionInterval(0, 0);
            tab.editCellAt(0, 0);
            ((JButton) tab.getEditorComponent()).doClick();
        });
        assertEquals(0, conta("select count(*) from files_documenti where tabella_doc = 'test_ordi'"));
        assertEquals(1, conta("select count(*) from files_documenti where tabella_doc = 'test_fatt' and id_doc = 3"));
        assertNull(tab.getValueAt(0, 1));
    }

    @Test
    public void fileOltreIlLimiteRifiutato() throws Exception {
        long max = conta("select @@global.max_allowed_packet");
        File grande = new File(main.wd, "grande.bin");
        try (RandomAccessFile r = new RandomAccessFile(grande, "rw")) {
            r.setLength(max + 1);
        }
        frmTestFatt frm = apri(new frmTestFatt(null), 4);
        aggiungi(frm, grande);
        grande.delete();
        assertEquals(Arrays.asList("Il file è troppo grande, massimo " + AllegatiUtil.humanReadableByteCount(max, true)), messaggi);
        assertNull(pannello(frm).tabAllegati.getValueAt(0, 1));
    }
}
