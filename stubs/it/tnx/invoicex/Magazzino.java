/* Stand-in for the host's Magazzino (the host program is not part of this project). */
package it.tnx.invoicex;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.cu;

public class Magazzino {

    /** More than one warehouse in the data. */
    public static boolean isMultiDeposito() throws Exception {
        return cu.i0(DbUtils.getObject(Db.getConn(), "select count(*) from depositi")) > 1;
    }
}
