package pelvidor.depositi;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class JPanelDepositoDdt extends javax.swing.JPanel {
    public tnxbeans.tnxComboField deposito = new tnxbeans.tnxComboField();
    public tnxbeans.tnxComboField deposito_arrivo = new tnxbeans.tnxComboField();
    public tnxbeans.tnxDbPanel pan_deposito = new tnxbeans.tnxDbPanel();
    public javax.swing.JLabel labDepositoPartenza = new javax.swing.JLabel();
    public javax.swing.JLabel labDepositoDestinazione = new javax.swing.JLabel();
}
