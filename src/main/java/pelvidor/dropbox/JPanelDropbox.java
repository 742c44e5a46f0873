/*
 * Swing panel that keeps database backups on Dropbox. It switches between two sub-panels: a link
 * step that shows an authorization address and takes back a code, and a backup view that lists the
 * files in /Backup and runs backups and restores. The constructor only builds both sub-panels;
 * init must be called to choose one and show it. Backup and restore run in a SwingWorker that
 * passes the database through a temporary .sql file and reports each stage on a label. When the
 * worker finishes it reloads the list and re-enables the buttons. A single DropboxUtil instance
 * serves every step.
 */
package pelvidor.dropbox;

import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxWriteMode;

import gestioneFatture.DbBackup;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingworker.SwingWorker;

public class JPanelDropbox extends JPanel {

    /**
     * This one helper supplies the auth file, the client and the link and confirm calls for the
     * whole life of the panel.
     */
    DropboxUtil dropbox = new DropboxUtil();

    public JPanelDropbox() {
        initComponents();
    }

    /** Without the auth file, the link step; with it, backup, list and restore. */
    public void init() {
        // removeAll runs before the add so only one sub-panel is ever shown. That lets init be
        // called again, as after Conferma, to swap panels. With BorderLayout and no constraint,
        // the sub-panel goes to CENTER.
        removeAll();
        if (!dropbox.getAuthFile().exists()) {
            add(panCollega);
            try {
                // If getting the address fails, the code field and the confirm button are
                // disabled, so no confirmation can be sent without an address.
                texUrl.setText(dropbox.attiva());
            } catch (Exception e) {
                texCodice.setEnabled(false);
                butConferma.setEnabled(false);
                SwingUtils.showExceptionMessage(main.getPadreFrame(), e);
            }
        } else {
            add(panBackup);
            caricaElenco();
        }
        // The children of a panel that may already be visible have changed, so the layout must be
        // redone and the panel redrawn.
        revalidate();
        repaint();
    }

    /**
     * Builds a fresh model and sets it even after an error, so the list shows what was gathered,
     * possibly nothing. Each file is inserted at index 0, which reverses the listing order, and
     * folders are skipped.
     */
    void caricaElenco() {
        DefaultListModel model = new DefaultListModel();
        try {
            DbxEntry.WithChildren cartella = dropbox.getClient().getMetadataWithChildren("/Backup");
            if (cartella != null) {
                for (DbxEntry e : cartella.children) {
                    if (e.isFile()) {
                        model.add(0, e.name);
                    }
                }
            }
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(main.getPadreFrame(), e);
        }
        lisBackup.setModel(model);
    }

    /**
     * When backup is true, the database is dumped and uploaded to percorso. When it is false,
     * percorso is downloaded and restored. Both buttons stay disabled and the bar stays
     * indeterminate until done runs, so two runs cannot overlap from this panel.
     */
    void avvia(final boolean backup, final String percorso) {
        butBackup.setEnabled(false);
        butRipristina.setEnabled(false);
        progress.setIndeterminate(true);
        new SwingWorker<String, Object>() {

            protected String doInBackground() throws Exception {
                // One temporary file serves both directions, and the finally block deletes it
                // whether the run succeeded or not.
                File f = File.createTempFile("backup", ".sql");
                try {
                    if (backup) {
                        publish("Copia del database in corso...");
                        DbBackup.dump(f);
                        publish("Invio a Dropbox in corso...");
                        FileInputStream in = new FileInputStream(f);
                        try {
                            // The upload is told the file length up front, so the dump must be
                            // complete before this call. DbxWriteMode.add() does not overwrite an
                            // existing file of the same name.
                            dropbox.getClient().uploadFile(percorso, DbxWriteMode.add(), f.length(), in);
                        } finally {
                            in.close();
                        }
                        return "Backup completato";
                    }
                    publish("Scaricamento da Dropbox in corso...");
                    OutputStream out = new FileOutputStream(f);
                    try {
                        // A null from downloadFile is turned into an exception, so done reports an
                        // error instead of restoring from an empty file.
                        if (dropbox.downloadFile(percorso, out) == null) {
                            throw new Exception("Backup non trovato su Dropbox: " + percorso);
                        }
                    } finally {
                        out.close();
                    }
                    // The restore starts only after the output stream is closed, so it reads the
                    // fully written file.
                    publish("Ripristino del database in corso...");
                    DbBackup.restore(f);
                    return "Ripristino completato";
                } finally {
                    f.delete();
                }
            }

            // Messages may arrive in batches; only the latest is shown, because each one replaces
            // the previous text.
            protected void process(List chunks) {
                labStato.setText((String) chunks.get(chunks.size() - 1));
            }

            // Runs on the event thread. get() rethrows any failure from doInBackground, which
            // lands in the catch. The list is reloaded and the buttons are re-enabled on both
            // paths.
            protected void done() {
                progress.setIndeterminate(false);
                caricaElenco();
                try {
                    labStato.setText(get());
                    SwingUtils.showInfoMessage(main.getPadreFrame(), labStato.getText());
                } catch (Exception e) {
                    labStato.setText("Errore");
                    SwingUtils.showExceptionMessage(main.getPadreFrame(), e);
                }
                butBackup.setEnabled(true);
                butRipristina.setEnabled(true);
            }
        }.execute();
    }

