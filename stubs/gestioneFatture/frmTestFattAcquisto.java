/* Stand-in for the host's purchase invoice form (the host program is not part of this project). */
package gestioneFatture;

public class frmTestFattAcquisto extends frmDocumento {

    public frmTestFattAcquisto(frmElenco from) {
        super("Fattura di acquisto", "test_fatt_acquisto", from);
        creato(pan_segnaposto_deposito, 12, 57);
    }
}
