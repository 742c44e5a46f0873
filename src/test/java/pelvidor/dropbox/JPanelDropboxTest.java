package pelvidor.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dropbox.core.DbxEntry;

import gestioneFatture.MenuPanel;
import gestioneFatture.main;

import pelvidor.HostTest;
import pelvidor.Main;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.invoicex.plugins.AttivazionePlugins;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JPanelDropboxTest extends HostTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Used both to prepare the auth file and to act on stored files directly, outside the panel.
     */
    DropboxUtil dropbox = new DropboxUtil();

    @Before
    public void collega() throws Exception {
        System.setProperty("dropbox.standin.dir", tmp.newFolder("dropbox").getPath());
        dropbox.getAuthFile().getParentFile().mkdirs();
        // The parent folder is created first because Files.writeString does not create missing
        // folders.
        Files.writeString(dropbox.getAuthFile().toPath(), dropbox.cifra("account-di-prova"));
    }

    @After
    public void scollega() {
        dropbox.getAuthFile().delete();
    }

    static void attendi(JPanelDropbox panel) throws Exception {
        // Polls every 50 ms with no time limit.
        while (!panel.butBackup.isEnabled()) {
            Thread.sleep(50);
        }
    }

    static Object deposito1() throws Exception {
        return DbUtils.getObject(Db.getConn(), "select nome from depositi where id = 1");
    }

    @Test
    public void backupThenRestoreBringsTheRowBack() throws Exception {
        JPanelDropbox panel = new JPanelDropbox();
        panel.init();
        panel.butBackupActionPerformed(null);
        attendi(panel);
        assertEquals(1, panel.lisBackup.getModel().getSize());

        // Changes the row after the backup so that the restore has something to undo.
        Db.getConn().createStatement().executeUpdate("update depositi set nome = 'Cambiato' where id = 1");
        panel.lisBackup.setSelectedIndex(0);
        panel.butRipristinaActionPerformed(null);
        attendi(panel);
        assertEquals("Magazzino centrale", deposito1());
        // Only messages 0 and 2 are checked; the entries at indexes 1 and 3 are not asserted.
        assertEquals(Arrays.asList("Backup completato", "Ripristino completato"), Arrays.asList(messaggi.get(0), messaggi.get(2)));

        // Deletes the stored file behind the still-listed entry under /Backup/. The next restore
        // must then report it missing and leave Cambiato in the row.
        dropbox.deleteFile("/Backup/" + panel.lisBackup.getModel().getElementAt(0));
        Db.getConn().createStatement().executeUpdate("update depositi set nome = 'Cambiato' where id = 1");
        panel.lisBackup.setSelectedIndex(0);
        panel.butRipristinaActionPerformed(null);
        attendi(panel);
        assertTrue(messaggi.get(4).contains("Backup non trovato su Dropbox"));
        assertEquals("Cambiato", deposito1());
    }

    @Test
    public void uploadedFileDownloadsWholeAndIsDeleted() throws Exception {
        // Random seeded with 5 gives the same 25000 bytes on every run, so a failure can be
        // reproduced.
        byte[] dati = new byte[25000];
        new Random(5).nextBytes(dati);
        File f = tmp.newFile("allegato.bin");
        Files.write(f.toPath(), dati);
        DbxEntry.File entry = dropbox.uploadFileWithProgress(f, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dropbox.downloadFile(entry.path, out);
        assertArrayEquals(dati, out.toByteArray());
        dropbox.deleteFile(entry.path);
        // getMetadata gives null for a missing path, so this proves the delete took effect.
        assertNull(dropbox.getClient().getMetadata(entry.path));
    }

    /**
     * Finds the backup dialog among the showing dialogs by its exact title, or gives null if none
     * is shown.
     */
    static JDialog finestra() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && "Backup e Ripristino con Dropbox".equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /** As the user does in Base: No leaves it off and asks again, Yes opens the dialog, 31 days later it is refused. */
    @Test
    public void menuOffersTheTrialAndRefusesAfterThirtyDays() throws Exception {
        MenuPanel menu = new MenuPanel();
        Main.init(menu);
        // With risposta false, each click only asks again: two clicks must give exactly two
        // messages, the second being the 30-day question, and no dialog.
        risposta = false;
        menu.menBackupDropbox.doClick();
        menu.menBackupDropbox.doClick();
        assertEquals(2, messaggi.size());
        assertTrue(messaggi.get(1).endsWith("Vuoi attivarla in prova per 30gg ?"));
        assertNull(finestra());

        risposta = true;
        // Clicked later on the event thread so that this thread stays free to poll finestra while
        // the click runs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                menu.menBackupDropbox.doClick();
            }
        });
        while (finestra() == null) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                finestra().dispose();
            }
        });
        // Goes back 31 days, one more than the 30-day trial.
        Calendar inizio = Calendar.getInstance();
        inizio.add(Calendar.DAY_OF_YEAR, -31);
        MainDropbox md = new MainDropbox();
        // Stores that start as epoch milliseconds in text form, under the plugin's name, through
        // AttivazionePlugins built with the plugin's secret.
        new AttivazionePlugins(md.secret).setSysPrefC(md.name, String.valueOf(inizio.getTimeInMillis()));
        // clicked on the event thread, where the closed dialog may still be disarming the menu
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                menu.menBackupDropbox.doClick();
            }
        });
        assertEquals("Sono passati i 30 giorni di prova", messaggi.get(messaggi.size() - 1));
        assertNull(finestra());
    }

    @Test
    public void failedLinkStepDisablesConfirm() {
        // Without the auth file that collega wrote, init must report an error and keep the link
        // controls disabled.
        dropbox.getAuthFile().delete();
        JPanelDropbox panel = new JPanelDropbox();
        panel.init();
        assertTrue(messaggi.get(0).startsWith("Errore: "));
        assertFalse(panel.butConferma.isEnabled());
        assertFalse(panel.texCodice.isEnabled());
    }

    @Test
    public void librariesAreDownloadedAndAddedToTheClassPath() throws Exception {
        // Copies the download base URL from the server section of the ini before the check runs.
        Main.mybaseurlserver = main.fileIni.getValue("server", "mybaseurlserver", null);
        File jar = new File(main.wd + "lib_plugins", "dropbox-core-sdk-1.7.5.jar");
        // Deleting the jar forces checkLibsDropbox to fetch it again into lib_plugins.
        jar.delete();
        assertTrue(MainDropbox.checkLibsDropbox());
        assertTrue(jar.length() > 0);
        // The jar's URL must now be among those of the system class loader, which is cast to
        // URLClassLoader here.
        assertTrue(Arrays.asList(((URLClassLoader) ClassLoader.getSystemClassLoader()).getURLs()).contains(jar.toURI().toURL()));
        assertTrue(DropboxInit.init());
    }
}
