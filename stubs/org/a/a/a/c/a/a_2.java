// Stand-in for the obfuscated MVC library's SimpleCommand.
package org.a.a.a.c.a;

import org.a.a.a.b.e;

public class a_2 extends org.a.a.a.c.d.b implements org.a.a.a.b.a_2 {
    @Override
    public void a(e note) {
    }
}
