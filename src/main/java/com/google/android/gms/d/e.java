package com.google.android.gms.d;

import com.google.android.gms.common.internal.p;

import javax.annotation.concurrent.GuardedBy;

/**
 * A task whose result or exception is set by its owner.
 *
 * <p>{@code a(Object)} and {@code a(Exception)} fail if the task is already complete, while
 * {@code b(Object)} and {@code b(Exception)} return {@code false} instead.
 *
 * @param <TResult> The type of the results from this task.
 */
final class e<TResult> extends a_2<TResult> {
    private final Object a = new Object();
    private final d<TResult> b = new d<>();
    @GuardedBy("mLock")
    private boolean c;
    @GuardedBy("mLock")
    private TResult d;
    @GuardedBy("mLock")
    private Exception e;

    public final void a(TResult result) {
        synchronized (a) {
            // Throws if already complete, before anything is written, so the first result or
            // exception is kept.
            a();
            // The flag is set under the same lock as the result, so the two are always seen
            // together.
            c = true;
            this.d = result;
        }

        // Listeners are notified after this task's lock is released.
        b.a(this);
    }

    public final boolean b(TResult result) {
        synchronized (a) {
            // First completion wins: a later call leaves the result unchanged and returns false
            // instead of throwing.
            if (c) {
                return false;
            }
            c = true;
            this.d = result;
        }

        b.a(this);

        return true;
    }

    public final void a(Exception exception) {
        // A null exception is rejected before locking, so the task state is never touched.
        p.a(exception, "Exception must not be null");
        synchronized (a) {
            a();
            c = true;
            this.e = exception;
        }

        b.a(this);
    }

    public final boolean b(Exception exception) {
        p.a(exception, "Exception must not be null");
        synchronized (a) {
            if (c) {
                return false;
            }
            c = true;
            this.e = exception;
        }

        b.a(this);

        return true;
    }

    /**
     * Fails if the task is already complete, since its result and exception cannot be changed.
     */
    @GuardedBy("mLock")
    private final void a() {
        p.a(!c, "Task is already complete");
    }
}
