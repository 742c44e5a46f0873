/* Stand-in for the host's tnxDbPanel (the host program is not part of this project): a panel whose fields are
 * bound to the columns of one table row, loaded and saved over JDBC, together with the panels linked to it. */
package tnxbeans;

import it.tnx.commons.DbUtils;

import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class tnxDbPanel extends JPanel {

    public static final String DB_INSERIMENTO = "inserimento";
    public static final String DB_MODIFICA = "modifica";
    public static final String DB_LETTURA = "lettura";

    public String dbStato = DB_LETTURA;
    public String dbNomeTabella;
    public String dbChiave = "id";
    public Object dbValoreChiave;
    private final List<tnxDbPanel> collegati = new ArrayList<tnxDbPanel>();

    public void aggiungiDbPanelCollegato(tnxDbPanel panel) {
        collegati.add(panel);
    }

    /** The bound fields of this panel and of the panels linked to it. */
    private List<tnxDbCampo> campi() {
        List<tnxDbCampo> list = new ArrayList<tnxDbCampo>();
        raccogli(this, list);
        for (tnxDbPanel p : collegati) {
            list.addAll(p.campi());
        }
        return list;
    }

    private static void raccogli(Container c, List<tnxDbCampo> list) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof tnxDbCampo && ((tnxDbCampo) comp).getDbNomeCampo() != null) {
                list.add((tnxDbCampo) comp);
            } else if (comp instanceof Container && !(comp instanceof tnxDbPanel)) {
                raccogli((Container) comp, list);
            }
        }
    }

    /** Loads the row with that key into the fields; false when there is none. */
    public boolean dbOpen(Connection conn, Object chiave) throws Exception {
        List<Map> rows = DbUtils.getListMap(conn, "select * from " + dbNomeTabella + " where " + dbChiave + " = ?", chiave);
        if (rows.isEmpty()) {
            return false;
        }
        for (tnxDbCampo c : campi()) {
            c.dbCarica(rows.get(0).get(c.getDbNomeCampo()));
        }
        dbValoreChiave = chiave;
        dbStato = DB_MODIFICA;
        return true;
    }

    public void dbNew() {
        for (tnxDbCampo c : campi()) {
            c.dbCarica(null);
        }
        dbValoreChiave = null;
        dbStato = DB_INSERIMENTO;
    }

    public Map<String, Object> dbValori() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (tnxDbCampo c : campi()) {
            m.put(c.getDbNomeCampo(), c.dbValore());
        }
        return m;
    }

    /** Inserts or updates the row with the values of the fields; a new row's key is kept. */
    public void dbSave(Connection conn) throws Exception {
        Map<String, Object> m = dbValori();
        StringBuilder set = new StringBuilder();
        for (String k : m.keySet()) {
            set.append(set.length() > 0 ? ", `" : "`").append(k).append("` = ?");
        }
        boolean nuovo = dbStato.equals(DB_INSERIMENTO);
        String sql = (nuovo ? "insert into " : "update ") + dbNomeTabella + " set " + set + (nuovo ? "" : " where " + dbChiave + " = ?");
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            for (Object v : m.values()) {
                ps.setObject(i++, v);
            }
            if (!nuovo) {
                ps.setObject(i, dbValoreChiave);
            }
            ps.executeUpdate();
            if (nuovo && dbValoreChiave == null) {
                ResultSet keys = ps.getGeneratedKeys();
                if (keys.next()) {
                    dbValoreChiave = keys.getObject(1);
                }
            }
        }
        dbStato = DB_MODIFICA;
    }
}
