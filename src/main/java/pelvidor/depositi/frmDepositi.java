/*
 * Internal window for the rows of the depositi table. It lists id and name in a read-only table
 * and copies the selected name into a text field. Insert, rename and delete statements are built
 * from that field and the selected id. Every write goes through esegui, which reloads the table
 * afterwards, so the list shows the database state after each button press whether the statement
 * worked or not. The constructor builds the components before calling carica, so the model is
 * already attached to the table when the rows arrive.
 */
package pelvidor.depositi;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/** The warehouses (table depositi): list, add, rename and delete. */
public class frmDepositi extends JInternalFrame {

    /**
     * Column 0 holds the id read by selezionato, and column 1 holds the name copied by the
     * selection listener. Cells are never editable, so changes happen only through the text field
     * and the buttons.
     */
    DefaultTableModel model = new DefaultTableModel(new String[]{"Id", "Nome"}, 0) {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public frmDepositi() {
        initComponents();
        carica();
    }

    /**
     * Clears the rows first and then refills them ordered by nome. If the query fails, the error
     * is shown and the table may be left empty or only partly filled.
     */
    void carica() {
        model.setRowCount(0);
        try {
            // Each map is keyed by the selected column names, which is why "id" and "nome" are
            // read back by those exact keys.
            for (Map m : DbUtils.getListMap(Db.getConn(), "select id, nome from depositi order by nome")) {
                model.addRow(new Object[]{m.get("id"), m.get("nome")});
            }
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(this, e);
        }
    }

    /**
     * Binds each value to the "?" placeholders in order, starting at index 1. For example, the
     * update with ("Nuovo", 5) sets 1 to the name and 2 to the id. Errors are shown and not
     * rethrown, so callers cannot tell whether the statement succeeded.
     */
    void esegui(String sql, Object... valori) {
        try {
            PreparedStatement ps = Db.getConn().prepareStatement(sql);
            try {
                for (int i = 0; i < valori.length; i++) {
                    ps.setObject(i + 1, valori[i]);
                }
                ps.executeUpdate();
            } finally {
                // Closing in finally releases the statement even when executeUpdate throws.
                ps.close();
            }
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(this, e);
        }
        // The reload runs after both success and failure, keeping the table in step with the
        // database.
        carica();
    }

    /**
     * Returns the id in column 0 of the selected row, or shows a message and returns null, so
     * every caller must check for null. The view row is used directly as the model row, which
     * holds while the table has no sorter or filter.
     */
    Object selezionato() {
        int row = tabDepositi.getSelectedRow();
        if (row < 0) {
            SwingUtils.showErrorMessage(this, "Selezionare un deposito");
            return null;
        }
        return model.getValueAt(row, 0);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        tabDepositi = new JTable();
        jLabel1 = new JLabel();
        texNome = new JTextField();
        butAggiungi = new JButton();
        butRinomina = new JButton();
        butElimina = new JButton();

        setClosable(true);
        setResizable(true);
        setTitle("Depositi");

        tabDepositi.setModel(model);
        // Single selection guarantees that selezionato and the listener see exactly one row.
        tabDepositi.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabDepositi.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                tabDepositiValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(tabDepositi);

        jLabel1.setText("Nome");

        butAggiungi.setText("Aggiungi");
        butAggiungi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butAggiungiActionPerformed(evt);
            }
        });

        butRinomina.setText("Rinomina");
        butRinomina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butRinominaActionPerformed(evt);
            }
        });

        butElimina.setText("Elimina");
        butElimina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butEliminaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(texNome))
                    .add(layout.createSequentialGroup()
                        .add(butAggiungi)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(butRinomina)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(butElimina)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(texNome, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(butAggiungi)
                    .add(butRinomina)
                    .add(butElimina))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The listener also fires when the selection is cleared, for example by setRowCount(0) in
     * carica, and then the row is -1. The check leaves the text field unchanged in that case. A
     * null name would appear as the text "null".
     */
    private void tabDepositiValueChanged(ListSelectionEvent evt) {
        if (tabDepositi.getSelectedRow() >= 0) {
            texNome.setText(String.valueOf(model.getValueAt(tabDepositi.getSelectedRow(), 1)));
        }
    }

    private void butAggiungiActionPerformed(ActionEvent evt) {
        // The text is inserted as typed; no id is passed here.
        esegui("insert into depositi (nome) values (?)", texNome.getText());
    }

    private void butRinominaActionPerformed(ActionEvent evt) {
        Object id = selezionato();
        if (id != null) {
            // The new name comes from texNome and replaces the name of the selected id only.
            esegui("update depositi set nome = ? where id = ?", texNome.getText(), id);
        }
    }

    private void butEliminaActionPerformed(ActionEvent evt) {
        Object id = selezionato();
        // Because of short-circuit evaluation, the confirmation is asked only when a row is
        // selected.
        if (id != null && SwingUtils.showYesNoMessage(this, "Eliminare il deposito selezionato ?")) {
            esegui("delete from depositi where id = ?", id);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    JButton butAggiungi;
    JButton butElimina;
    JButton butRinomina;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    JTable tabDepositi;
    JTextField texNome;
    // End of variables declaration//GEN-END:variables
}
