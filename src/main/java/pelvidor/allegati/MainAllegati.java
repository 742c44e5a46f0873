package pelvidor.allegati;

import gestioneFatture.InvoicexEvent;
import gestioneFatture.InvoicexEventListener;
import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.frmDocumento;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;

/**
 * Joins the attachments to the host: an "Allegati" tab in the sales invoice, purchase invoice,
 * order and DDT forms, loaded and saved with the document, and the storage settings tab of the
 * settings dialog.
 */
public class MainAllegati {

    public static void init() throws Throwable {
        main.events.addInvoicexEventListener(new InvoicexEventListener() {

            @Override
            public void event(InvoicexEvent e) {
                try {
                    // These four event types add the tab. The other branches look the panel up
                    // again through AllegatiUtil.mapFormPanels.
                    if (e.type == 3 || e.type == 12 || e.type == 44 || e.type == 45) {
                        frmDocumento frm = (frmDocumento) e.getSource();
                        frm.tabDocumento.addTab("Allegati", new JPanelAllegati(frm, frm.tabDocumento));
                    } else if (e.type >= 55 && e.type <= 58) {
                        // Only clears the rows; nothing is loaded.
                        pannello(e).svuota();
                    } else if (e.type == 62) {
                        frmDocumento frm = (frmDocumento) e.getSource();
                        JPanelAllegati pan = pannello(e);
                        // Cleared before loading, so no row of the previous document survives past
                        // the new attachments.
                        pan.svuota();
                        AllegatiUtil.caricaAllegati(frm, pan.tabAllegati, frm.tabella, frm.getId(), frm.tabDocumento, pan);
                    } else if (e.type == 64) {
                        frmDocumento frm = (frmDocumento) e.getSource();
                        // When new content is being uploaded, the upload closes the form itself
                        // once it is done.
                        if (AllegatiUtil.salvaAllegati(frm, pannello(e).tabAllegati, frm.tabella, frm.getId(), e.chiudere) && e.chiudere) {
                            // Setting annulla keeps the host from closing the form now.
                            e.annulla = true;
                        }
                    } else if (e.type == 65) {
                        JDialogImpostazioni d = (JDialogImpostazioni) e.getSource();
                        d.tabImpostazioni.addTab("Allegati", new JPanelImpostazioniAllegati(d));
                    } else if (e.type == 66) {
                        // The tab is found by its title, which must stay "Allegati" as added
                        // above; indexOfTab gives -1 when it is missing, and getComponentAt then
                        // throws.
                        JDialogImpostazioni d = (JDialogImpostazioni) e.getSource();
                        ((JPanelImpostazioniAllegati) d.tabImpostazioni.getComponentAt(d.tabImpostazioni.indexOfTab("Allegati"))).salva();
                    }
                } catch (Exception ex) {
                    // Any failure is shown over the main frame and not rethrown, so the host goes
                    // on with the event.
                    SwingUtils.showExceptionMessage(main.getPadreFrame(), ex);
                }
            }
        });
    }

    static JPanelAllegati pannello(InvoicexEvent e) {
        return (JPanelAllegati) AllegatiUtil.mapFormPanels.get(e.getSource());
    }
}
