/* Part of the host stand-in (the host program is not part of this project): the registration data that the
 * licence checks read, the company from dati_azienda. */
package gestioneFatture;

import it.tnx.commons.DbUtils;
import it.tnx.commons.cu;
import it.tnx.invoicex.data.DatiAzienda;

import java.util.List;
import java.util.Map;

public class Attivazione {

    public DatiAzienda getDatiAzienda() {
        try {
            List<Map> l = DbUtils.getListMap(Db.getConn(), "select ragione_sociale, email, partita_iva, codice_fiscale from dati_azienda where id = 1");
            Map m = l.get(0);
            return new DatiAzienda(cu.s(m.get("ragione_sociale")), cu.s(m.get("email")), cu.s(m.get("partita_iva")), cu.s(m.get("codice_fiscale")));
        } catch (Exception e) {
            e.printStackTrace();
            return new DatiAzienda("", "", "", "");
        }
    }

    /** null until the program is registered. */
    public Integer getIdRegistrazione() {
        return cu.i(main.fileIni.getValue("attivazione", "idRegistrazione", null));
    }
}
