// Stand-in for the obfuscated MVC library's Facade: the one registry of commands, proxies and
// mediators by name, and the synchronous notification bus. Sending a notification runs the command
// registered under its name, then every mediator whose i() lists it, on the caller's thread.
package org.a.a.a.c.b;

import org.a.a.a.b.d;
import org.a.a.a.b.e;
import org.a.a.a.b.h;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {
    private static a_2 instance;

    private final Map<String, org.a.a.a.b.a_2> commands = new LinkedHashMap<>();
    private final Map<String, h> proxies = new LinkedHashMap<>();
    private final Map<String, d> mediators = new LinkedHashMap<>();

    protected a_2() {
        instance = this;
    }

    /** the facade made last */
    public static a_2 W() {
        return instance;
    }

    // commands
    public void a(String name, org.a.a.a.b.a_2 command) { commands.put(name, command); }
    public void d(String name) { commands.remove(name); }
    public boolean e(String name) { return commands.containsKey(name); }

    // proxies
    public void a(h proxy) {
        proxies.put(proxy.X(), proxy);
        proxy.g_();
    }
    public h k(String name) { return proxies.get(name); }
    public boolean h(String name) { return proxies.containsKey(name); }
    public h g(String name) {
        h proxy = proxies.remove(name);
        if (proxy != null) {
            proxy.h_();
        }
        return proxy;
    }

    // mediators
    public void a(d mediator) {
        mediators.put(mediator.W(), mediator);
        mediator.a();
    }
    public d j(String name) { return mediators.get(name); }
    public boolean i(String name) { return mediators.containsKey(name); }
    public d f(String name) {
        d mediator = mediators.remove(name);
        if (mediator != null) {
            mediator.j();
        }
        return mediator;
    }

    // notifications
    public void l(String name) { a(name, null, null); }
    public void a(String name, Object body) { a(name, body, null); }
    public void a(String name, Object body, String type) {
        e note = new org.a.a.a.c.d.a(name, body, type);
        org.a.a.a.b.a_2 command = commands.get(name);
        if (command != null) {
            command.a(note);
        }
        for (d mediator : new ArrayList<>(mediators.values())) {
            String[] interests = mediator.i();
            if (interests != null && Arrays.asList(interests).contains(name)) {
                mediator.a(note);
            }
        }
    }
}
