/*
 * Scans the local IPv4 subnets for hosts that accept a connection on port 445 and lets the user
 * pick one as the SMB server in the attachments settings panel. The constructor collects the IPv4
 * addresses of the network interface that holds the local host address and passes them to
 * checkHosts. checkHosts runs a SwingWorker that tries every address .1 to .254 under each prefix.
 * It publishes the loop counter as an Integer for the progress bar and each reachable host's name
 * as a String, and process adds each name to the list once. Clicking an entry copies it into the
 * panel's texImpoSmbServer field and closes the dialog.
 */
package pelvidor.allegati;

import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;

import java.awt.Dialog;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingworker.SwingWorker;

public class JDialogNetscan extends JDialog {

    JDialogImpostazioni padre;
    JPanelImpostazioniAllegati panelImpoAllegati;

    /**
     * parent must be a JDialogImpostazioni, because it is cast below. Any failure while finding
     * the local addresses is printed, and the dialog is left with an empty list.
     */
    public JDialogNetscan(Dialog parent, boolean modal, JPanelImpostazioniAllegati panel) {
        super(parent, modal);
        initComponents();
               
        padre = (JDialogImpostazioni) parent;
        panelImpoAllegati = panel;
        lstIndirizzi.setModel(new DefaultListModel());

        try {
            InetAddress localHost = Inet4Address.getLocalHost();
            // Only the interface that carries the address the local host name resolves to is
            // scanned, not every interface on the machine.
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

            ArrayList<InetAddress> myaddr = new ArrayList<InetAddress>();

            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                // only IPv4 addresses have the dotted subnet scanned below
                if (addr instanceof Inet4Address) {
                    myaddr.add(addr);
                }
            }

            int i = 0;
            for (InetAddress addr : myaddr) {
                i++;

                String myIpAddress = addr.getHostAddress();
                String subnet = myIpAddress.substring(
                        0,
                        myIpAddress.lastIndexOf(".")
                );

            }

            checkHosts(myaddr);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The list stays disabled until done() runs, so no entry can be picked while results are still
     * arriving; myaddr is final because the anonymous worker reads it.
     */
    public void checkHosts(final ArrayList<InetAddress> myaddr) {
        final JDialogNetscan dialogPadre = this;
        DefaultListModel listModel = (DefaultListModel) lstIndirizzi.getModel();
        listModel.clear();

        lstIndirizzi.setEnabled(false);


        SwingWorker work = new SwingWorker<Void, Object>() {

            // Runs on the event thread after doInBackground returns or throws: it resets the
            // cursor of the main window and enables the list again.
            protected void done() {

                status.setText("scansione completata");
                SwingUtils.mouse_def(main.getPadreWindow());

                lstIndirizzi.setEnabled(true);

            }

            protected Void doInBackground() throws Exception {
                // The progress maximum is 255 per address, and the value published is the loop
                // counter. The bar is set on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progress.setMaximum(myaddr.size() * 255);
                        progress.setValue(0);
                        progress.setIndeterminate(false);
                        status.setText("Inizio scansione");
                    }
                });

                ArrayList<String> tutti = new ArrayList<String>();
                for (InetAddress addr : myaddr) {
                    String myIpAddress = addr.getHostAddress();
                    String subnet = myIpAddress.substring(
                            0,
                            myIpAddress.lastIndexOf(".")
                    );

                    for (int i = 1; i < 255; i++) {
                        String host = subnet + "." + i;
                        tutti.add(host);
                    }
                }

                // Connect timeout in milliseconds; if all 254 hosts under one prefix time out, the
                // probes take about 254 * 25 = 6350 ms.
                int timeout = 25;
                int i;
                for (i = 1; i < myaddr.size() * 255; i++) {

                    // The counter is published before each probe, so the bar moves forward for
                    // unreachable hosts as well.
                    publish(i);
                    String host = tutti.get(i - 1);
                    try {

                        // probe the SMB port to find file servers
                        Socket s = new Socket();
                        s.connect(new InetSocketAddress(host, 445), timeout);
                        s.close();

                        // Reverse lookup of the address that answered; when no name is found,
                        // getHostName returns the address text, so the list then shows the IP.
                        String hostname = InetAddress.getByName(host).getHostName();
                        publish(hostname);
                    } catch (Exception ex) {
                        // A refused or timed-out connection, or a failed lookup, is only logged,
                        // and the scan goes on to the next host.
                        System.out.println(host + " non raggiungibile");
                    }
                }
                return null;

            }

            // Several published values can arrive in one call, mixed: Integers move the bar, and
            // Strings are added only when not already listed, so a name found twice appears once.
            protected void process(List chunks) {


                for (Object o : chunks) {
                    if (o instanceof Integer) {
                        status.setText("Scansione in corso ...");
                        progress.setValue((Integer) o);
                    } else if (o instanceof String) {


                        try {
                            DefaultListModel listModel = (DefaultListModel) lstIndirizzi.getModel();
                            if (!listModel.contains(o)) {
                                listModel.addElement(o);
                            }
                        } catch (Exception e) {
                            SwingUtils.showExceptionMessage(dialogPadre, e);
                        }

                    }
                }
            }
        };


        work.execute();

    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        status = new JLabel();
        progress = new JProgressBar();
        jScrollPane1 = new JScrollPane();
        lstIndirizzi = new JList();
        jLabel1 = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Seleziona server");

        status.setHorizontalAlignment(SwingConstants.CENTER);
        status.setText("Scansione in corso..");

        lstIndirizzi.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lstIndirizziMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(lstIndirizzi);

        jLabel1.setText("Server/Nas trovati");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(status, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(progress, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(status)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(progress, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 216, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void lstIndirizziMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lstIndirizziMouseClicked
        // A click that leaves nothing selected returns without closing, so the dialog stays open
        // until an actual entry is picked.
        Object selectedValue = lstIndirizzi.getSelectedValue();
        if (selectedValue == null) {
            return;
        }
        String selected = selectedValue.toString();
        panelImpoAllegati.texImpoSmbServer.setText(selected);
        this.dispose();
        this.setVisible(false);
    }//GEN-LAST:event_lstIndirizziMouseClicked
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JList lstIndirizzi;
    private JProgressBar progress;
    private JLabel status;
    // End of variables declaration//GEN-END:variables
}
