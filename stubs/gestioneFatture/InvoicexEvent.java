/* Stand-in for the host's plug-in event (the host program is not part of this project). The types the
 * plug-ins listen to: 3, 12, 44, 45 a sales invoice, purchase invoice, order or DDT form built; 55 to 58 a new
 * DDT, sales invoice, purchase invoice or order; 49 the purchase/sales export dialog built; 500 the main
 * window shown. This stand-in also fires: 60 customer form built, 61 customer loaded, 62 document loaded,
 * 63 document about to be saved, 64 document saved, 65 settings dialog built, 66 settings saved. */
package gestioneFatture;

import java.util.EventObject;

public class InvoicexEvent extends EventObject {

    public int type;
    /** 64: the user saved and closed the form. */
    public boolean chiudere;
    /** Set by a listener: 63 stops the save; 64 with chiudere leaves the closing to that listener. */
    public boolean annulla;

    public InvoicexEvent(Object source, int type) {
        super(source);
        this.type = type;
    }
}
