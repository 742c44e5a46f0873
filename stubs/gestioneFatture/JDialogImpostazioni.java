/* Stand-in for the host's settings dialog (the host program is not part of this project): tabImpostazioni
 * holds the tabs the plug-ins add. It fires 65 once built and 66 when the user saves. */
package gestioneFatture;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JDialogImpostazioni extends JDialog {

    public JTabbedPane tabImpostazioni = new JTabbedPane();
    public JButton butSalva = new JButton("Salva");

    public JDialogImpostazioni(Frame parent, boolean modal) {
        super(parent, "Impostazioni", modal);
        tabImpostazioni.addTab("Generali", new JPanel());
        JPanel bottoni = new JPanel();
        bottoni.add(butSalva);
        butSalva.addActionListener(e -> {
            main.events.fireInvoicexEvent(this, 66);
            dispose();
        });
        getContentPane().add(tabImpostazioni, BorderLayout.CENTER);
        getContentPane().add(bottoni, BorderLayout.SOUTH);
        main.events.fireInvoicexEvent(this, 65);
        pack();
    }
}
