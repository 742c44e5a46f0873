/* Stand-in for the host's short-named JDBC helper (the host program is not part of this project). */
package it.tnx.commons;

public class dbu extends DbUtils {
}
