/* Part of the host stand-in (the host program is not part of this project): the system class loader of its
 * start (-Djava.system.class.loader), a URLClassLoader so that the plug-ins can add the jars they download. */
package gestioneFatture;

import java.net.URL;
import java.net.URLClassLoader;

public class HostClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public HostClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }
}
