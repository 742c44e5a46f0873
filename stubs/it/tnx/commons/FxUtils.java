/* Stand-in for the host's FxUtils (the host program is not part of this project): a short highlight. */
package it.tnx.commons;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Timer;

public class FxUtils {

    public static void fadeBackground(final Component c, Color color) {
        final Color orig = c.getBackground();
        c.setBackground(color);
        Timer t = new Timer(1000, e -> c.setBackground(orig));
        t.setRepeats(false);
        t.start();
    }
}
