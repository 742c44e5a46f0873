/* Stand-in for the host's order form (the host program is not part of this project). */
package gestioneFatture;

public class frmTestOrdine extends frmDocumento {

    public frmTestOrdine(frmElenco from) {
        super("Ordine", "test_ordi", from);
        creato(pan_segnaposto_deposito, 44, 58);
    }
}
