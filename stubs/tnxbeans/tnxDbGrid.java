/* Stand-in for the host's tnxDbGrid (the host program is not part of this project): the table of a document
 * list. */
package tnxbeans;

import javax.swing.JTable;

public class tnxDbGrid extends JTable {

    public int getColumnByName(String name) {
        return getColumnModel().getColumnIndex(name);
    }
}
