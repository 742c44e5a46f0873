/* Stand-in for the host's company data bean (the host program is not part of this project). */
package it.tnx.invoicex.data;

import java.io.Serializable;

public class DatiAzienda implements Serializable {

    private String ragione_sociale;
    private String email;
    private String partita_iva;
    private String codice_fiscale;

    public DatiAzienda(String ragione_sociale, String email, String partita_iva, String codice_fiscale) {
        this.ragione_sociale = ragione_sociale;
        this.email = email;
        this.partita_iva = partita_iva;
        this.codice_fiscale = codice_fiscale;
    }

    public String getRagione_sociale() {
        return ragione_sociale;
    }

    public String getEmail() {
        return email;
    }

    public String getPartita_iva() {
        return partita_iva;
    }

    public String getCodice_fiscale() {
        return codice_fiscale;
    }
}
