/* Stand-in for the host's SortedComboBoxModel (the host program is not part of this project): keeps its items
 * in text order. */
package it.tnx.commons.combo;

import javax.swing.DefaultComboBoxModel;

public class SortedComboBoxModel extends DefaultComboBoxModel {

    public void addElement(Object o) {
        int i = 0;
        while (i < getSize() && String.valueOf(getElementAt(i)).compareToIgnoreCase(String.valueOf(o)) <= 0) {
            i++;
        }
        insertElementAt(o, i);
    }
}
