/*
 * Drives the attachment panel of invoice and order forms the way a user would, with the sample
 * data keeping file contents in the database's own tables. Files are picked in the panel's real
 * chooser and saved with the form. The form is then reopened, and the rows, flags and bytes are
 * read back from files and files_documenti. Rows can appear after salva returns, so counts are
 * polled, not read once. The last two tests cover previews: a PDF rendered after a failed and then
 * a working Ghostscript download, and a PNG whose thumbnail comes from Dropbox.
 */
package pelvidor.allegati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gestioneFatture.frmDocumento;
import gestioneFatture.frmTestFatt;
import gestioneFatture.frmTestOrdine;
import gestioneFatture.main;

import pelvidor.HostTest;
import pelvidor.Main;
import pelvidor.dropbox.DropboxInit;
import pelvidor.dropbox.DropboxUtil;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.cu;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.JXImageView;
import org.junit.BeforeClass;
import org.junit.Test;

/** Attachments stored in the database (no storage method set in dati_azienda), and the preview of one on Dropbox. */
public class AllegatiDbTest extends HostTest {

    /**
     * The attachment module is set up once for the class, before the per-test database reload in
     * HostTest.
     */
    @BeforeClass
    public static void avvia() throws Throwable {
        MainAllegati.init();
    }

    /**
     * Loads document id into the given form and hands the same form back, so a test can open and
     * use it in one expression.
     */
    static <T extends frmDocumento> T apri(T frm, int id) throws Exception {
        frm.apri(id);
        return frm;
    }

    /**
     * The panel is looked up by form in AllegatiUtil.mapFormPanels, so it exists only after the
     * form has been opened.
     */
    static JPanelAllegati pannello(frmDocumento frm) {
        return (JPanelAllegati) AllegatiUtil.mapFormPanels.get(frm);
    }

    /**
     * The size seeds the Random, so two files of equal size get identical bytes. Each call
     * overwrites any file of that name in main.wd.
     */
    static File file(String nome, int size) throws Exception {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return Files.write(new File(main.wd, nome).toPath(), b).toFile();
    }

