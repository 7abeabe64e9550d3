// Stand-in for the obfuscated MVC library's Proxy: a named model; b(name) is its set-up hook,
// run each time the proxy is registered.
package org.a.a.a.c.e;

import org.a.a.a.b.h;

public class a_2 extends org.a.a.a.c.d.b implements h {
    private String proxyName;
    protected Object data;

    public a_2() {
    }

    public a_2(String name) {
        this.proxyName = name;
    }

    public a_2(String name, Object data) {
        a(name, data);
    }

    protected void a(String name, Object data) {
        this.proxyName = name;
        this.data = data;
    }

    /** set-up hook */
    protected void b(String name) {
    }

    @Override public String X() { return proxyName; }
    @Override public void g_() { b(proxyName); }
    @Override public void h_() { }
}
