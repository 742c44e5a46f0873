/* Stand-in for the host's plug-in event bus (the host program is not part of this project). */
package gestioneFatture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvoicexEvents {

    private final List<InvoicexEventListener> listeners = new CopyOnWriteArrayList<InvoicexEventListener>();

    public void addInvoicexEventListener(InvoicexEventListener l) {
        listeners.add(l);
    }

    /** Hands the event to every listener; a listener that throws is reported and the others still run. */
    public InvoicexEvent fireInvoicexEvent(InvoicexEvent e) {
        for (InvoicexEventListener l : listeners) {
            try {
                l.event(e);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return e;
    }

    public InvoicexEvent fireInvoicexEvent(Object source, int type) {
        return fireInvoicexEvent(new InvoicexEvent(source, type));
    }
}
