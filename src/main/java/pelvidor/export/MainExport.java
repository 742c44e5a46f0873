/*
 * Adds two extra formats to the export dialog and routes its print button to them. init registers
 * a listener only when the program version is not "Base"; on events of type 49 the listener takes
 * the event source as the dialog, appends Datev Koinos and Filconad choices to its format combo
 * and swaps the button's first action listener for a dispatcher. The dispatcher runs the chosen
 * export and hands every other format to the original listener.
 */
package pelvidor.export;

import gestioneFatture.InvoicexEvent;
import gestioneFatture.InvoicexEventListener;
import gestioneFatture.JDialogWait;
import gestioneFatture.MenuPanel;
import gestioneFatture.main;

import pelvidor.Main;

import it.tnx.commons.KeyValuePair;
import it.tnx.commons.SwingUtils;
import it.tnx.invoicex.gui.JDialogExportAcquistiVendite;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.DefaultComboBoxModel;

public class MainExport {

	public static JDialogWait wait = null;

	public static void init() throws Throwable {

		MenuPanel menupanel = Main.menupanel;

		if (main.versione.equalsIgnoreCase("Base") == false) {

			System.out.println("init gest export " + main.versione);

			main.events.addInvoicexEventListener(new InvoicexEventListener() {
				@Override
				public void event(InvoicexEvent event) {
					if (event.type == 49) {
						final JDialogExportAcquistiVendite frm = (JDialogExportAcquistiVendite) event.getSource();
						System.out.println("frm = " + frm);
						DefaultComboBoxModel model = (DefaultComboBoxModel) frm.formato.getModel();
						model.addElement(new KeyValuePair("datevkoinos", "Tracciato Datev Koinos"));
						model.addElement(new KeyValuePair("filconad", "Tracciato Filconad"));

						System.out.println("frm.stampa.getActionListeners():" + frm.stampa.getActionListeners());

						if (frm.stampa.getActionListeners() != null && frm.stampa.getActionListeners().length != 0) {

							// Only the first listener is taken off and wrapped; the new one calls
							// it for formats other than the two added here, so existing exports
							// behave as before. Any further listeners stay attached.
							final ActionListener listorig = frm.stampa.getActionListeners()[0];
							frm.stampa.removeActionListener(listorig);
							frm.stampa.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									// Keys are compared ignoring case against the keys added
									// above.
									if (((KeyValuePair) frm.formato.getSelectedItem()).key.toString().equalsIgnoreCase("datevkoinos")) {
										try {
											// PNUtil is loaded by name through the plugin class
											// loader and its exportDatevKoinos method, which takes
											// the dialog, is called on a fresh instance; any
											// failure, including a missing class, is shown in a
											// message over the main frame.
											Class cl = Class.forName("it.tnx.invoicex.pnota.PNUtil", true, main.pf.classloader);
											Method m = cl.getDeclaredMethod("exportDatevKoinos", JDialogExportAcquistiVendite.class);
											m.invoke(cl.newInstance(), frm);
										} catch (Exception ex) {
											SwingUtils.showExceptionMessage(main.getPadreFrame(), ex);
										}
									} else if (((KeyValuePair) frm.formato.getSelectedItem()).key.toString().equalsIgnoreCase("filconad")) {
										try {
											new Filconad();
											Filconad.exportFilconad(frm);
										} catch (Exception ex) {
											SwingUtils.showExceptionMessage(main.getPadreFrame(), ex);
										}
									} else {
										listorig.actionPerformed(e);
									}
								}
							});
						} else {
							// The two formats are still listed, but the button is left unchanged.
							System.out.println("MainExport problema listener: " + frm.stampa.getActionListeners());
						}
					}
				}
			});
		} else {
			System.out.println("no init gest export versione base: " + main.versione);
		}
	}


}
