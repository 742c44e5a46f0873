/* Stand-in for the host's DbUtils (the host program is not part of this project): JDBC helpers. */
package it.tnx.commons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

    public static boolean debug = false;

    /** A scrollable result; close it with close(ResultSet). */
    public static ResultSet tryOpenResultSet(Connection conn, String sql) throws SQLException {
        if (debug) {
            System.out.println("sql: " + sql);
        }
        Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        return st.executeQuery(sql);
    }

    public static boolean tryExecQuery(Connection conn, String sql) throws SQLException {
        if (debug) {
            System.out.println("sql: " + sql);
        }
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
        return true;
    }

    public static void close(ResultSet r) {
        try {
            if (r != null) {
                Statement st = r.getStatement();
                r.close();
                if (st != null) {
                    st.close();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Map> getListMap(Connection conn, String sql) throws SQLException {
        ResultSet r = tryOpenResultSet(conn, sql);
        try {
            return righe(r);
        } finally {
            close(r);
        }
    }

    /** The rows of a query whose "?" take the given values, in order. */
    public static List<Map> getListMap(Connection conn, String sql, Object... values) throws SQLException {
        if (debug) {
            System.out.println("sql: " + sql);
        }
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            return righe(st.executeQuery());
        }
    }

    private static List<Map> righe(ResultSet r) throws SQLException {
        List<Map> list = new ArrayList<Map>();
        ResultSetMetaData md = r.getMetaData();
        while (r.next()) {
            Map m = new LinkedHashMap();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                m.put(md.getColumnLabel(i), r.getObject(i));
            }
            list.add(m);
        }
        return list;
    }

    public static List<Map> getListMap(Connection conn, String sql, boolean debugSql) throws SQLException {
        return getListMap(conn, sql);
    }

    /** The first column of every row. */
    public static List getList(Connection conn, String sql) throws SQLException {
        List list = new ArrayList();
        for (Map m : getListMap(conn, sql)) {
            list.add(m.values().iterator().next());
        }
        return list;
    }

    /** The first column of the first row; with no row it throws, unless errorIfMissing is false (then null). */
    public static Object getObject(Connection conn, String sql, boolean errorIfMissing) throws Exception {
        List list = getList(conn, sql);
        if (list.isEmpty()) {
            if (errorIfMissing) {
                throw new Exception("nessun record: " + sql);
            }
            return null;
        }
        return list.get(0);
    }

    public static Object getObject(Connection conn, String sql) throws Exception {
        return getObject(conn, sql, true);
    }

    public static boolean containRows(Connection conn, String sql) throws SQLException {
        return !getListMap(conn, sql).isEmpty();
    }

    /** A SQL literal: null, or the value quoted and escaped (dates as yyyy-MM-dd). */
    public static String sql(Object o) {
        if (o == null) {
            return "null";
        }
        String s;
        if (o instanceof java.util.Date) {
            s = new java.text.SimpleDateFormat(o instanceof java.sql.Date ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(o);
        } else {
            s = o.toString();
        }
        return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** "k1 = v1, k2 = v2" for an insert ... set / update ... set. */
    public static String prepareSqlFromMap(Map m) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append("`").append(e.getKey()).append("` = ").append(sql(e.getValue()));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
}
