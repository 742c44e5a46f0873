package pelvidor.depositi;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class frmDepositi extends javax.swing.JInternalFrame {
}
