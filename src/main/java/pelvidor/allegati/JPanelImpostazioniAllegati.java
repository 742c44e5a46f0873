/*
 * Settings tab for where attachments are stored: a combo with the three AllegatiUtil methods and
 * fields for the share's server, user, password and folder. The constructor fills them from the
 * dati_azienda row through SmbUtil, decrypting the password, and keeps the stored method in
 * metodo; a failure is shown over the dialog and leaves the fields filled so far. salva compares
 * the chosen method with metodo, asks about deleting the old copies only when they differ, and
 * hands this panel with the answer to AllegatiUtil.salvaImpostazioni. The two buttons open
 * JDialogNetscan and JDialogSelectNetDir, each given this panel so they can work with its public
 * fields.
 */
package pelvidor.allegati;

import gestioneFatture.JDialogImpostazioni;

import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Tab "Allegati" of the settings dialog: storage method and the Windows share. Saving with another
 * method asks whether the old copies go once moved; the move runs at the next start of this
 * computer.
 */
public class JPanelImpostazioniAllegati extends JPanel {

    JDialogImpostazioni dialog;
    /**
     * The method stored when the tab opened; stays "" if loading fails, and then salva treats any
     * choice as a change and asks the question.
     */
    String metodo = "";

    public JPanelImpostazioniAllegati(JDialogImpostazioni dialog) {
        this.dialog = dialog;
        initComponents();
        // The items are the same constants that SmbUtil.getDefaultValue returns, so the stored
        // value can be selected by equality. A non-editable combo ignores setSelectedItem for a
        // value not in the list, leaving the first item (the database) shown; metodo then differs
        // from the selection and saving asks the question.
        comTipoSalvataggioAllegati.setModel(new DefaultComboBoxModel(new String[]{AllegatiUtil.GEST_ALLEGATI_DATABASE, AllegatiUtil.GEST_ALLEGATI_DROPBOX, AllegatiUtil.GEST_ALLEGATI_SMB}));
        try {
            Map m = SmbUtil.impostazioni();
            // When nothing is stored this is the database method, so a fresh installation shows
            // the database and saving it unchanged asks nothing.
            metodo = SmbUtil.getDefaultValue("tipo_salvataggio_allegati");
            comTipoSalvataggioAllegati.setSelectedItem(metodo);
            texImpoSmbServer.setText(cu.s(m.get("allegati_smb_server")));
            texImpoSmbUsername.setText(cu.s(m.get("allegati_smb_username")));
            // SmbUtil.password deciphers the stored value; with none stored the field is left
            // empty.
            texImpoSmbPassword.setText(SmbUtil.password(m));
            texImpoSmbDir.setText(cu.s(m.get("allegati_smb_cartella")));
        } catch (Exception e) {
            // Loading stops at the first failure, so later fields stay blank.
            SwingUtils.showExceptionMessage(dialog, e);
        }
    }

    public void salva() {
        // null means "not asked": the method is unchanged, and salvaImpostazioni gets null rather
        // than false.
        Boolean cancellare = null;
        // String.equals against the selected Object compares text; stored database and chosen
        // Windows share gives a change, so the question is asked.
        if (!metodo.equals(comTipoSalvataggioAllegati.getSelectedItem())) {
            // The question names the old method from metodo; the answer is kept as a Boolean.
            cancellare = SwingUtils.showYesNoMessage(dialog, "Gli allegati saranno spostati sul nuovo sistema al prossimo avvio di questo computer.\n"
                    + "Vuoi cancellare le copie salvate con il sistema precedente (" + metodo + ") a spostamento finito ?");
        }
        // Runs in every case, changed method or not, so the share fields are saved even when only
        // they were edited.
        AllegatiUtil.salvaImpostazioni(dialog, this, cancellare);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        labTipo = new JLabel();
        comTipoSalvataggioAllegati = new JComboBox();
        labServer = new JLabel();
        texImpoSmbServer = new JTextField();
        butCercaServer = new JButton();
        labUtente = new JLabel();
        texImpoSmbUsername = new JTextField();
        labPassword = new JLabel();
        texImpoSmbPassword = new JPasswordField();
        labCartella = new JLabel();
        texImpoSmbDir = new JTextField();
        butSfoglia = new JButton();

        labTipo.setText("Salvataggio allegati");
        labServer.setText("Server");
        labUtente.setText("Utente");
        labPassword.setText("Password");
        labCartella.setText("Cartella");

        butCercaServer.setText("Cerca server...");
        butCercaServer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butCercaServerActionPerformed(evt);
            }
        });

        butSfoglia.setText("Sfoglia...");
        butSfoglia.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butSfogliaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(labTipo)
                    .add(labServer)
                    .add(labUtente)
                    .add(labPassword)
                    .add(labCartella))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(comTipoSalvataggioAllegati, 0, 300, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(texImpoSmbServer, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(butCercaServer))
                    .add(texImpoSmbUsername, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .add(texImpoSmbPassword, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(texImpoSmbDir, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(butSfoglia)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labTipo)
                    .add(comTipoSalvataggioAllegati, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labServer)
                    .add(texImpoSmbServer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(butCercaServer))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labUtente)
                    .add(texImpoSmbUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labPassword)
                    .add(texImpoSmbPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labCartella)
                    .add(texImpoSmbDir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(butSfoglia))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void butCercaServerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_butCercaServerActionPerformed
        // Modal, so this handler waits until the scan dialog is closed; the dialog gets this panel
        // to work with its fields.
        JDialogNetscan d = new JDialogNetscan(dialog, true, this);
        d.setLocationRelativeTo(dialog);
        d.setVisible(true);
    }//GEN-LAST:event_butCercaServerActionPerformed

    private void butSfogliaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_butSfogliaActionPerformed
        // Uses what is typed now, not the saved settings, so an unsaved server, user, password or
        // folder can be browsed; the password goes from char[] to String.
        JDialogSelectNetDir d = new JDialogSelectNetDir(dialog, true, this, texImpoSmbServer.getText(), texImpoSmbUsername.getText(),
                new String(texImpoSmbPassword.getPassword()), texImpoSmbDir.getText());
        d.setLocationRelativeTo(dialog);
        d.setVisible(true);
    }//GEN-LAST:event_butSfogliaActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton butCercaServer;
    private JButton butSfoglia;
    /**
     * Public so code given this panel (AllegatiUtil.salvaImpostazioni and the two network dialogs)
     * can read and set them.
     */
    public JComboBox comTipoSalvataggioAllegati;
    private JLabel labCartella;
    private JLabel labPassword;
    private JLabel labServer;
    private JLabel labTipo;
    private JLabel labUtente;
    public JTextField texImpoSmbDir;
    public JPasswordField texImpoSmbPassword;
    public JTextField texImpoSmbServer;
    public JTextField texImpoSmbUsername;
    // End of variables declaration//GEN-END:variables
}
