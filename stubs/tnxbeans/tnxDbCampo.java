/* Stand-in for the host's data-bound field beans (the host program is not part of this project): what a
 * tnxDbPanel needs of a field bound to a column. */
package tnxbeans;

interface tnxDbCampo {

    String getDbNomeCampo();

    void dbCarica(Object value);

    Object dbValore();
}
