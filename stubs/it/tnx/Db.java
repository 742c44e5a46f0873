/* Stand-in for the host's database access (the host program is not part of this project): one shared JDBC
 * connection to the database named in the host's ini, section "db". */
package it.tnx;

import gestioneFatture.main;

import it.tnx.commons.DbUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;

public class Db {

    private static Connection conn;

    /** The shared connection; a failure to connect is unchecked. */
    public static synchronized Connection getConn() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = getConnection();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return conn;
    }

    /** A new connection of its own. */
    public static Connection getConnection() throws SQLException {
        String url = "jdbc:mysql://" + main.fileIni.getValue("db", "server", "127.0.0.1") + ":"
                + main.fileIni.getValue("db", "porta", "3306") + "/" + main.fileIni.getValue("db", "nome_database", "gestionale")
                + "?useUnicode=true&characterEncoding=UTF-8&zeroDateTimeBehavior=convertToNull&useSSL=false";
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        return DriverManager.getConnection(url, main.fileIni.getValue("db", "user", "gestionale"), main.fileIni.getValue("db", "pwd", ""));
    }

    public static ResultSet openResultSet(Connection c, String sql) throws SQLException {
        return DbUtils.tryOpenResultSet(c, sql);
    }

    public static ResultSet openResultSet(String sql) throws SQLException {
        return openResultSet(getConn(), sql);
    }

    public static String nz(String value, String ifNull) {
        return value == null ? ifNull : value;
    }

    /** A quoted SQL literal of the value for the given java.sql.Types, or null. */
    public static String pc(Object value, int type) {
        if (value == null) {
            return "null";
        }
        if (type == Types.DATE && value instanceof java.util.Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd").format(value) + "'";
        }
        return DbUtils.sql(value);
    }
}
