package pelvidor.depositi;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class JPanelDeposito extends javax.swing.JPanel {
    public tnxbeans.tnxComboField deposito = new tnxbeans.tnxComboField();
    public tnxbeans.tnxDbPanel pan_deposito = new tnxbeans.tnxDbPanel();
}
