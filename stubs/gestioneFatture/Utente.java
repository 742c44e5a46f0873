/* Part of the host stand-in (the host program is not part of this project): the logged-in user. Every
 * permission is granted unless "permessi" maps it to a lower type (Permesso.PERMESSO_TIPO_*). */
package gestioneFatture;

import java.util.HashMap;
import java.util.Map;

public class Utente {

    public Map<Integer, Integer> permessi = new HashMap<Integer, Integer>();

    public int getIdUtente() {
        return 1;
    }

    public String getNomeUtente() {
        return "admin";
    }

    public boolean getPermesso(int permesso, int tipo) {
        Integer max = permessi.get(permesso);
        return max == null || tipo <= max;
    }
}
