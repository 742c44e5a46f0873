/* Stand-in for the host's it.tnx.Util (the host program is not part of this project). */
package it.tnx;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Util {

    public static double round(double value, int decimals) {
        return new BigDecimal(String.valueOf(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
