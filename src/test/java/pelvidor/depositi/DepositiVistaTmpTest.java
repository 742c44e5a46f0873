package pelvidor.depositi;

import gestioneFatture.*;
import javax.swing.*;
import org.junit.Test;

public class DepositiVistaTmpTest extends pelvidor.HostTest {
    @Test
    public void vista() throws Throwable {
        main.versione = "Professional";
        pelvidor.Main.menupanel = new MenuPanel();
        MainDepositi.init();
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame("prova");
            f.setContentPane(pelvidor.Main.menupanel);
            f.setSize(1200, 900);
            f.setVisible(true);
            pelvidor.Main.menupanel.menMagazzinoDepositi.doClick();
            frmTestDocu d = new frmTestDocu(null, false);
            pelvidor.Main.menupanel.openFrame(d, 500, 300);
            d.setLocation(520, 0);
            frmTestDocu a = new frmTestDocu(null, true);
            pelvidor.Main.menupanel.openFrame(a, 500, 300);
            a.setLocation(520, 320);
            frmTestFatt t = new frmTestFatt(null);
            pelvidor.Main.menupanel.openFrame(t, 500, 250);
            t.setLocation(520, 630);
            try { d.nuovo(); a.nuovo(); t.nuovo(); } catch (Exception e) {}
        });
        SwingUtilities.invokeLater(pelvidor.Main.menupanel.menMagazzinoDepositoStandard::doClick);
        Thread.sleep(1500);
        Runtime.getRuntime().exec(new String[]{"import", "-window", "root", "/tmp/depwd/pro.png"}).waitFor();
    }
}