    /** Adds the file as the user does: the add button's call, then the file picked in its chooser. */
    static void aggiungi(frmDocumento frm, File f) throws Exception {
        JPanelAllegati pan = pannello(frm);
        // aggiungiAllegato opens a modal chooser, so it is queued with invokeLater; a direct call
        // would block this thread until the dialog closed.
        SwingUtilities.invokeLater(() -> AllegatiUtil.aggiungiAllegato(frm, pan.tabAllegati, frm.tabDocumento, pan));
        JFileChooser[] fc = new JFileChooser[1];
        // Polls every 100 ms with no limit until a showing dialog appears, then takes that
        // dialog's first content component as the chooser.
        while (fc[0] == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    fc[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        // Selection and approval run on the event thread, as Swing components require.
        SwingUtilities.invokeAndWait(() -> {
            fc[0].setSelectedFile(f);
            fc[0].approveSelection();
        });
        // The empty task returns only after the events queued by the approval have run, so the new
        // row is in the table when this method returns.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** No file descriptor of this process is open on the file. */
    static void chiuso(File file) throws Exception {
        // Reads /proc/self/fd, which exists only on Linux. Each entry is a link, and its canonical
        // form is the file that descriptor has open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(file.getCanonicalFile().equals(fd.getCanonicalFile()));
        }
    }

    static int conta(String sql) throws Exception {
        return cu.i0(DbUtils.getObject(Db.getConn(), sql));
    }

    /**
     * Waits up to 30 seconds, polling every 100 ms, for the count to reach n, then asserts it once
     * more.
     */
    static void attendi(String sql, int n) throws Exception {
        for (int i = 0; i < 300 && conta(sql) != n; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, conta(sql));
    }

    @Test
    public void dueAllegatiSalvatiTornanoConIFlag() throws Exception {
        // 250000 bytes go up as chunks of 100000, 100000 and 50000, so the read-back checks that
        // the chunks are joined in order.
        File contratto = file("contratto.txt", 250000);
        frmTestFatt frm = apri(new frmTestFatt(null), 2);
        aggiungi(frm, contratto);
        // Clicked between the two additions, the email flag ends up true on the first row (column
        // 7) and false on the second.
        pannello(frm).allegati_in_email.doClick();
        aggiungi(frm, file("misure.dat", 1000));
        frm.salva(false);
        attendi("select count(*) from files_documenti where tabella_doc = 'test_fatt' and id_doc = 2", 2);

        frmTestFatt riaperto = apri(new frmTestFatt(null), 2);
        JTable tab = pannello(riaperto).tabAllegati;
        // Tab 1 of the form carries the attachment count in its title.
        assertEquals("Allegati (2)", riaperto.tabDocumento.getTitleAt(1));
        assertEquals(Arrays.asList(contratto.getAbsolutePath(), "txt", true, true), Arrays.asList(tab.getValueAt(0, 1), tab.getValueAt(0, 2), tab.getValueAt(0, 7), tab.getValueAt(0, 8)));
        assertEquals(Arrays.asList("misure.dat", false, true), Arrays.asList(new File(cu.s(tab.getValueAt(1, 1))).getName(), tab.getValueAt(1, 7), tab.getValueAt(1, 8)));
        // After the two saved rows, the next row of the table holds no file.
        assertNull(tab.getValueAt(2, 1));
        // The bytes went up in 100000-byte chunks and come back whole.
        File letto = FileDbUtil.getFile(cu.i(tab.getValueAt(0, 6)), true);
        assertArrayEquals(Files.readAllBytes(contratto.toPath()), Files.readAllBytes(letto.toPath()));
        // Exactly two yes/no prompts were answered during the add and save steps.
        assertEquals(2, messaggi.size());
    }

    @Test
    public void stessoContenutoSalvatoUnaVoltaEdEliminazioneDelCollegamento() throws Exception {
        File listino = file("listino.txt", 5000);
        frmTestFatt fattura = apri(new frmTestFatt(null), 3);
        aggiungi(fattura, listino);
        boolean[] apertoDopoSalva = new boolean[1];
        // salva(true) runs on the event thread. The form is still open when it returns and closes
        // only once the background save ends, which the later loop waits for up to 10 seconds.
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
        // The same content attached to a second document adds only a link row: files keeps a
        // single row for that MD5.
        assertEquals(1, conta("select count(*) from files where md5 = '" + it.tnx.invoicex.InvoicexUtil.getMD5Checksum(listino.getAbsolutePath()) + "'"));

        JTable tab = pannello(apri(new frmTestOrdine(null), 1)).tabAllegati;
        // The column 0 editor is a button; clicking it on the order's only row removes that link,
        // while the invoice's link to the same file stays.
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
        // The server's max_allowed_packet is the largest size the panel accepts.
        long max = conta("select @@global.max_allowed_packet");
        File grande = new File(main.wd, "grande.bin");
        // setLength makes a file one byte over the limit without writing its contents.
        try (RandomAccessFile r = new RandomAccessFile(grande, "rw")) {
            r.setLength(max + 1);
        }
        frmTestFatt frm = apri(new frmTestFatt(null), 4);
        aggiungi(frm, grande);
        grande.delete();
        // The refusal is the only message, and its text shows the limit through
        // humanReadableByteCount with its second argument true.
        assertEquals(Arrays.asList("Il file è troppo grande, massimo " + AllegatiUtil.humanReadableByteCount(max, true)), messaggi);
        assertNull(pannello(frm).tabAllegati.getValueAt(0, 1));
    }

    @Test
    public void versioneJavaSenzaPuntiApreIlPannello() throws Exception {
        String v = System.getProperty("java.version");
        // A bare "21" version string, with no dots, must still let the panel open and show invoice
        // 1's one stored attachment without any message. The real value is restored in finally.
        System.setProperty("java.version", "21");
        try {
            frmTestFatt frm = apri(new frmTestFatt(null), 1);
            assertEquals("Allegati (1)", frm.tabDocumento.getTitleAt(1));
            assertTrue(messaggi.isEmpty());
        } finally {
            System.setProperty("java.version", v);
        }
    }

    /** The first Ghostscript download fails; the next preview downloads it and shows the PDF stored in the database. */
    @Test
    public void anteprimaPdfDopoUnDownloadFallito() throws Exception {
        // Removing the gs folder forces a download on the next preview.
        FileUtils.deleteDirectory(new File("gs"));
        File pdf = Files.write(new File(main.wd, "preventivo.pdf").toPath(), ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 72 72]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n").getBytes()).toFile();
        // Nothing listens on port 1, so the first download fails and the preview reports "Cannot
        // run program".
        Main.mybaseurlserver = "http://127.0.0.1:1";
        frmTestFatt frm = apri(new frmTestFatt(null), 2);
        aggiungi(frm, pdf);
        attendi(() -> messaggi.toString().contains("Cannot run program"));
        frm.salva(false);
        attendi("select count(*) from files_documenti where tabella_doc = 'test_fatt' and id_doc = 2", 1);

        // Pointing back at the server in the ini lets the second preview download Ghostscript.
        Main.mybaseurlserver = main.fileIni.getValue("server", "mybaseurlserver", null);
        JPanelAllegati pan = pannello(apri(new frmTestFatt(null), 2));
        JXImageView anteprima = (JXImageView) campo(pan, "imgAllegatiAnteprima");
        // Messages from the failed first preview are cleared, so only the second preview's are
        // checked.
        messaggi.clear();
        SwingUtilities.invokeAndWait(() -> pan.tabAllegati.setRowSelectionInterval(0, 0));
        attendi(() -> anteprima.getImage() != null);
        assertTrue(messaggi.toString(), messaggi.isEmpty());
        // the copy of the stored PDF given to Ghostscript is closed
        chiuso(new File("gs/pdf-preview.pdf"));
    }

    /** An image stored on Dropbox: its preview is the Dropbox thumbnail, and the file it was written to is closed. */
    @Test
    public void anteprimaImmagineDaDropbox() throws Exception {
        // A fresh temporary folder is set on each run, so no earlier upload is found.
        System.setProperty("dropbox.standin.dir", Files.createTempDirectory("dropbox").toString());
        DropboxUtil du = new DropboxUtil();
        du.getAuthFile().getParentFile().mkdirs();
        // Writing the auth file lets DropboxInit.init succeed without a login; finally deletes it
        // again.
        Files.writeString(du.getAuthFile().toPath(), du.cifra("account-di-prova"));
        try {
            Main.mybaseurlserver = main.fileIni.getValue("server", "mybaseurlserver", null);
            assertTrue(DropboxInit.init());
            File foto = new File(main.wd, "foto.png");
            // An all-black 1000×1000 PNG is enough for the thumbnail width check below.
            ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "png", foto);
            assertEquals("foto.png", du.uploadFileWithProgress(foto, null, null).name);
            // Switching the company's storage method to Dropbox makes the panel read id 9 through
            // filename_drp_smb instead of from the database.
            DbUtils.tryExecQuery(Db.getConn(), "update dati_azienda set tipo_salvataggio_allegati = '" + AllegatiUtil.GEST_ALLEGATI_DROPBOX + "'");
            DbUtils.tryExecQuery(Db.getConn(), "insert into files (id, filename, type, size, md5, filename_drp_smb) values (9, 'foto.png', 'png', 1, 'x', 'foto.png')");
            DbUtils.tryExecQuery(Db.getConn(), "insert into files_documenti (tabella_doc, id_doc, id_file) values ('test_fatt', 2, 9)");

            JPanelAllegati pan = pannello(apri(new frmTestFatt(null), 2));
            JXImageView anteprima = (JXImageView) campo(pan, "imgAllegatiAnteprima");
            SwingUtilities.invokeAndWait(() -> pan.tabAllegati.setRowSelectionInterval(0, 0));
            // the thumbnail of the 1000-pixel image is 480 wide
            attendi(() -> anteprima.getImage() != null && anteprima.getImage().getWidth(null) == 480);
            // The preview is written to this temp file, and no descriptor may stay open on it.
            chiuso(new File(System.getProperty("user.home"), ".invoicex/tmp/anteprimaFileDropbox.png"));
        } finally {
            du.getAuthFile().delete();
        }
    }
}
