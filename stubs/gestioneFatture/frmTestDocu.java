/* Stand-in for the host's DDT form, for sales or purchase (the host program is not part of this project). */
package gestioneFatture;

import javax.swing.JPanel;

import tnxbeans.tnxComboField;

public class frmTestDocu extends frmDocumento {

    public JPanel pan_segnaposto_depositi = new JPanel();
    public tnxComboField deposito_arrivo;
    public boolean acquisto;

    public frmTestDocu(frmElenco from, boolean acquisto) {
        super(acquisto ? "DDT di acquisto" : "DDT di vendita", acquisto ? "test_ddt_acquisto" : "test_ddt", from);
        this.acquisto = acquisto;
        creato(pan_segnaposto_depositi, 45, 55);
    }
}
