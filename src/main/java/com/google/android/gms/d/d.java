package com.google.android.gms.d;

import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Runs the queued listeners against a task in queue order, with only one thread dispatching at a time.
 */
final class d<TResult> {
    @GuardedBy("mLock")
    private Queue<c_2<TResult>> b;
    @GuardedBy("mLock")
    private boolean c;
    private final Object a = new Object();

    public final void a(a_2<TResult> task) {
        synchronized (a) {
            if (b != null) {
                // The flag c lets only one thread drain the queue; a concurrent caller returns at
                // once.
                if (!c) {
                    c = true;
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        while (true) {
            c_2<TResult> listener;
            synchronized (a) {
                listener = b.poll();
                if (listener == null) {
                    c = false;
                    return;
                }
            }

            // Each listener runs outside the lock, so other threads are not blocked while it runs.
            listener.a(task);
        }
    }
}
