/* Stand-in for the host's number formats (the host program is not part of this project): ne22 and ne25 give a
 * point-separated number with 2 decimals, or with 2 to 5 decimals, without grouping. */
package it.tnx.commons;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class fu {

    public static String ne22(Object o) {
        return format(o, "0.00");
    }

    public static String ne25(Object o) {
        return format(o, "0.00###");
    }

    private static String format(Object o, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(cu.d0(o));
    }
}
