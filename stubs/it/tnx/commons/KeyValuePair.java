/* Stand-in for the host's KeyValuePair (the host program is not part of this project): a combo item. */
package it.tnx.commons;

public class KeyValuePair {

    public Object key;
    public Object value;

    public KeyValuePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
