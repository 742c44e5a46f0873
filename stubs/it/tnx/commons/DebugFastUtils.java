/* Stand-in for the host's DebugFastUtils (the host program is not part of this project). */
package it.tnx.commons;

public class DebugFastUtils extends DebugUtils {
}
