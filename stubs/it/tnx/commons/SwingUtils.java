/* Stand-in for the host's SwingUtils (the host program is not part of this project): message dialogs and the
 * wait cursor. When "risposta" is set (tests), no dialog is shown: it gets each message and gives the answer. */
package it.tnx.commons;

import java.awt.Component;
import java.awt.Cursor;
import java.util.function.Function;

import javax.swing.JOptionPane;

public class SwingUtils {

    public static Function<String, Boolean> risposta = null;

    private static boolean mostra(Component parent, String msg, String title, int type, boolean yesNo) {
        if (risposta != null) {
            Boolean b = risposta.apply(msg);
            return b != null && b;
        }
        if (yesNo) {
            return JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION, type) == JOptionPane.YES_OPTION;
        }
        JOptionPane.showMessageDialog(parent, msg, title, type);
        return true;
    }

    public static void showErrorMessage(Component parent, String msg) {
        showErrorMessage(parent, msg, "Errore");
    }

    public static void showErrorMessage(Component parent, String msg, String title) {
        mostra(parent, msg, title, JOptionPane.ERROR_MESSAGE, false);
    }

    public static void showErrorMessage(Component parent, String msg, boolean html) {
        showErrorMessage(parent, msg, "Errore");
    }

    public static void showErrorMessage(Component parent, String msg, String title, boolean html) {
        showErrorMessage(parent, msg, title);
    }

    public static void showInfoMessage(Component parent, String msg) {
        mostra(parent, msg, "Informazione", JOptionPane.INFORMATION_MESSAGE, false);
    }

    public static void showExceptionMessage(Component parent, Throwable t) {
        t.printStackTrace();
        showErrorMessage(parent, "Errore: " + t);
    }

    public static boolean showYesNoMessage(Component parent, String msg) {
        return showYesNoMessage(parent, msg, "Attenzione");
    }

    public static boolean showYesNoMessage(Component parent, String msg, String title) {
        return mostra(parent, msg, title, JOptionPane.QUESTION_MESSAGE, true);
    }

    public static void mouse_wait(Component c) {
        if (c != null) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    public static void mouse_def(Component c) {
        if (c != null) {
            c.setCursor(Cursor.getDefaultCursor());
        }
    }
}
