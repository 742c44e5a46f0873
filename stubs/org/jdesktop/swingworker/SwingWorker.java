/*
 * Stand-in for the swing-worker 1.1 SwingWorker: the served build has a protected publish(),
 * and the plug-ins call it from outside the worker. Hands every call on to javax.swing.SwingWorker.
 */
package org.jdesktop.swingworker;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Unlike swing-worker, no progress, state, isDone, property-change or timed get methods here.
 */
public abstract class SwingWorker<T, V> {

    private class Delegate extends javax.swing.SwingWorker<T, V> {
        protected T doInBackground() throws Exception {
            return SwingWorker.this.doInBackground();
        }

        protected void process(List<V> chunks) {
            SwingWorker.this.process(chunks);
        }

        protected void done() {
            SwingWorker.this.done();
        }

        void send(V[] chunks) {
            publish(chunks);
        }
    }

    private final Delegate worker = new Delegate();

    protected abstract T doInBackground() throws Exception;

    protected void process(List<V> chunks) {
    }

    protected void done() {
    }

    @SafeVarargs
    public final void publish(V... chunks) {
        worker.send(chunks);
    }

    public final void execute() {
        worker.execute();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return worker.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return worker.isCancelled();
    }

    public final T get() throws InterruptedException, ExecutionException {
        return worker.get();
    }
}