    private void initComponents() {

        panCollega = new JPanel();
        labIstruzioni = new JLabel();
        texUrl = new JTextField();
        labCodice = new JLabel();
        texCodice = new JTextField();
        butConferma = new JButton();
        panBackup = new JPanel();
        butBackup = new JButton();
        progress = new JProgressBar();
        labStato = new JLabel();
        labElenco = new JLabel();
        jScrollPane1 = new JScrollPane();
        lisBackup = new JList();
        butRipristina = new JButton();

        // Preferred size of 560 by 360 for the whole panel, whichever sub-panel is shown.
        setPreferredSize(new Dimension(560, 360));
        setLayout(new BorderLayout());

        labIstruzioni.setText("<html>1. Apri questo indirizzo nel browser e consenti l'accesso<br>2. Inserisci il codice ricevuto e premi Conferma</html>");

        // Read-only, so the address can be copied but not altered.
        texUrl.setEditable(false);

        labCodice.setText("Codice");

        butConferma.setText("Conferma");
        butConferma.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butConfermaActionPerformed(evt);
            }
        });

        GroupLayout panCollegaLayout = new GroupLayout(panCollega);
        panCollega.setLayout(panCollegaLayout);
        panCollegaLayout.setHorizontalGroup(
            panCollegaLayout.createParallelGroup(GroupLayout.LEADING)
            .add(panCollegaLayout.createSequentialGroup()
                .addContainerGap()
                .add(panCollegaLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(labIstruzioni)
                    .add(texUrl)
                    .add(panCollegaLayout.createSequentialGroup()
                        .add(labCodice)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(texCodice)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(butConferma)))
                .addContainerGap())
        );
        panCollegaLayout.setVerticalGroup(
            panCollegaLayout.createParallelGroup(GroupLayout.LEADING)
            .add(panCollegaLayout.createSequentialGroup()
                .addContainerGap()
                .add(labIstruzioni)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(texUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(panCollegaLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labCodice)
                    .add(texCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(butConferma))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        butBackup.setText("Esegui backup su Dropbox");
        butBackup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butBackupActionPerformed(evt);
            }
        });

        labElenco.setText("Backup presenti su Dropbox");

        jScrollPane1.setViewportView(lisBackup);

        butRipristina.setText("Ripristina backup selezionato");
        butRipristina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butRipristinaActionPerformed(evt);
            }
        });

        GroupLayout panBackupLayout = new GroupLayout(panBackup);
        panBackup.setLayout(panBackupLayout);
        panBackupLayout.setHorizontalGroup(
            panBackupLayout.createParallelGroup(GroupLayout.LEADING)
            .add(panBackupLayout.createSequentialGroup()
                .addContainerGap()
                .add(panBackupLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(panBackupLayout.createSequentialGroup()
                        .add(butBackup)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(progress, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(labStato)
                    .add(labElenco)
                    .add(jScrollPane1)
                    .add(GroupLayout.TRAILING, butRipristina))
                .addContainerGap())
        );
        // The backup list prefers a height of 180 and takes any extra height, while the other rows
        // keep their natural size.
        panBackupLayout.setVerticalGroup(
            panBackupLayout.createParallelGroup(GroupLayout.LEADING)
            .add(panBackupLayout.createSequentialGroup()
                .addContainerGap()
                .add(panBackupLayout.createParallelGroup(GroupLayout.CENTER)
                    .add(butBackup)
                    .add(progress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(labStato)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(labElenco)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(butRipristina)
                .addContainerGap())
        );
    }

    /**
     * If conferma throws, the panel stays as it is. Otherwise init checks the auth file again and
     * switches to the backup view only if the file now exists.
     */
    void butConfermaActionPerformed(ActionEvent evt) {
        try {
            dropbox.conferma(texCodice.getText());
            init();
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(main.getPadreFrame(), e);
        }
    }

    void butBackupActionPerformed(ActionEvent evt) {
        // The name follows the pattern yyyy-MM-dd_HH-mm-ss, so names sort by time. It also goes
        // under /Backup, the folder caricaElenco reads.
        avvia(true, "/Backup/backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".sql");
    }

    void butRipristinaActionPerformed(ActionEvent evt) {
        // The restore path is built from the listed name under /Backup, and the restore starts
        // only after confirmation, because it replaces the current data.
        Object nome = lisBackup.getSelectedValue();
        if (nome == null) {
            SwingUtils.showInfoMessage(main.getPadreFrame(), "Seleziona il backup da ripristinare");
        } else if (SwingUtils.showYesNoMessage(main.getPadreFrame(), "Ripristinare il backup " + nome
                + " ?\nTutti i dati attuali del database verranno sostituiti.", "Ripristino da Dropbox")) {
            avvia(false, "/Backup/" + nome);
        }
    }

    JPanel panCollega;
    JLabel labIstruzioni;
    JTextField texUrl;
    JLabel labCodice;
    JTextField texCodice;
    JButton butConferma;
    JPanel panBackup;
    JButton butBackup;
    JProgressBar progress;
    JLabel labStato;
    JLabel labElenco;
    JScrollPane jScrollPane1;
    JList lisBackup;
    JButton butRipristina;
}
