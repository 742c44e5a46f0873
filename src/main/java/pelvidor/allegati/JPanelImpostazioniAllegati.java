package pelvidor.allegati;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class JPanelImpostazioniAllegati extends javax.swing.JPanel {
    public javax.swing.JComboBox comTipoSalvataggioAllegati = new javax.swing.JComboBox();
    public javax.swing.JTextField texImpoSmbServer = new javax.swing.JTextField();
    public javax.swing.JTextField texImpoSmbUsername = new javax.swing.JTextField();
    public javax.swing.JTextField texImpoSmbPassword = new javax.swing.JTextField();
    public javax.swing.JTextField texImpoSmbDir = new javax.swing.JTextField();
}
