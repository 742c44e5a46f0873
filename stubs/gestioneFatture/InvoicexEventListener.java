/* Stand-in for the host's plug-in event listener (the host program is not part of this project). */
package gestioneFatture;

public interface InvoicexEventListener {

    void event(InvoicexEvent event);
}
