package pelvidor.fido;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class MainFido {
    public static void init() throws Throwable { }
}
