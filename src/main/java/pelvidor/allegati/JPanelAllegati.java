package pelvidor.allegati;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class JPanelAllegati extends javax.swing.JPanel {
    public org.jdesktop.swingworker.SwingWorker worker_anteprima;
    public org.jdesktop.swingx.JXBusyLabel labAllegatiLoading = new org.jdesktop.swingx.JXBusyLabel();
    public javax.swing.JCheckBox allegati_in_email = new javax.swing.JCheckBox();
    public javax.swing.JCheckBox allegati_in_fatturapa = new javax.swing.JCheckBox();
}
