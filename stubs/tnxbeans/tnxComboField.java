/* Stand-in for the host's tnxComboField (the host program is not part of this project): a combo of
 * (text, key) items, bound to a column through the key of the chosen item. */
package tnxbeans;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JComboBox;

public class tnxComboField extends JComboBox implements tnxDbCampo {

    private String dbNomeCampo;

    static class Voce {
        final String testo;
        final Object chiave;

        Voce(String testo, Object chiave) {
            this.testo = testo;
            this.chiave = chiave;
        }

        public String toString() {
            return testo;
        }
    }

    public void setDbNomeCampo(String name) {
        dbNomeCampo = name;
    }

    public String getDbNomeCampo() {
        return dbNomeCampo;
    }

    public void dbAddElement(String testo, Object chiave) {
        addItem(new Voce(testo, chiave));
    }

    /** Adds an item for each row: first column the text, second the key. */
    public void dbOpenList(Connection conn, String sql) {
        try (Statement st = conn.createStatement(); ResultSet r = st.executeQuery(sql)) {
            while (r.next()) {
                dbAddElement(r.getString(1), r.getObject(2));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Chooses the item with that key, or none. */
    public void dbTrovaKey(Object chiave) {
        for (int i = 0; i < getItemCount(); i++) {
            Object k = ((Voce) getItemAt(i)).chiave;
            if (k != null && chiave != null && k.toString().equals(chiave.toString())) {
                setSelectedIndex(i);
                return;
            }
        }
        setSelectedIndex(-1);
    }

    public Object getSelectedKey() {
        Object o = getSelectedItem();
        return o instanceof Voce ? ((Voce) o).chiave : null;
    }

    public void dbCarica(Object v) {
        dbTrovaKey(v);
    }

    public Object dbValore() {
        return getSelectedKey();
    }
}
