/* Part of the host stand-in (the host program is not part of this project): what its four document forms
 * share. The head of the document is bound to its table; datiAltro, laid out with org.jdesktop.layout, holds
 * the placeholder the plug-ins replace; tabDocumento holds the tabs they add. */
package gestioneFatture;

import it.tnx.commons.SwingUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jdesktop.layout.GroupLayout;

import tnxbeans.tnxComboField;
import tnxbeans.tnxDbPanel;
import tnxbeans.tnxTextField;

public class frmDocumento extends JInternalFrame {

    public final String tabella;
    public frmElenco from;
    public tnxDbPanel dati = new tnxDbPanel();
    public JPanel datiAltro = new JPanel();
    public JPanel pan_segnaposto_deposito = new JPanel();
    public tnxComboField deposito;
    public tnxDbPanel pan_deposito;
    public JTabbedPane tabDocumento = new JTabbedPane();
    public tnxTextField texSerie = campo("serie", "testo");
    public tnxTextField texNumero = campo("numero", "numerico");
    public tnxTextField texData = campo("data", "data");
    public tnxTextField texCliente = campo("cliente", "numerico");
    public tnxTextField texTotale = campo("totale", "valuta");
    private int eventoNuovo;

    protected frmDocumento(String titolo, String tabella, frmElenco from) {
        super(titolo, true, true, true, true);
        this.tabella = tabella;
        this.from = from;
        dati.dbNomeTabella = tabella;
        texSerie.setDbNullSeVuoto(false);
        dati.setLayout(new GridLayout(0, 2, 4, 4));
        for (tnxTextField t : new tnxTextField[]{texSerie, texNumero, texData, texCliente, texTotale}) {
            dati.add(new JLabel(t.getDbNomeCampo()));
            dati.add(t);
        }
        JPanel testata = new JPanel(new BorderLayout());
        testata.add(dati, BorderLayout.NORTH);
        testata.add(datiAltro, BorderLayout.CENTER);
        tabDocumento.addTab("Dati", testata);
        JPanel bottoni = new JPanel();
        JButton salva = new JButton("Salva");
        salva.addActionListener(e -> salvaDaUtente(false));
        JButton salvaChiudi = new JButton("Salva e chiudi");
        salvaChiudi.addActionListener(e -> salvaDaUtente(true));
        bottoni.add(salva);
        bottoni.add(salvaChiudi);
        getContentPane().add(tabDocumento, BorderLayout.CENTER);
        getContentPane().add(bottoni, BorderLayout.SOUTH);
    }

    private static tnxTextField campo(String nome, String tipo) {
        tnxTextField t = new tnxTextField();
        t.setDbNomeCampo(nome);
        t.setDbTipoCampo(tipo);
        t.setDbNullSeVuoto(true);
        return t;
    }

    /** Lays out datiAltro around the placeholder and tells the plug-ins the form is built. */
    protected void creato(JComponent segnaposto, int eventoCreato, int eventoNuovo) {
        this.eventoNuovo = eventoNuovo;
        GroupLayout layout = new GroupLayout(datiAltro);
        datiAltro.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
                .add(segnaposto, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .add(segnaposto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        main.events.fireInvoicexEvent(this, eventoCreato);
    }

    public void nuovo() {
        dati.dbNew();
        main.events.fireInvoicexEvent(this, eventoNuovo);
    }

    public void apri(Integer id) throws Exception {
        dati.dbOpen(Db.getConn(), id);
        main.events.fireInvoicexEvent(this, 62);
    }

    public Integer getId() {
        return it.tnx.commons.cu.i(dati.dbValoreChiave);
    }

    /** Saves unless a plug-in stops it (63); closes the form when asked and no plug-in closes it itself (64). */
    public boolean salva(boolean chiudere) throws Exception {
        if (main.events.fireInvoicexEvent(this, 63).annulla) {
            return false;
        }
        dati.dbSave(Db.getConn());
        if (from != null) {
            from.aggiorna();
        }
        InvoicexEvent salvato = new InvoicexEvent(this, 64);
        salvato.chiudere = chiudere;
        if (!main.events.fireInvoicexEvent(salvato).annulla && chiudere) {
            dispose();
        }
        return true;
    }

    private void salvaDaUtente(boolean chiudere) {
        try {
            salva(chiudere);
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(this, e);
        }
    }
}
