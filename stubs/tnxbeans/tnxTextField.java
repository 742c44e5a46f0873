/* Stand-in for the host's tnxTextField (the host program is not part of this project): a text field bound to a
 * column; "valuta" and "numerico" hold numbers written the Italian way, "data" dates as dd/MM/yyyy. */
package tnxbeans;

import it.tnx.commons.CastUtils;
import it.tnx.commons.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JTextField;

public class tnxTextField extends JTextField implements tnxDbCampo {

    private String dbNomeCampo;
    private String dbTipoCampo = "testo";
    private boolean dbNullSeVuoto;
    private String dbDefault;

    public void setDbNomeCampo(String name) {
        dbNomeCampo = name;
    }

    public String getDbNomeCampo() {
        return dbNomeCampo;
    }

    public void setDbTipoCampo(String type) {
        dbTipoCampo = type;
    }

    public void setDbNullSeVuoto(boolean b) {
        dbNullSeVuoto = b;
    }

    public void setDbDefault(String d) {
        dbDefault = d;
    }

    private DecimalFormat formato() {
        return new DecimalFormat(dbTipoCampo.equals("valuta") ? "#,##0.00" : "0.#####", DecimalFormatSymbols.getInstance(Locale.ITALIAN));
    }

    public void dbCarica(Object v) {
        if (v == null) {
            setText("");
        } else if (dbTipoCampo.equals("data")) {
            setText(DateUtils.formatDate(CastUtils.toDate(v)));
        } else if (dbTipoCampo.equals("valuta") || dbTipoCampo.equals("numerico")) {
            setText(formato().format(CastUtils.toDouble(v)));
        } else {
            setText(String.valueOf(v));
        }
    }

    public Object dbValore() {
        String t = getText().trim();
        if (t.length() == 0) {
            return dbNullSeVuoto || !dbTipoCampo.equals("testo") ? null : "";
        }
        if (dbTipoCampo.equals("data")) {
            java.util.Date d = CastUtils.toDate(t);
            return d == null ? null : new java.sql.Date(d.getTime());
        }
        if (dbTipoCampo.equals("valuta") || dbTipoCampo.equals("numerico")) {
            return CastUtils.toDouble(t);
        }
        return t;
    }
}
