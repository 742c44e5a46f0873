/* Stand-in for the interface of the host's licence service (Hessian), which is not part of this project. */
package it.tnx.invoicex;

import it.tnx.invoicex.data.DatiAzienda;

import java.util.Date;
import java.util.Map;

public interface Hservices {

    boolean checkPlugin2(String name, DatiAzienda dati, Date dataUltimoControllo, String version);

    Map checkPlugin3(String name, DatiAzienda dati, Date dataUltimoControllo, String version);
}
