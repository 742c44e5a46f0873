/* Stand-in for the host's DateUtils (the host program is not part of this project): Italian date formats. */
package it.tnx.commons;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String formatDate(Date d) {
        return d == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(d);
    }

    public static String formatDateIta(Date d) {
        return formatDate(d);
    }

    public static String formatDateTime(Date d) {
        return d == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(d);
    }

    /** month counts from 1. */
    public static Date getDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }
}
