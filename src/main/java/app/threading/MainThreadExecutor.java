/*
 * Executor with two backends chosen by constructor: the no-argument form posts each task to a
 * Handler on the main looper, the other wraps each task in WrappedRunnable with argument 1 and
 * submits it to the given ExecutorService.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import tasks.WrappedRunnable;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class MainThreadExecutor implements Executor {
    public final int kind;
    public final Object target;

    public MainThreadExecutor() {
        this.kind = 0;
        this.target = new Handler(Looper.getMainLooper());
    }

    public MainThreadExecutor(ExecutorService service) {
        this.kind = 1;
        this.target = service;
    }

    @Override
    public final void execute(Runnable runnable) {
        Executor executor;
        Runnable task;
        switch (this.kind) {
            case 0:
                ((Handler) this.target).post(runnable);
                return;
            default:
                executor = (Executor) this.target;
                task = new WrappedRunnable(runnable, 1);
                break;
        }
        executor.execute(task);
    }
}
