/* Stand-in for the host's FormatUtils (the host program is not part of this project). */
package it.tnx.commons;

import java.text.SimpleDateFormat;

public class FormatUtils {

    /** A date as yyyy-MM-dd, or "" when it is not a date. */
    public static String formatMysqlDate(Object date) {
        java.util.Date d = CastUtils.toDate(date);
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
