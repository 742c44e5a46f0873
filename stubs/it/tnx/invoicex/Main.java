/* Stand-in for the host's it.tnx.invoicex.Main (the host program is not part of this project): the address of
 * the licence service, read from the host's ini, and the user preferences. */
package it.tnx.invoicex;

import java.util.prefs.Preferences;

public class Main {

    public static String url_server;
    public static Preferences userPrefs = Preferences.userRoot().node("pelvidor-host");
}
