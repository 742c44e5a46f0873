/* Stand-in for the host's user permissions (the host program is not part of this project). */
package it.tnx.accessoUtenti;

public class Permesso {

    public static final int PERMESSO_FIDO = 30;
    public static final int PERMESSO_TIPO_LETTURA = 1;
    public static final int PERMESSO_TIPO_SCRITTURA = 2;
}
