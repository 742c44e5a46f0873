/* Stand-in for the host's customer and supplier form (the host program is not part of this project): the
 * clie_forn row chosen in the combo, in a tnxDbPanel; tabCliente holds the tabs the plug-ins add. It fires 60
 * once built and 61 after a load. */
package gestioneFatture;

import it.tnx.commons.SwingUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import tnxbeans.tnxComboField;
import tnxbeans.tnxDbPanel;
import tnxbeans.tnxTextField;

public class frmClie extends JInternalFrame {

    public tnxDbPanel dati = new tnxDbPanel();
    public JTabbedPane tabCliente = new JTabbedPane();
    public tnxComboField comClienti = new tnxComboField();
    public tnxTextField texCodice = new tnxTextField();
    public tnxTextField texRagioneSociale = new tnxTextField();

    public frmClie() {
        super("Clienti e fornitori", true, true, true, true);
        dati.dbNomeTabella = "clie_forn";
        dati.dbChiave = "codice";
        texCodice.setDbNomeCampo("codice");
        texCodice.setDbTipoCampo("numerico");
        texRagioneSociale.setDbNomeCampo("ragione_sociale");
        dati.setLayout(new GridLayout(0, 2, 4, 4));
        dati.add(new JLabel("Codice"));
        dati.add(texCodice);
        dati.add(new JLabel("Ragione sociale"));
        dati.add(texRagioneSociale);
        tabCliente.addTab("Dati", dati);
        JPanel sopra = new JPanel();
        sopra.add(comClienti);
        JButton salva = new JButton("Salva");
        salva.addActionListener(e -> {
            try {
                salva();
            } catch (Exception ex) {
                SwingUtils.showExceptionMessage(this, ex);
            }
        });
        sopra.add(salva);
        getContentPane().add(sopra, BorderLayout.NORTH);
        getContentPane().add(tabCliente, BorderLayout.CENTER);
        try {
            comClienti.dbOpenList(Db.getConn(), "select CONCAT(ragione_sociale, ' [', codice, ']'), codice from clie_forn order by ragione_sociale");
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(this, e);
        }
        comClienti.setSelectedIndex(-1);
        comClienti.addActionListener(e -> {
            try {
                if (comClienti.getSelectedKey() != null) {
                    apri(comClienti.getSelectedKey());
                }
            } catch (Exception ex) {
                SwingUtils.showExceptionMessage(this, ex);
            }
        });
        main.events.fireInvoicexEvent(this, 60);
    }

    public void apri(Object codice) throws Exception {
        dati.dbOpen(Db.getConn(), codice);
        main.events.fireInvoicexEvent(this, 61);
    }

    public void salva() throws Exception {
        dati.dbSave(Db.getConn());
    }
}
