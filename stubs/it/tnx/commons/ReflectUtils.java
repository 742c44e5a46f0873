/* Stand-in for the host's ReflectUtils (the host program is not part of this project). */
package it.tnx.commons;

import java.lang.reflect.Method;

public class ReflectUtils {

    /** Runs the static method of that name whose parameters accept the arguments. */
    public static Object runMethod(String className, String methodName, Object[] args) throws Exception {
        for (Method m : Class.forName(className).getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }
}
