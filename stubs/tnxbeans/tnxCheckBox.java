/* Stand-in for the host's tnxCheckBox (the host program is not part of this project): a check box bound to an
 * 'S'/'N' column. */
package tnxbeans;

import it.tnx.commons.CastUtils;

import javax.swing.JCheckBox;

public class tnxCheckBox extends JCheckBox implements tnxDbCampo {

    private String dbNomeCampo;

    public void setDbNomeCampo(String name) {
        dbNomeCampo = name;
    }

    public String getDbNomeCampo() {
        return dbNomeCampo;
    }

    public void dbCarica(Object v) {
        setSelected(CastUtils.toBoolean(v));
    }

    public Object dbValore() {
        return isSelected() ? "S" : "N";
    }
}
