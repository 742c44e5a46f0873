package pelvidor.xmlpa;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class MainXmlPa {
    public static void init() throws Throwable { }
}
