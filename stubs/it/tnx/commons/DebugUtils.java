/* Stand-in for the host's DebugUtils (the host program is not part of this project). */
package it.tnx.commons;

public class DebugUtils {

    public static void dump(Object o) {
        System.out.println("dump: " + o);
    }
}
