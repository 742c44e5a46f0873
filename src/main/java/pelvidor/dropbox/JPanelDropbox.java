package pelvidor.dropbox;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class JPanelDropbox extends javax.swing.JPanel {
    public void init() { }
}
