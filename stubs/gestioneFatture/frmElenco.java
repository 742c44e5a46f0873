/* Stand-in for the host's document lists (the host program is not part of this project): the documents of one
 * table in a grid with an "Allegati" column; opens them in their form. */
package gestioneFatture;

import it.tnx.commons.DbUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import tnxbeans.tnxDbGrid;

public class frmElenco extends JInternalFrame {

    public tnxDbGrid griglia = new tnxDbGrid();
    final String tabella;
    private final Function<frmElenco, frmDocumento> form;

    public frmElenco(String titolo, String tabella, Function<frmElenco, frmDocumento> form) {
        super(titolo, true, true, true, true);
        this.tabella = tabella;
        this.form = form;
        JPanel bottoni = new JPanel();
        JButton nuovo = new JButton("Nuovo");
        nuovo.addActionListener(e -> apri(null));
        bottoni.add(nuovo);
        getContentPane().add(bottoni, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(griglia), BorderLayout.CENTER);
        griglia.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && griglia.getSelectedRow() >= 0) {
                    apri(cu.i(griglia.getValueAt(griglia.getSelectedRow(), griglia.getColumnByName("id"))));
                }
            }
        });
        aggiorna();
    }

    public void aggiorna() {
        DefaultTableModel model = new DefaultTableModel(new Object[]{"id", "Serie", "Numero", "Data", "Cliente", "Totale", "Allegati"}, 0) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        try {
            List<Map> rows = DbUtils.getListMap(Db.getConn(), "select t.id, t.serie, t.numero, t.data, t.cliente, t.totale,"
                    + " exists(select 1 from files_documenti f where f.tabella_doc = ? and f.id_doc = t.id) as allegati"
                    + " from " + tabella + " t order by t.data, t.numero", tabella);
            for (Map m : rows) {
                model.addRow(new Object[]{m.get("id"), m.get("serie"), m.get("numero"), m.get("data"), m.get("cliente"), m.get("totale"), cu.toBoolean(m.get("allegati"))});
            }
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(this, e);
        }
        griglia.setModel(model);
    }

    /** Opens the document with that id, or a new one for null. */
    public frmDocumento apri(Integer id) {
        frmDocumento frm = form.apply(this);
        main.getPadrePanel().openFrame(frm, 800, 600);
        try {
            if (id == null) {
                frm.nuovo();
            } else {
                frm.apri(id);
            }
        } catch (Exception e) {
            SwingUtils.showExceptionMessage(this, e);
        }
        return frm;
    }
}
