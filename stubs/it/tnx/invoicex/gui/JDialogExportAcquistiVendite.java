/* Stand-in for the host's purchase/sales export dialog (the host program is not part of this project). Its own
 * format writes the invoices of the period as CSV; it fires 49 once built. */
package it.tnx.invoicex.gui;

import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.KeyValuePair;
import it.tnx.commons.SwingUtils;

import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jdesktop.swingx.JXDatePicker;

import tnxbeans.tnxComboField;

public class JDialogExportAcquistiVendite extends JDialog {

    public JComboBox formato = new JComboBox(new DefaultComboBoxModel(new Object[]{new KeyValuePair("csv", "CSV")}));
    public JComboBox tipo = new JComboBox(new Object[]{"Vendita (Fatture di Vendita)", "Acquisto (Fatture di Acquisto)"});
    public JXDatePicker dal = new JXDatePicker();
    public JXDatePicker al = new JXDatePicker();
    public tnxComboField comCliente = new tnxComboField();
    public tnxComboField comArticolo = new tnxComboField();
    public JButton stampa = new JButton("Esporta");

    public JDialogExportAcquistiVendite(Frame parent, boolean modal) {
        super(parent, "Export acquisti/vendite", modal);
        getContentPane().setLayout(new GridLayout(0, 2, 4, 4));
        comCliente.dbAddElement("<tutti>", null);
        comArticolo.dbAddElement("<tutti>", null);
        try {
            comCliente.dbOpenList(Db.getConn(), "select ragione_sociale, codice from clie_forn order by ragione_sociale");
            comArticolo.dbOpenList(Db.getConn(), "select distinct codice_articolo, codice_articolo from righ_fatt where codice_articolo <> '' order by codice_articolo");
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(this, e);
        }
        Object[][] campi = {{"Tipo", tipo}, {"Formato", formato}, {"Dal", dal}, {"Al", al}, {"Cliente", comCliente}, {"Articolo", comArticolo}};
        for (Object[] c : campi) {
            getContentPane().add(new JLabel((String) c[0]));
            getContentPane().add((java.awt.Component) c[1]);
        }
        getContentPane().add(new JLabel());
        getContentPane().add(stampa);
        stampa.addActionListener(e -> esportaCsv());
        pack();
        main.events.fireInvoicexEvent(this, 49);
    }

    private void esportaCsv() {
        String tabella = tipo.getSelectedIndex() == 0 ? "test_fatt" : "test_fatt_acquisto";
        String sql = "select serie, numero, data, cliente, totale from " + tabella + " where 1 = 1";
        List<Object> valori = new ArrayList<Object>();
        if (dal.getDate() != null) {
            sql += " and data >= ?";
            valori.add(new java.sql.Date(dal.getDate().getTime()));
        }
        if (al.getDate() != null) {
            sql += " and data <= ?";
            valori.add(new java.sql.Date(al.getDate().getTime()));
        }
        sql += " order by data";
        File file = new File(System.getProperty("user.home"), tabella + ".csv");
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            List<Map> rows = DbUtils.getListMap(Db.getConn(), sql, valori.toArray());
            for (Map m : rows) {
                w.println(m.get("serie") + ";" + m.get("numero") + ";" + m.get("data") + ";" + m.get("cliente") + ";" + m.get("totale"));
            }
            SwingUtils.showInfoMessage(this, "Esportate " + rows.size() + " fatture in " + file);
        } catch (Exception ex) {
            SwingUtils.showExceptionMessage(this, ex);
        }
    }
}
