/*
 * Delegating Runnable. run forwards to the wrapped task on whatever thread calls it, and the
 * wrapped task's exceptions pass through unchanged.
 */
package tasks;

/**
 * Runnable that runs the runnable it wraps.
 */
public final class WrappedRunnable implements Runnable {
    public final Runnable runnable;

    /** The kind tags the caller; every kind runs the wrapped runnable. */
    public WrappedRunnable(Runnable runnable, int kind) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
