/*
 * A label and a warehouse combo laid out in one row inside a tnxDbPanel that fills this panel.
 * Nothing here loads the combo's list or binds the panel; both fields are public for the code that
 * does.
 */
package pelvidor.depositi;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import tnxbeans.tnxComboField;
import tnxbeans.tnxDbPanel;

/** The warehouse of a document, bound in pan_deposito, which the form links to its data panel. */
public class JPanelDeposito extends JPanel {

    public JPanelDeposito() {
        initComponents();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pan_deposito = new tnxDbPanel();
        labDeposito = new JLabel();
        deposito = new tnxComboField();

        labDeposito.setText("Deposito");

        // Names the field the combo maps to in the bound data.
        deposito.setDbNomeCampo("deposito");

        GroupLayout pan_depositoLayout = new GroupLayout(pan_deposito);
        pan_deposito.setLayout(pan_depositoLayout);
        pan_depositoLayout.setHorizontalGroup(
            pan_depositoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pan_depositoLayout.createSequentialGroup()
                .add(labDeposito)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(deposito, 0, 200, Short.MAX_VALUE))
        );
        // Baseline alignment keeps the label's text level with the combo's.
        pan_depositoLayout.setVerticalGroup(
            pan_depositoLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(labDeposito)
            .add(deposito, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        // BorderLayout CENTER lets pan_deposito take all of this panel's space.
        setLayout(new BorderLayout());
        add(pan_deposito, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public tnxComboField deposito;
    private JLabel labDeposito;
    public tnxDbPanel pan_deposito;
    // End of variables declaration//GEN-END:variables
}
