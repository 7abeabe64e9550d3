// Stand-in for the obfuscated MVC library's notifier: the base of commands, mediators and proxies,
// which reach the one facade and send notifications through it.
package org.a.a.a.c.d;

public abstract class b {
    /** the multiton key (initializeNotifier) */
    protected String f_2;

    public void a(String key) {
        f_2 = key;
    }

    /** the facade */
    public org.a.a.a.c.b.a_2 V() {
        return org.a.a.a.c.b.a_2.W();
    }

    public void v(String name) {
        V().l(name);
    }

    public void b(String name, Object body) {
        V().a(name, body);
    }

    public void a(String name, Object body, String type) {
        V().a(name, body, type);
    }
}
