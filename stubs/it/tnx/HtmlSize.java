/* Stand-in for the host's HtmlSize (the host program is not part of this project): the size a label needs. */
package it.tnx;

import java.awt.Dimension;

import javax.swing.JLabel;

public class HtmlSize {

    public static Dimension getSizeJLabel(String text) {
        return new JLabel(text).getPreferredSize();
    }
}
