/* Stand-in for the host's InvoicexUtil6 (the host program is not part of this project), called by name: the
 * title of the attachment tab with the count, and the host's own set-up of the attachment table (plain here). */
package it.tnx.invoicex;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public class InvoicexUtil6 {

    public static void initAllegati(JTable tabAllegati, JTabbedPane panTab, JPanel panAllegati) {
    }

    public static void aggiornaTitleAllegati(Integer count, JTabbedPane panTab, JPanel panAllegati) {
        int i = panTab.indexOfComponent(panAllegati);
        if (i >= 0) {
            panTab.setTitleAt(i, count != null && count > 0 ? "Allegati (" + count + ")" : "Allegati");
        }
    }
}
