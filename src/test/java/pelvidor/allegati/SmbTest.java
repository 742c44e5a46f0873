package pelvidor.allegati;

import static org.junit.Assert.*;

import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.MenuPanel;
import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.SystemUtils;

import java.awt.Cursor;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

import pelvidor.HostTest;

public class SmbTest extends HostTest {

    static Object v(String sql) throws Exception {
        return DbUtils.getObject(Db.getConn(), sql, false);
    }

    static SmbFile remoto(String nome) throws Exception {
        // Opens the file on the share with the same account the settings use, so the test reads
        // what the host wrote.
        return new SmbFile("smb://127.0.0.1/allegati/archivio/" + nome, new NtlmPasswordAuthentication(null, "smbuser", "smbpass"));
    }

    static byte[] leggi(String nome) throws Exception {
        try (InputStream in = remoto(nome).getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** Attachments on the share, with the given password stored for smbuser. */
    static void salvataggioSmb(String password) throws Exception {
        // The password is stored after iniFileProp.crypt. Passing a wrong one makes later uploads
        // fail with a logon error.
        DbUtils.tryExecQuery(Db.getConn(), "update dati_azienda set tipo_salvataggio_allegati = " + Db.pc(AllegatiUtil.GEST_ALLEGATI_SMB, Types.VARCHAR)
                + ", allegati_smb_server = '127.0.0.1', allegati_smb_username = 'smbuser', allegati_smb_cartella = '/allegati/archivio/'"
                + ", allegati_smb_password = " + Db.pc(iniFileProp.crypt(password), Types.VARCHAR));
    }

    /** The attachment table of a document with one new text file in it. */
    static JTable tabella(String contenuto) throws Exception {
        File f = new File(Files.createTempDirectory("smb").toFile(), "nota.txt");
        Files.write(f.toPath(), contenuto.getBytes());
        // One row in the panel's column layout: the file in column 1, email true, fatturapa false,
        // and no id or id_file yet.
        return new JTable(new DefaultTableModel(new Object[][]{{null, f, "txt", null, null, null, null, true, false}},
                new Object[]{"", "Nome", "Tipo", "Data", "Dimensione", "id", "id_file", "email", "fatturapa"}));
    }

    @Before
    public void tmp() {
        // Creates the .invoicex/tmp folder under user.home before each test, since getFileTemp
        // results are read from it.
        new File(System.getProperty("user.home"), ".invoicex/tmp").mkdirs();
    }

    /** Saves the settings through the panel with the share filled in, then runs the start's conversion. */
    void converti(String metodo) throws Exception {
        // Filling the panel and calling salva must leave exactly one message, set
        // conversione_in_corso to 1 and record this host as computer_import in the ini.
        JPanelImpostazioniAllegati p = new JPanelImpostazioniAllegati(null);
        p.comTipoSalvataggioAllegati.setSelectedItem(metodo);
        p.texImpoSmbServer.setText("127.0.0.1");
        p.texImpoSmbUsername.setText("smbuser");
        p.texImpoSmbPassword.setText("smbpass");
        p.texImpoSmbDir.setText("/allegati/archivio/");
        messaggi.clear();
        p.salva();
        assertEquals(1, messaggi.size());
        assertEquals(1, v("select conversione_in_corso from dati_azienda"));
        assertEquals(SystemUtils.getHostname(), main.fileIni.getValue("gestione_allegati", "computer_import"));
        // A new MenuPanel is set because the conversion reports its end in padre_panel.labmess2.
        // The flag is polled back to 0, and the event queue is drained before the label is read.
        main.padre_panel = new MenuPanel();
        AllegatiUtil.convertiSalvataggioAllegati();
        attendi(() -> v("select conversione_in_corso from dati_azienda").equals(0));
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Conversione allegati terminata", main.padre_panel.labmess2.getText());
    }

    @Test
    public void conversionFromDatabaseToShareAndBackKeepsTheBytes() throws Exception {
        // File 1's bytes are kept to compare after each direction.
        byte[] prima = (byte[]) v("select bytes from files where id = 1");
        converti(AllegatiUtil.GEST_ALLEGATI_SMB);
        String nome = (String) v("select filename_drp_smb from files where id = 1");
        // After moving to the share, the bytes column is null and the share holds the same content
        // under filename_drp_smb.
        assertNull(v("select bytes from files where id = 1"));
        assertArrayEquals(prima, leggi(nome));

        converti(AllegatiUtil.GEST_ALLEGATI_DATABASE);
        assertArrayEquals(prima, (byte[]) v("select bytes from files where id = 1"));
        // Back in the database, filename_drp_smb becomes an empty string and the file on the share
        // is gone.
        assertEquals("", v("select filename_drp_smb from files where id = 1"));
        assertFalse(remoto(nome).exists());
    }

    @Test
    public void attachmentGoesToTheShareOpensAndItsOrphanIsRemoved() throws Exception {
        salvataggioSmb("smbpass");
        byte[] dati = ("allegato " + System.nanoTime()).getBytes();
        JTable tab = tabella(new String(dati));
        JInternalFrame frame = new JInternalFrame();
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // salvaAllegati returns true before the upload ends. The frame's cursor going from wait
        // back to default marks the end of the background work.
        assertTrue(AllegatiUtil.salvaAllegati(frame, tab, "test_fatt", 2, false));
        attendi(() -> frame.getCursor().getType() == Cursor.DEFAULT_CURSOR);

        Object id = v("select id_file from files_documenti where tabella_doc = 'test_fatt' and id_doc = 2");
        String nome = (String) v("select filename_drp_smb from files where id = " + id);
        assertArrayEquals(dati, leggi(nome));
        // The copy made for opening, under the id in the temp folder, has the same bytes as the
        // file on the share.
        assertArrayEquals(dati, Files.readAllBytes(AllegatiUtil.getFileTemp((Integer) id, "apri.txt").toPath()));

        // an old orphan goes
        DbUtils.tryExecQuery(Db.getConn(), "delete from files_documenti where id_file = " + id);
        DbUtils.tryExecQuery(Db.getConn(), "update files set ts = '2026-01-01 12:00:00' where id = " + id);
        AllegatiUtil.pulisciTabFiles();
        assertFalse(remoto(nome).exists());
        assertNull(v("select id from files where id = " + id));
    }

    @Test
    public void selectNetDirListsTheShareFoldersAndTakesAWritableOne() throws Exception {
        JDialogImpostazioni d = new JDialogImpostazioni(null, false);
        JPanelImpostazioniAllegati p = new JPanelImpostazioniAllegati(d);
        // The dialog lists the folders under /allegati/ in the background and enables the list
        // once they are loaded.
        JDialogSelectNetDir s = new JDialogSelectNetDir(d, false, p, "127.0.0.1", "smbuser", "smbpass", "/allegati/");
        JList l = (JList) campo(s, "lstCartelle");
        attendi(() -> l.isEnabled());
        l.setSelectedValue("archivio", false);
        assertEquals("archivio", l.getSelectedValue());
        ((JButton) campo(s, "btnSave")).doClick();
        assertEquals("/allegati/archivio/", p.texImpoSmbDir.getText());
    }

    @Test
    public void selectNetDirWithAWrongPasswordStopsAtTheServer() throws Exception {
        JDialogImpostazioni d = new JDialogImpostazioni(null, false);
        JDialogSelectNetDir s = new JDialogSelectNetDir(d, false, new JPanelImpostazioniAllegati(d), "127.0.0.1", "smbuser", "sbagliata", "/allegati/");
        JList l = (JList) campo(s, "lstCartelle");
        // With the wrong password the dialog raises two messages and re-enables the list.
        attendi(() -> messaggi.size() == 2 && l.isEnabled());
        // Waits 2 seconds and drains the event queue to catch any late third message. The path
        // must still be the server root.
        Thread.sleep(2000);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("smb://127.0.0.1/", campo(s, "path"));
        assertEquals(2, messaggi.size());
        assertTrue(l.isEnabled());
    }

    @Test
    public void aFailedUploadIsToldAndKeepsTheFormOpen() throws Exception {
        salvataggioSmb("sbagliata");
        byte[] dati = ("allegato " + System.nanoTime()).getBytes();
        JTable tab = tabella(new String(dati));
        JInternalFrame frame = new JInternalFrame();
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The last argument true makes a successful save close the frame; on failure it stays
        // open.
        assertTrue(AllegatiUtil.salvaAllegati(frame, tab, "test_fatt", 2, true));
        attendi(() -> frame.getCursor().getType() == Cursor.DEFAULT_CURSOR);
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(frame.isClosed());
        assertEquals(1, messaggi.size());
        // The failure shows one message carrying the share's logon failure, and no link row is
        // written.
        assertTrue(messaggi.get(0), messaggi.get(0).startsWith("Errore durante il salvataggio degli allegati:\nLogon failure"));
        assertNull(v("select id from files_documenti where tabella_doc = 'test_fatt' and id_doc = 2"));

        // with the password put right, saving again stores the file
        salvataggioSmb("smbpass");
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Same table, correct password: the save now closes the frame and the file lands on the
        // share.
        assertTrue(AllegatiUtil.salvaAllegati(frame, tab, "test_fatt", 2, true));
        attendi(() -> frame.isClosed());
        Object id = v("select id_file from files_documenti where tabella_doc = 'test_fatt' and id_doc = 2");
        assertArrayEquals(dati, leggi((String) v("select filename_drp_smb from files where id = " + id)));
    }

    /**
     * JDialogNetscan probes the subnet of this machine's address: it runs in a JVM of its own
     * where this machine's name maps to 127.0.0.1 and only IPv4 is used, so it probes 127.0.0.0/8.
     */
    @Test
    public void netscanFindsThisMachine() throws Exception {
        File hosts = new File("test-hosts");
        Files.write(hosts.toPath(), ("127.0.0.1 " + InetAddress.getLocalHost().getHostName() + " localhost\n").getBytes());
        // The child runs Scansione through JUnitCore with IPv4 only, jcifs resolving names by DNS
        // and broadcasting on 127.255.255.255. All output goes to netscan.log, and exit code 0
        // means its test passed.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"), "-Djava.net.preferIPv4Stack=true",
                "-Djdk.net.hosts.file=" + hosts.getAbsolutePath(), "-Djcifs.resolveOrder=DNS", "-Djcifs.netbios.baddr=127.255.255.255", "org.junit.runner.JUnitCore", Scansione.class.getName()).redirectErrorStream(true).redirectOutput(new File("netscan.log")).start();
        assertEquals("see netscan.log", 0, p.waitFor());
    }

    public static class Scansione extends HostTest {

        @Test
        public void trova() throws Exception {
            InetAddress io = InetAddress.getLocalHost();
            // Each address of the interface is printed to the log and must be in 127.x. Otherwise
            // the scan would probe another subnet.
            for (InetAddress a : Collections.list(NetworkInterface.getByInetAddress(io).getInetAddresses())) {
                System.out.println("netscan: sottorete di " + a.getHostAddress());
                assertTrue(a.getHostAddress().startsWith("127."));
            }
            JDialogImpostazioni d = new JDialogImpostazioni(null, false);
            JDialogNetscan n = new JDialogNetscan(d, false, new JPanelImpostazioniAllegati(d));
            JList l = (JList) campo(n, "lstIndirizzi");
            attendi(() -> l.isEnabled());
            // Once the list is enabled, it must hold this machine's host name among the servers
            // found.
            assertTrue(((DefaultListModel) l.getModel()).contains(io.getHostName()));
        }
    }
}
