package pelvidor.fido;

import gestioneFatture.InvoicexEvent;
import gestioneFatture.InvoicexEventListener;
import gestioneFatture.frmClie;
import gestioneFatture.frmTestOrdine;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.commons.fu;

import java.util.Map;

/**
 * Puts the credit-limit panel in the customer form and checks the customer's exposure before an
 * order is saved.
 */
public class MainFido {

	/**
	 * One listener for the whole program. Type 60 is the customer form being built, 61 a customer
	 * being loaded, 63 a save about to happen.
	 */
	public static void init() throws Throwable {
		System.out.println("init fido " + main.versione);

		main.events.addInvoicexEventListener(new InvoicexEventListener() {

			@Override
			public void event(InvoicexEvent event) {
				try {
					if (event.type == 60) {
						// customer form built: the panel's fields load and save with the customer
						frmClie frm = (frmClie) event.getSource();
						JPanelFidoClieForn pan = new JPanelFidoClieForn();
						frm.tabCliente.addTab("Fido", pan);
						frm.dati.aggiungiDbPanelCollegato(pan.dati);
						// Event 61 finds the panel through this key, so the two must match.
						frm.putClientProperty("fido", pan);
					} else if (event.type == 61) {
						// customer loaded: the picker shows the loaded date
						((JPanelFidoClieForn) ((frmClie) event.getSource()).getClientProperty("fido")).leggodata();
					} else if (event.type == 63 && event.getSource() instanceof frmTestOrdine) {
						// Only order forms are checked; a type 63 from any other form passes
						// untouched.
						controllaFido((frmTestOrdine) event.getSource(), event);
					}
				} catch (Exception ex) {
					// Errors are only shown. If the check throws before annulla is set, the save
					// goes ahead.
					SwingUtils.showExceptionMessage(main.getPadreFrame(), ex);
				}
			}
		});
	}

	/**
	 * Order about to be saved: when the customer's exposure plus this order passes its limit, an
	 * obligatory limit stops the save and any other limit only warns. No limit, no check.
	 */
	static void controllaFido(frmTestOrdine frm, InvoicexEvent event) throws Exception {
		Map valori = frm.dati.dbValori();
		WorkerFido worker = new WorkerFido(cu.i(valori.get("cliente")), frm.dati.dbStato, frm.getId(), false);
		// get() waits for the worker to finish, so the check completes before the event returns.
		worker.execute();
		Map fido = (Map) worker.get();
		if (fido == null) return;

		double importo = cu.d0(fido.get("importo"));
		// Example: limit 10000, exposure 8000, this order 2500 gives 10500, which is over. An
		// exposure exactly equal to the limit passes.
		double esposizione = cu.d0(fido.get("esposizione")) + cu.d0(valori.get("totale"));
		if (esposizione <= importo) return;

		String msg = "Fido del cliente superato\nFido concesso: " + fu.ne22(importo)
				+ "\nEsposizione con questo ordine: " + fu.ne22(esposizione);
		if (cu.toBoolean(fido.get("obbligatorio"))) {
			SwingUtils.showErrorMessage(frm, msg + "\nL'ordine non viene salvato");
			// Setting annulla is what stops the order from being saved.
			event.annulla = true;
		} else {
			SwingUtils.showInfoMessage(frm, msg);
		}
	}
}
