// Stand-in for obfuscated Google Play services preconditions (com.google.android.gms.common.internal.p).
package com.google.android.gms.common.internal;

public final class p {
    private p() {
    }

    /** checkNotNull: returns reference, or throws NullPointerException with the message. */
    public static <T> T a(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /** checkState: throws IllegalStateException with the message unless expression holds. */
    public static void a(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }
}
