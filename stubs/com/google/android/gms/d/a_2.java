// Stand-in for an obfuscated Google Play services Task (com.google.android.gms.d.a_2): the base
// type of the task class com.google.android.gms.d.e; it holds nothing itself.
package com.google.android.gms.d;

public abstract class a_2<TResult> {
}
