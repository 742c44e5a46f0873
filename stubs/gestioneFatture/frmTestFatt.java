/* Stand-in for the host's sales invoice form (the host program is not part of this project). */
package gestioneFatture;

public class frmTestFatt extends frmDocumento {

    public frmTestFatt(frmElenco from) {
        super("Fattura di vendita", "test_fatt", from);
        creato(pan_segnaposto_deposito, 3, 56);
    }
}
