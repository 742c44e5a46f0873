package pelvidor.allegati;

import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;
import it.tnx.commons.combo.SortedComboBoxModel;
import it.tnx.commons.cu;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import jcifs.smb.SmbFile;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingworker.SwingWorker;

public class JDialogSelectNetDir extends JDialog {

    JDialogImpostazioni padre;
    JPanelImpostazioniAllegati panelImpoAllegati;

    String server;
    String username;
    String password;
    /**
     * Starting folder relative to the server, as given to the constructor; an empty value becomes
     * "/".
     */
    String curDir = "";
    String path = "";
    /**
     * Server root URL; at this path no parent entry is offered, and a failed listing does not try
     * to go up.
     */
    String rootDir = "";

    /**
     * parent must be a JDialogImpostazioni, since it is cast. The folder list is filled at once by
     * searchDirectory.
     */
    public JDialogSelectNetDir(Dialog parent, boolean modal, JPanelImpostazioniAllegati panel, String server, String username, String password, String curDir) {
        super(parent, modal);
        initComponents();

        padre = (JDialogImpostazioni) parent;
        panelImpoAllegati = panel;
        // searchDirectory and process cast this model to DefaultComboBoxModel, so it has to stay
        // compatible with that class.
        lstCartelle.setModel(new SortedComboBoxModel());

        this.server = server;
        this.password = password;
        this.username = username;
        this.curDir = curDir.equals("") ? "/" : curDir;

        this.path = "smb://" + this.server + this.curDir;
        this.rootDir = "smb://" + this.server + "/";

        labCurDir.setText(this.path);

        searchDirectory();

    }

    private void searchDirectory() {

        labStatus.setText("Elaborazione cartelle in corso..");
        lstCartelle.setEnabled(false);
        DefaultComboBoxModel listModel = (DefaultComboBoxModel) lstCartelle.getModel();
        listModel.removeAllElements();

        // The parent entry's label starts with "..", which is the test changeDirectory and
        // btnSaveActionPerformed use to recognise it.
        if (!path.equals(rootDir)) {
            listModel.addElement(".. (cartella superiore)");
        }

        final JDialogSelectNetDir dialog = this;

        SwingWorker work = new SwingWorker<Void, Object>() {

            protected void done() {
                labStatus.setText("Fai doppio click su una condivisione per vedere il suo contenuto");
                SwingUtils.mouse_def(main.getPadreWindow());

                lstCartelle.setEnabled(true);
            }

            protected Void doInBackground() throws Exception {

                try {
                    // Listing goes over the network with the stored credentials, so it runs on the
                    // worker thread and not the event thread.
                    ArrayList<SmbFile> listFiles = SmbUtil.listSubdir(path, username, password);
                    // The count is sent as an Integer before the names, and process uses it only
                    // for the status text.
                    publish(listFiles.size());
                    for (SmbFile smbf : listFiles) {
                        publish(smbf.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SwingUtils.showErrorMessage(padre, e.getMessage(), "Impossibile procedere", true);
                    // a folder that can't be listed goes back up, the server's root stops there
                    if (!path.equals(rootDir)) {
                        // changeDirectory changes Swing components and starts a new search, so it
                        // is queued on the event thread rather than called from the worker.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                changeDirectory("..");
                            }
                        });
                    }
                }

                return null;

            }

            protected void process(List chunks) {

                for (Object o : chunks) {
                    if (o instanceof Integer) {
                        labStatus.setText("Ricerca in corso: trovate " + cu.s(o) + " condivisioni");
                    } else if (o instanceof String) {

                        try {
                            String directory = cu.s(o);
                            String dirName = directory.replace(path, "");
                            if (dirName.endsWith("/")) {
                                dirName = dirName.substring(0, dirName.length() - 1);
                            }

                            DefaultComboBoxModel listModel = (DefaultComboBoxModel) lstCartelle.getModel();
                            listModel.addElement(dirName);
                        } catch (Exception e) {
                            SwingUtils.showExceptionMessage(padre, e);
                            // If an entry cannot be added, the dialog reports the error and goes
                            // up one level.
                            changeDirectory("..");
                        }

                    } else if (o instanceof Boolean) {
                        dialog.dispose();
                        dialog.setVisible(false);
                    }

                }
            }
        };

        work.execute();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        labStatus = new JLabel();
        jScrollPane1 = new JScrollPane();
        lstCartelle = new JList();
        jPanel9 = new JPanel();
        btnAnnulla = new JButton();
        btnSave = new JButton();
        jLabel1 = new JLabel();
        labCurDir = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Seleziona cartella");

        labStatus.setHorizontalAlignment(SwingConstants.CENTER);
        labStatus.setText("Ricerca condivisioni in corso..");

        lstCartelle.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lstCartelleMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(lstCartelle);

        btnAnnulla.setIcon(new ImageIcon(getClass().getResource("/res/icons/tango-icon-theme-080/16x16/actions/edit-undo.png")));
        btnAnnulla.setText("Annulla");
        btnAnnulla.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAnnullaActionPerformed(evt);
            }
        });
        jPanel9.add(btnAnnulla);

        btnSave.setIcon(new ImageIcon(getClass().getResource("/res/icons/tango-icon-theme-080/16x16/actions/document-save.png")));
        btnSave.setText("Conferma percorso");
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        jPanel9.add(btnSave);

        jLabel1.setText("Percorso corrente:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, labStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 423, Short.MAX_VALUE)
                    .add(jPanel9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(labCurDir, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(labStatus)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(labCurDir, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 207, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed

        try {
            String nuovopath = path;
            if (lstCartelle.getSelectedValue() != null) {
                if (!lstCartelle.getSelectedValue().toString().startsWith("..")) {
                    nuovopath += (nuovopath.endsWith("/") ? "" : "/") + lstCartelle.getSelectedValue() + "/";
                }
            }

            if (SmbUtil.isWritable(nuovopath, username, password)) {
                String messagge = "Vuoi usare la cartella " + nuovopath + " come destinazione per gli allegati?";
                boolean response = SwingUtils.showYesNoMessage(this, messagge, "Selezione cartella");
                if (response) {
                    panelImpoAllegati.texImpoSmbDir.setText("/" + nuovopath.replace(rootDir, ""));
                    this.dispose();
                    this.setVisible(false);
                }
            } else {
                SwingUtils.showErrorMessage(padre, "Impossibie usare la cartella:\n" + nuovopath + "\nLa cartella non è scrivibile.", "Errore impostazione cartella");
            }
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(padre, e);
        }

    }//GEN-LAST:event_btnSaveActionPerformed

    private void btnAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAnnullaActionPerformed
        this.dispose();
        this.setVisible(false);
    }//GEN-LAST:event_btnAnnullaActionPerformed

    private void lstCartelleMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lstCartelleMouseClicked
        // A single click only selects an entry; opening a folder or going up needs a double-click.
        if (evt.getClickCount() == 2) {
            String selected = cu.s(lstCartelle.getSelectedValue());
            changeDirectory(selected);
        }

    }//GEN-LAST:event_lstCartelleMouseClicked

    private void changeDirectory(String selected) {
        if (selected.startsWith("..")) {
            path = path.substring(0, path.substring(0, path.length() - 1).lastIndexOf("/") + 1);
        } else {
            path += (selected) + "/";
        }

        labCurDir.setText(path);
        searchDirectory();

    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAnnulla;
    private JButton btnSave;
    private JLabel jLabel1;
    private JPanel jPanel9;
    private JScrollPane jScrollPane1;
    private JLabel labCurDir;
    private JLabel labStatus;
    private JList lstCartelle;
    // End of variables declaration//GEN-END:variables
}
