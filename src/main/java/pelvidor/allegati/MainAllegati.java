package pelvidor.allegati;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class MainAllegati {
    public static void init() throws Throwable { }
}
