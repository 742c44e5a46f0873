/*
 * Wires deposit (warehouse location) support into the host application at startup. On the "Base"
 * edition it does nothing. On any other edition it rebinds two warehouse menu items and registers
 * one listener on the application event bus. That listener reacts to numeric event types in three
 * ways. Type 500 checks that the default deposit saved in the ini file still exists in the
 * depositi table. Four build types swap a placeholder in a document form for a deposit panel
 * filled from the database. Four preselect types pick the configured default deposit in that form
 * through frm.deposito, which the build branches point at the panel's combo.
 */
package pelvidor.depositi;

import gestioneFatture.InvoicexEvent;
import gestioneFatture.InvoicexEventListener;
import gestioneFatture.MenuPanel;
import gestioneFatture.main;

import pelvidor.Main;

import it.tnx.Db;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.dbu;
import it.tnx.invoicex.Magazzino;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class MainDepositi {
	public static void init() throws Throwable {
		final MenuPanel menupanel = Main.menupanel;

		// The edition name is compared case-insensitively, and an early return here leaves both
		// menu items and the event bus untouched.
		if (main.versione.equalsIgnoreCase("Base")) {
			System.out.println("no init depositi versione base: " + main.versione);
			return;
		}

		System.out.println("init depositi " + main.versione);
		
		JMenuItem menitem = null;
		
		menitem = menupanel.menMagazzinoDepositi;
		menitem.setIcon(null);
		// Clearing every existing listener before adding one means a click runs only the handler
		// below, even if init is called more than once.
		for (ActionListener a : menitem.getActionListeners()) {
			menitem.removeActionListener(a);
		}
		menitem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				frmDepositi frm = new frmDepositi();
				// The deposits frame opens through the menu panel at 500 by 600.
				menupanel.openFrame(frm, 500, 600);
			}

		});

		menitem = menupanel.menMagazzinoDepositoStandard;
		menitem.setIcon(null);
		for (ActionListener a : menitem.getActionListeners()) {
			menitem.removeActionListener(a);
		}
		menitem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				// The dialog is modal, so setVisible(true) blocks until the user closes it.
				JDialogDepositoStandard dialog = new JDialogDepositoStandard(gestioneFatture.main.getPadreFrame(), true);
                dialog.pack();
                dialog.setLocationRelativeTo(main.getPadreFrame());
                dialog.setVisible(true);
			}

		});
		
		// One listener serves every event type; the checks below are separate ifs, but the type
		// values are distinct, so at most one branch acts on a given event.
		main.events.addInvoicexEventListener(new InvoicexEventListener() {

			@Override
			public void event(InvoicexEvent event) {
				
				try {
					if (event.type == 500) {
						if (Magazzino.isMultiDeposito()) {
							// The default deposit id comes from the depositi/predefinito ini key,
							// null when absent, and passes through dbu.sql before being appended
							// to the lookup query.
							String dep_pred = main.fileIni.getValue("depositi", "predefinito", null);
							if (!dbu.containRows(Db.getConn(), "select id from depositi where id = " + dbu.sql(dep_pred))) {
								// The prompt is posted with invokeLater, so the listener returns
								// before the user has chosen anything.
								SwingUtilities.invokeLater(new Runnable() {

									@Override
									public void run() {
										SwingUtils.showInfoMessage(gestioneFatture.main.getPadreFrame(), "Il deposito predefinito non è impostato oppure è stato eliminato\nProsegui selezionando il deposito predefinito da movimentare da questa postazione");
										JDialogDepositoStandard dialog = new JDialogDepositoStandard(gestioneFatture.main.getPadreFrame(), true);
										dialog.pack();
										dialog.setLocationRelativeTo(main.getPadreFrame());
										dialog.setVisible(true);
										// The ini value is read again after the modal dialog
										// closes, because that dialog is where the user sets it;
										// if there is still no matching row, an error is shown and
										// the application exits.
										String dep_pred = main.fileIni.getValue("depositi", "predefinito", null);
										try {
											if (!dbu.containRows(Db.getConn(), "select id from depositi where id = " + dbu.sql(dep_pred))) {
												SwingUtils.showErrorMessage(gestioneFatture.main.getPadreFrame(), "Nessun deposito predefinito", true);
												main.exitMain();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						}
					}
				} catch (NoSuchFieldError e) {
					// NoSuchFieldError is an Error, not an Exception, so it needs its own catch;
					// here it is only printed, while other exceptions are shown to the user.
					e.printStackTrace();
				} catch (Exception ex) {
					SwingUtils.showExceptionMessage(gestioneFatture.main.getPadreFrame(), ex);
				}
				
				if (event.type == 45) {
					// ddt
					gestioneFatture.frmTestDocu frm = (gestioneFatture.frmTestDocu)event.getSource();
                    JPanelDepositoDdt pan = new JPanelDepositoDdt();
					((org.jdesktop.layout.GroupLayout)frm.datiAltro.getLayout()).replace(frm.pan_segnaposto_depositi, pan);
                    frm.deposito = pan.deposito;
                    frm.deposito_arrivo = pan.deposito_arrivo;
					frm.pan_deposito = pan.pan_deposito;

					// A purchase document uses one deposit only: the start label becomes
					// "Deposito" and the destination label and combo are hidden.
					if (frm.acquisto) {
						pan.labDepositoPartenza.setText("Deposito");
						pan.labDepositoDestinazione.setVisible(false);
						pan.deposito_arrivo.setVisible(false);
					}

                    // Each list entry shows "name [id]" with the id as key, sorted by name; for
                    // example, a row with nome Centrale and id 2 appears as "Centrale [2]".
                    pan.deposito.dbOpenList(gestioneFatture.Db.getConn(), "select CONCAT(nome, ' [', id, ']'), id from depositi order by nome");
					// The destination combo first gets an empty entry with a null key. For
					// purchases it stays with no selection (index -1); otherwise the deposit list
					// is loaded into it as well.
					pan.deposito_arrivo.dbAddElement("", null);
					if (frm.acquisto) {
						pan.deposito_arrivo.setSelectedIndex(-1);
					} else {
						pan.deposito_arrivo.dbOpenList(gestioneFatture.Db.getConn(), "select CONCAT(nome, ' [', id, ']'), id from depositi order by nome");
					}
					// The deposit panel is attached to the form's data panel through
					// aggiungiDbPanelCollegato.
					frm.dati.aggiungiDbPanelCollegato(pan.pan_deposito);
				} else if (event.type == 55) {
					gestioneFatture.frmTestDocu frm = (gestioneFatture.frmTestDocu) event.getSource();
					// The default deposit is selected by its ini key, or by "0" when the key is
					// absent, and the first entry of the destination combo is selected.
					frm.deposito.dbTrovaKey(main.fileIni.getValue("depositi",
							"predefinito", "0"));
					frm.deposito_arrivo.setSelectedIndex(0);
				}
				if (event.type == 3) {
					//fatture
					gestioneFatture.frmTestFatt frm = (gestioneFatture.frmTestFatt) event.getSource();
					// This is the same build as for delivery notes, but with JPanelDeposito, which
					// has a single combo and no destination deposit.
					JPanelDeposito pan = new JPanelDeposito();
					 ((org.jdesktop.layout.GroupLayout)frm.datiAltro.getLayout()).replace(frm.pan_segnaposto_deposito, pan);
					 frm.deposito = pan.deposito;
					 frm.pan_deposito = pan.pan_deposito;
					 pan.deposito.dbOpenList(gestioneFatture.Db.getConn(), "select CONCAT(nome, ' [', id, ']'), id from depositi order by nome");
					 frm.dati.aggiungiDbPanelCollegato(pan.pan_deposito);
					} else if (event.type == 56) {
						gestioneFatture.frmTestFatt frm = (gestioneFatture.frmTestFatt) event.getSource();
						// Types 56, 57 and 58 are the preselect counterparts of 3, 12 and 44,
						// using the same ini key and fallback "0".
						frm.deposito.dbTrovaKey(main.fileIni.getValue("depositi",
								"predefinito", "0"));
					}

					if (event.type == 12) {
						//fatture acq
						gestioneFatture.frmTestFattAcquisto frm = (gestioneFatture.frmTestFattAcquisto) event.getSource();
						JPanelDeposito pan = new JPanelDeposito();
						 ((org.jdesktop.layout.GroupLayout)frm.datiAltro.getLayout()).replace(frm.pan_segnaposto_deposito, pan);
						 frm.deposito = pan.deposito;
						 frm.pan_deposito = pan.pan_deposito;
						 pan.deposito.dbOpenList(gestioneFatture.Db.getConn(), "select CONCAT(nome, ' [', id, ']'), id from depositi order by nome");
						 frm.dati.aggiungiDbPanelCollegato(pan.pan_deposito);
						} else if (event.type == 57) {
							gestioneFatture.frmTestFattAcquisto frm = (gestioneFatture.frmTestFattAcquisto) event.getSource();
							frm.deposito.dbTrovaKey(main.fileIni.getValue("depositi",
									"predefinito", "0"));
						}

						if (event.type == 44) {
							//ordini
							gestioneFatture.frmTestOrdine frm = (gestioneFatture.frmTestOrdine) event.getSource();
							JPanelDeposito pan = new JPanelDeposito();
							 ((org.jdesktop.layout.GroupLayout)frm.datiAltro.getLayout()).replace(frm.pan_segnaposto_deposito, pan);
							 frm.deposito = pan.deposito;
							 frm.pan_deposito = pan.pan_deposito;
							 pan.deposito.dbOpenList(gestioneFatture.Db.getConn(), "select CONCAT(nome, ' [', id, ']'), id from depositi order by nome");
							 frm.dati.aggiungiDbPanelCollegato(pan.pan_deposito);
							} else if (event.type == 58) {
								gestioneFatture.frmTestOrdine frm = (gestioneFatture.frmTestOrdine) event.getSource();
								frm.deposito.dbTrovaKey(main.fileIni.getValue("depositi",
										"predefinito", "0"));
							}
			}

		});

	}
}
