// Stand-in for the obfuscated Fabric entry point (b.a.a.a.c_2): a(Context, kits) is Fabric.with,
// so it hands on to the io.fabric.sdk.android.Fabric stand-in.
package b.a.a.a;

import android.content.Context;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class c_2 {
    /** Fabric.with */
    public static Fabric a(Context context, Kit... kits) {
        return Fabric.with(context, kits);
    }
}
