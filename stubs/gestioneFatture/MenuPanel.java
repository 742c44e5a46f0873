/* Stand-in for the host's main panel and menus (the host program is not part of this project). The three
 * items the plug-ins take over have a default action of their own. */
package gestioneFatture;

import it.tnx.commons.SwingUtils;
import it.tnx.invoicex.gui.JDialogExportAcquistiVendite;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class MenuPanel extends JPanel {

    public JMenuBar menuBar = new JMenuBar();
    public JDesktopPane desktop = new JDesktopPane();
    public JLabel labmess2 = new JLabel();
    public JMenuItem menMagazzinoDepositi;
    public JMenuItem menMagazzinoDepositoStandard;
    public JMenuItem menBackupDropbox;

    public MenuPanel() {
        super(new BorderLayout());
        add(desktop, BorderLayout.CENTER);
        add(labmess2, BorderLayout.SOUTH);
        labmess2.setVisible(false);
        JMenu documenti = menu("Documenti");
        voce(documenti, "Fatture di vendita", e -> elenco("Fatture di vendita", "test_fatt", f -> new frmTestFatt(f)));
        voce(documenti, "Fatture di acquisto", e -> elenco("Fatture di acquisto", "test_fatt_acquisto", f -> new frmTestFattAcquisto(f)));
        voce(documenti, "Ordini", e -> elenco("Ordini", "test_ordi", f -> new frmTestOrdine(f)));
        voce(documenti, "DDT di vendita", e -> elenco("DDT di vendita", "test_ddt", f -> new frmTestDocu(f, false)));
        voce(documenti, "DDT di acquisto", e -> elenco("DDT di acquisto", "test_ddt_acquisto", f -> new frmTestDocu(f, true)));
        JMenu anagrafiche = menu("Anagrafiche");
        voce(anagrafiche, "Clienti e fornitori", e -> openFrame(new frmClie(), 700, 500));
        JMenu magazzino = menu("Magazzino");
        ActionListener nonDisponibile = e -> SwingUtils.showInfoMessage(this, "Funzione non disponibile in questa versione");
        menMagazzinoDepositi = voce(magazzino, "Depositi", nonDisponibile);
        menMagazzinoDepositoStandard = voce(magazzino, "Deposito predefinito", nonDisponibile);
        JMenu utilita = menu("Utilità");
        menBackupDropbox = voce(utilita, "Backup e ripristino con Dropbox", nonDisponibile);
        voce(utilita, "Export acquisti/vendite", e -> {
            JDialogExportAcquistiVendite d = new JDialogExportAcquistiVendite(main.getPadreFrame(), true);
            d.setLocationRelativeTo(main.getPadreFrame());
            d.setVisible(true);
        });
        voce(utilita, "Impostazioni", e -> {
            JDialogImpostazioni d = new JDialogImpostazioni(main.getPadreFrame(), true);
            d.setLocationRelativeTo(main.getPadreFrame());
            d.setVisible(true);
        });
    }

    private JMenu menu(String name) {
        return menuBar.add(new JMenu(name));
    }

    private JMenuItem voce(JMenu menu, String name, ActionListener action) {
        JMenuItem item = menu.add(new JMenuItem(name));
        item.addActionListener(action);
        return item;
    }

    private void elenco(String titolo, String tabella, java.util.function.Function<frmElenco, frmDocumento> form) {
        openFrame(new frmElenco(titolo, tabella, form), 700, 400);
    }

    public void openFrame(JInternalFrame frame, int width, int height) {
        frame.setSize(width, height);
        desktop.add(frame);
        frame.setVisible(true);
        try {
            frame.setSelected(true);
        } catch (java.beans.PropertyVetoException e) {
        }
    }

    public void desktopResize() {
        revalidate();
        repaint();
    }
}
