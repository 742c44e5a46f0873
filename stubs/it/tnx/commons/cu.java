/* Stand-in for the host's short-named conversion helper (the host program is not part of this project). */
package it.tnx.commons;

public class cu extends CastUtils {

    public static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static Integer i(Object o) {
        return toInteger(o);
    }

    public static int i0(Object o) {
        Integer i = toInteger(o);
        return i == null ? 0 : i;
    }

    public static long l0(Object o) {
        Long l = toLong(o);
        return l == null ? 0 : l;
    }

    public static Double d(Object o) {
        return toDouble(o);
    }

    public static Double d0(Object o) {
        Double d = toDouble(o);
        return d == null ? 0d : d;
    }
}
