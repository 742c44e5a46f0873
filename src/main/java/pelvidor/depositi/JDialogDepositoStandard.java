/*
 * Lets a workstation pick its default warehouse. The combo lists every row of depositi as "name
 * [id]" sorted by name with the id as key, and starts on the key saved in the ini. Conferma saves
 * the chosen key and closes; Annulla and the close button just dispose.
 */
package pelvidor.depositi;

import gestioneFatture.main;

import it.tnx.Db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import tnxbeans.tnxComboField;

/** The default warehouse of this workstation, kept in the ini (depositi / predefinito). */
public class JDialogDepositoStandard extends JDialog {

    public JDialogDepositoStandard(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // The id in the shown text keeps warehouses with the same name apart; "Centrale [3]" has
        // key 3.
        deposito.dbOpenList(Db.getConn(), "select CONCAT(nome, ' [', id, ']'), id from depositi order by nome");
        // The ini read defaults to null when the workstation has no default yet; otherwise the
        // saved key selects its entry.
        deposito.dbTrovaKey(main.fileIni.getValue("depositi", "predefinito", null));
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        deposito = new tnxComboField();
        butConferma = new JButton();
        butAnnulla = new JButton();

        // DISPOSE_ON_CLOSE makes the title-bar close act like Annulla, leaving the ini as it was.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Deposito predefinito");

        jLabel1.setText("Deposito da movimentare da questa postazione");

        butConferma.setText("Conferma");
        butConferma.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butConfermaActionPerformed(evt);
            }
        });

        butAnnulla.setText("Annulla");
        butAnnulla.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butAnnullaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(deposito, 0, 300, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(0, 0, Short.MAX_VALUE)
                        .add(butAnnulla)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(butConferma)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(deposito, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(butConferma)
                    .add(butAnnulla))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void butConfermaActionPerformed(ActionEvent evt) {
        // With nothing selected the ini is left untouched, so an earlier default is not cleared;
        // the dialog closes either way.
        if (deposito.getSelectedKey() != null) {
            main.fileIni.setValue("depositi", "predefinito", deposito.getSelectedKey());
        }
        dispose();
    }

    private void butAnnullaActionPerformed(ActionEvent evt) {
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    JButton butAnnulla;
    JButton butConferma;
    tnxComboField deposito;
    private JLabel jLabel1;
    // End of variables declaration//GEN-END:variables
}
