/*
 * Adds an export button to each form received with event type 3 and opens a modal dialog listing
 * every invoice of that invoice's customer. On Esporta, each selected invoice is read into nested
 * maps. The customer row and dati_azienda row 1 then fill the recipient and sender fields of an
 * ExportXmlPa2. The result of export decides between showing an error and, on success, advancing
 * the ini counter and closing. Every database read goes through lista, which turns a parameterized
 * query into a list of maps keyed by column label.
 */
package pelvidor.xmlpa;

import gestioneFatture.InvoicexEvent;
import gestioneFatture.InvoicexEventListener;
import gestioneFatture.frmDocumento;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.KeyValuePair;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.commons.fu;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * FatturaPA export, started from the "Fattura elettronica" tab of the sales invoice form: lists the
 * customer's invoices (the one shown selected), loads the selected ones, the recipient and the
 * sender (dati_azienda) into the maps ExportXmlPa2 reads, and writes the file with the progressive
 * number of the ini (fatturapa / progressivo: the next one to use).
 */
public class JDialogExportXmlPa extends JDialog {

    /**
     * Set once in the constructor from the opened invoice, then used both to fill the list and to
     * read the recipient in esporta.
     */
    Object cliente;

    public static void init() throws Throwable {
        main.events.addInvoicexEventListener(new InvoicexEventListener() {

            @Override
            public void event(InvoicexEvent e) {
                // For each event of this type the source is cast to frmDocumento, and the new
                // button keeps a reference to that form for apri.
                if (e.type == 3) {
                    final frmDocumento frm = (frmDocumento) e.getSource();
                    JButton butXmlPa = new JButton("Esporta fattura elettronica");
                    butXmlPa.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            apri(frm);
                        }
                    });
                    JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT));
                    pan.add(butXmlPa);
                    frm.tabDocumento.addTab("Fattura elettronica", pan);
                }
            }
        });
    }

    static void apri(frmDocumento frm) {
        // The constructor queries by id, so an invoice without an id is refused here. The dialog
        // is modal, so setVisible blocks until it closes.
        if (frm.getId() == null) {
            SwingUtils.showErrorMessage(frm, "Salvare la fattura prima di esportarla");
            return;
        }
        try {
            JDialogExportXmlPa dialog = new JDialogExportXmlPa(main.getPadreFrame(), frm.getId());
            dialog.setLocationRelativeTo(frm);
            dialog.setVisible(true);
        } catch (Exception ex) {
            SwingUtils.showExceptionMessage(frm, ex);
        }
    }

    public JDialogExportXmlPa(Frame parent, Integer id) throws Exception {
        super(parent, true);
        initComponents();
        // get(0) throws if no invoice has this id, and the exception reaches apri, which shows it.
        cliente = lista("select cliente from test_fatt where id = ?", id).get(0).get("cliente");
        DefaultListModel model = new DefaultListModel();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        int selezionata = -1;
        for (Map m : lista("select id, serie, numero, data from test_fatt where cliente = ? order by data, numero", cliente)) {
            if (id.equals(cu.i(m.get("id")))) {
                // This records where the opened invoice will land: if it is the third row read,
                // model.size() is 2 at that moment.
                selezionata = model.size();
            }
            // The key carries the id that esporta reads back. Serie and numero are joined with no
            // separator, followed by the date in dd/MM/yyyy.
            model.addElement(new KeyValuePair(m.get("id"), "Fattura " + cu.s(m.get("serie")) + cu.s(m.get("numero")) + " del " + df.format(m.get("data"))));
        }
        lisFatture.setModel(model);
        lisFatture.setSelectedIndex(selezionata);
        // The counter is padded to five digits: 42 shows as 00042, the same text esporta puts in
        // the file.
        labProgressivo.setText("Progressivo invio: " + String.format("%05d", progressivo()));
    }

    /**
     * Read afresh on each call, so the label and esporta both see the ini value at that moment.
     * The value is written back only after a successful export.
     */
    static int progressivo() {
        return cu.i0(main.fileIni.getValue("fatturapa", "progressivo", "1"));
    }

    /** The rows of a query whose "?" take the given values, in order. */
    static List<Map> lista(String sql, Object... valori) throws Exception {
        // Keys are column labels, so aliases such as perc_iva become the keys. LinkedHashMap keeps
        // them in select order. Closing the statement in finally also closes its result set.
        List<Map> righe = new ArrayList<Map>();
        PreparedStatement ps = Db.getConn().prepareStatement(sql);
        try {
            for (int i = 0; i < valori.length; i++) {
                ps.setObject(i + 1, valori[i]);
            }
            ResultSet r = ps.executeQuery();
            ResultSetMetaData md = r.getMetaData();
            while (r.next()) {
                Map m = new LinkedHashMap();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    m.put(md.getColumnLabel(i), r.getObject(i));
                }
                righe.add(m);
            }
        } finally {
            ps.close();
        }
        return righe;
    }

    /** One invoice with the keys ExportXmlPa2 reads. */
    static Map fattura(Object id) throws Exception {
        // Only the first row is used. totale_rivalsa is selected twice so the map carries it under
        // both names.
        Map f = lista("select t.serie, t.numero, t.data, t.tipo_fattura, t.sconto, t.sconto1, t.sconto2, t.sconto3,"
                + " t.spese_trasporto, t.spese_incasso, t.totale_imponibile, t.totale_iva, t.totale, t.aliquota_ritenuta,"
                + " t.totale_ritenuta, t.rivalsaInpsPerc, t.totale_rivalsa, t.totale_rivalsa as totaleRivalsa,"
                + " t.totale_da_pagare, t.bollo_presente, p.codice_xmlpa"
                + " from test_fatt t left join pagamenti p on p.codice = t.pagamento where t.id = ?", id).get(0);
        // The VAT total is taken out of the invoice map but kept, so it can serve the single-rate
        // case below.
        Object totaleIva = f.remove("totale_iva");
        f.put("righe", lista("select r.codice_articolo, r.descrizione, r.um, r.quantita, r.prezzo, r.sconto1, r.sconto2,"
                + " r.prezzo_netto_totale, i.percentuale as perc_iva, i.codice_natura_xmlpa, r.flag_ritenuta, r.da_ddt"
                + " from righ_fatt r left join codici_iva i on i.codice = r.iva where r.id_padre = ? order by r.riga, r.id", id));
        // One group per VAT code: imponibile is the sum of the line net totals, and iva is that
        // sum times the rate, rounded to two decimals. For example, lines of 100 and 50 at 22 give
        // 150 and 33.00. Groups run from the highest rate down.
        List<Map> ive = lista("select i.percentuale as perc_iva, i.codice_natura_xmlpa, i.descrizione as descrizione_iva,"
                + " sum(r.prezzo_netto_totale) as imponibile, round(sum(r.prezzo_netto_totale) * i.percentuale / 100, 2) as iva"
                + " from righ_fatt r left join codici_iva i on i.codice = r.iva where r.id_padre = ?"
                + " group by r.iva, i.percentuale, i.codice_natura_xmlpa, i.descrizione order by i.percentuale desc", id);
        // with a single rate the invoice totals hold it all (transport, collection and contribution too)
        if (ive.size() == 1) {
            ive.get(0).put("imponibile", f.get("totale_imponibile"));
            ive.get(0).put("iva", totaleIva);
        }
        // Stored after any single-rate override, so the map always holds the final figures.
        f.put("totali_iva", ive);
        // Only due dates whose documento_tipo is 'FA' are read.
        f.put("scadenze", lista("select data_scadenza, importo from scadenze where documento_tipo = 'FA' and id_doc = ? order by data_scadenza, numero", id));
        // Only files linked to test_fatt and flagged allega_fatturapa = 'S' are attached.
        f.put("allegati", lista("select f.id as id_file, f.filename, f.type from files_documenti d join files f on f.id = d.id_file"
                + " where d.tabella_doc = 'test_fatt' and d.allega_fatturapa = 'S' and d.id_doc = ? order by d.id", id));
        // Only the first row is used, and id_fattura is removed so the map holds only the data
        // fields. When there is no row, the datipa key is absent.
        List<Map> datipa = lista("select * from datipa where id_fattura = ?", id);
        if (!datipa.isEmpty()) {
            datipa.get(0).remove("id_fattura");
            f.put("datipa", datipa.get(0));
        }
        return f;
    }

    void esporta() {
        if (lisFatture.isSelectionEmpty()) {
            SwingUtils.showErrorMessage(this, "Selezionare una fattura da esportare");
            return;
        }
        try {
            List<Map> fatture = new ArrayList<Map>();
            // The selected values come in list order, that is by date and then number. Each one
            // runs several queries through fattura.
            for (Object o : lisFatture.getSelectedValuesList()) {
                fatture.add(fattura(((KeyValuePair) o).key));
            }
            // get(0) throws when the customer code has no row, and the catch below shows the
            // error.
            Map dest = lista("select ragione_sociale, indirizzo, cap, localita, provincia, id_paese, piva_cfiscale, cfiscale,"
                    + " codice_ufficio_pa from clie_forn where codice = ?", cliente).get(0);
            ExportXmlPa2 exp = new ExportXmlPa2(fatture, dest);
            exp.vCodiceDestinatario = cu.s(dest.remove("codice_ufficio_pa"));
            // The same company row fills both the transmitter and the seller fields; nazione is
            // used three times.
            Map az = lista("select * from dati_azienda where id = 1").get(0);
            // The counter is read once, so the number written in the file and the number saved
            // back as +1 always match.
            int progressivo = progressivo();
            exp.vProgressivoInvio = String.format("%05d", progressivo);
            exp.vIdTrasmittenteIdPaese = cu.s(az.get("nazione"));
            exp.vIdTrasmittenteIdCodice = cu.s(az.get("codice_fiscale"));
            exp.vContattiTrasmittenteTelefono = cu.s(az.get("telefono"));
            exp.vContattiTrasmittenteEmail = cu.s(az.get("email"));
            exp.vCedenteIdPaese = cu.s(az.get("nazione"));
            exp.vCedenteIdCodice = cu.s(az.get("partita_iva"));
            exp.vCedenteCodiceFiscale = cu.s(az.get("codice_fiscale"));
            exp.vDenominazione = cu.s(az.get("ragione_sociale"));
            exp.vRegimeFiscale = cu.s(az.get("regime_fiscale"));
            exp.vIndirizzo = cu.s(az.get("indirizzo"));
            exp.vCAP = cu.s(az.get("cap"));
            exp.vComune = cu.s(az.get("localita"));
            exp.vProvincia = cu.s(az.get("provincia"));
            exp.vNazione = cu.s(az.get("nazione"));
            exp.vCedenteReaUfficio = cu.s(az.get("rea_ufficio"));
            exp.vCedenteReaNumero = cu.s(az.get("rea_numero"));
            // A null capital becomes an empty string instead of being passed to fu.ne22.
            exp.vCedenteReaCapitaleSociale = az.get("rea_capitale_sociale") == null ? "" : fu.ne22(az.get("rea_capitale_sociale"));
            exp.vCedenteReaSocioUnico = cu.s(az.get("rea_socio_unico"));
            exp.vCedenteReaStatoLiquidazione = cu.s(az.get("rea_stato_liquidazione"));

            // The result is a String message, an Exception, or an Esito; each type gets its own
            // branch.
            Object esito = exp.export(this);
            if (esito instanceof String) {
                SwingUtils.showErrorMessage(this, (String) esito);
            } else if (esito instanceof Exception) {
                SwingUtils.showExceptionMessage(this, (Exception) esito);
            } else if (((ExportXmlPa2.Esito) esito).ret) {
                // The counter advances only here. An error or an interrupted export leaves it
                // unchanged, so the same number is used next time.
                main.fileIni.setValue("fatturapa", "progressivo", progressivo + 1);
                SwingUtils.showInfoMessage(this, "Fattura elettronica salvata in " + ((ExportXmlPa2.Esito) esito).filename);
                dispose();
            } else {
                SwingUtils.showInfoMessage(this, "Esportazione interrotta, file non salvato");
            }
        } catch (Exception ex) {
            SwingUtils.showExceptionMessage(this, ex);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        lisFatture = new JList();
        labProgressivo = new JLabel();
        butEsporta = new JButton();
        butAnnulla = new JButton();

        // Closing the window disposes the dialog, just as Annulla does.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Esporta fattura elettronica");

        jLabel1.setText("Fatture del cliente da esportare");

        jScrollPane1.setViewportView(lisFatture);

        butEsporta.setText("Esporta");
        butEsporta.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                esporta();
            }
        });

        butAnnulla.setText("Annulla");
        butAnnulla.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .add(labProgressivo)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(0, 0, Short.MAX_VALUE)
                        .add(butAnnulla)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(butEsporta)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(labProgressivo)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(butEsporta)
                    .add(butAnnulla))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    JButton butAnnulla;
    JButton butEsporta;
    JLabel jLabel1;
    JScrollPane jScrollPane1;
    JLabel labProgressivo;
    JList lisFatture;
    // End of variables declaration//GEN-END:variables
}
