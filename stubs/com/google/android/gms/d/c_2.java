// Stand-in for an obfuscated Google Play services task listener (com.google.android.gms.d.c_2):
// what com.google.android.gms.d.d runs against a completed task.
package com.google.android.gms.d;

interface c_2<TResult> {
    void a(a_2<TResult> task);
}
