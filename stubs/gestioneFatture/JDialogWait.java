/* Stand-in for the host's wait dialog (the host program is not part of this project). */
package gestioneFatture;

import javax.swing.JDialog;

public class JDialogWait extends JDialog {
}
