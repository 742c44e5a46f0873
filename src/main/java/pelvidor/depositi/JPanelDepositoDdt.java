/*
 * Builds a panel holding two labelled combo fields, one for the departure warehouse and one for
 * the arrival warehouse, each tied to a column name through setDbNomeCampo. The combos sit inside
 * an inner tnxDbPanel, and that inner panel fills this panel.
 */
package pelvidor.depositi;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import tnxbeans.tnxComboField;
import tnxbeans.tnxDbPanel;

/** The departure and arrival warehouses of a DDT, bound in pan_deposito (linked by the form). */
public class JPanelDepositoDdt extends JPanel {

    /**
     * All components are created in initComponents, so every public field is non-null once the
     * constructor returns.
     */
    public JPanelDepositoDdt() {
        initComponents();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The combos are added to pan_deposito rather than straight to this panel, so anything
        // bound through that inner panel reaches both fields.
        pan_deposito = new tnxDbPanel();
        labDepositoPartenza = new JLabel();
        deposito = new tnxComboField();
        labDepositoDestinazione = new JLabel();
        deposito_arrivo = new tnxComboField();

        labDepositoPartenza.setText("Deposito di partenza");

        // The string is the column this combo maps to; changing it changes which value the field
        // reads and writes.
        deposito.setDbNomeCampo("deposito");

        labDepositoDestinazione.setText("Deposito di arrivo");

        deposito_arrivo.setDbNomeCampo("deposito_arrivo");

        // The labels share one column and the combos share a second one. The combos may shrink to
        // 0, prefer a width of 200 and stretch up to Short.MAX_VALUE.
        GroupLayout pan_depositoLayout = new GroupLayout(pan_deposito);
        pan_deposito.setLayout(pan_depositoLayout);
        pan_depositoLayout.setHorizontalGroup(
            pan_depositoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pan_depositoLayout.createSequentialGroup()
                .add(pan_depositoLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(labDepositoPartenza)
                    .add(labDepositoDestinazione))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pan_depositoLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(deposito, 0, 200, Short.MAX_VALUE)
                    .add(deposito_arrivo, 0, 200, Short.MAX_VALUE)))
        );
        // Each label and its combo are baseline-aligned in one row, and the combos are held at
        // their preferred height.
        pan_depositoLayout.setVerticalGroup(
            pan_depositoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pan_depositoLayout.createSequentialGroup()
                .add(pan_depositoLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labDepositoPartenza)
                    .add(deposito, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pan_depositoLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(labDepositoDestinazione)
                    .add(deposito_arrivo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        // Putting the inner panel in CENTER of a BorderLayout makes it take all the space this
        // panel gets.
        setLayout(new BorderLayout());
        add(pan_deposito, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public tnxComboField deposito;
    /**
     * The fields are public so code outside the class can reach the combos and pan_deposito.
     */
    public tnxComboField deposito_arrivo;
    public JLabel labDepositoDestinazione;
    public JLabel labDepositoPartenza;
    public tnxDbPanel pan_deposito;
    // End of variables declaration//GEN-END:variables
}
