package pelvidor.depositi;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class JDialogDepositoStandard extends javax.swing.JDialog {
    public JDialogDepositoStandard(java.awt.Frame parent, boolean modal) { super(parent, modal); }
}
