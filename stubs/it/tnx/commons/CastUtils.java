/* Stand-in for the host's CastUtils (the host program is not part of this project): value conversions. */
package it.tnx.commons;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CastUtils {

    public static String toString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    public static Integer toInteger(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? 1 : 0;
        }
        try {
            return new BigDecimal(o.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long toLong(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        Integer i = toInteger(o);
        return i == null ? null : i.longValue();
    }

    public static Double toDouble(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        String s = o.toString().trim();
        if (s.indexOf(',') >= 0) {
            s = s.replace(".", "").replace(',', '.');
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 'S', "true", "1", Boolean.TRUE and non-zero numbers are true. */
    public static boolean toBoolean(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = o.toString().trim();
        return s.equalsIgnoreCase("S") || s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("si");
    }

    /** Dates as Date, or text as dd/MM/yyyy, dd/MM/yy or yyyy-MM-dd. */
    public static Date toDate(Object o) {
        if (o == null || o instanceof Date) {
            return (Date) o;
        }
        String s = o.toString().trim();
        String[] formats = s.indexOf('-') > 0 ? new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"} : new String[]{"dd/MM/yyyy", "dd/MM/yy"};
        for (String f : formats) {
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setLenient(false);
            try {
                return df.parse(s);
            } catch (ParseException e) {
            }
        }
        return null;
    }
}
