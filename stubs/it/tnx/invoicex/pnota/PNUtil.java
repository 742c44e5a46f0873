/* Stand-in for PNUtil, a class of another plug-in of the host (neither is part of this project): its Datev
 * Koinos export only says what it was asked. */
package it.tnx.invoicex.pnota;

import it.tnx.commons.DateUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.invoicex.gui.JDialogExportAcquistiVendite;

public class PNUtil {

    public void exportDatevKoinos(JDialogExportAcquistiVendite frm) {
        SwingUtils.showInfoMessage(frm, "Export Datev Koinos richiesto: " + frm.tipo.getSelectedItem()
                + " dal " + DateUtils.formatDate(frm.dal.getDate()) + " al " + DateUtils.formatDate(frm.al.getDate()));
    }
}
