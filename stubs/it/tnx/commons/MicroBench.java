/* Stand-in for the host's MicroBench (the host program is not part of this project): prints elapsed times. */
package it.tnx.commons;

public class MicroBench {

    private long t = System.currentTimeMillis();
    private final boolean quiet;

    public MicroBench() {
        this(false);
    }

    public MicroBench(boolean quiet) {
        this.quiet = quiet;
    }

    public void start() {
        t = System.currentTimeMillis();
    }

    public void out(String what) {
        if (!quiet) {
            System.out.println(what + ": " + (System.currentTimeMillis() - t) + "ms");
        }
    }
}
