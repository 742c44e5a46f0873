/* Stand-in for the host's gestioneFatture.Db (the host program is not part of this project). */
package gestioneFatture;

import java.sql.Connection;

public class Db {

    public static Connection getConn() {
        return it.tnx.Db.getConn();
    }
}
