// Stand-in for the obfuscated MVC library's notification (name, body, type).
package org.a.a.a.c.d;

import org.a.a.a.b.e;

public class a implements e {
    private final String name;
    private final Object body;
    private final String type;

    public a(String name, Object body, String type) {
        this.name = name;
        this.body = body;
        this.type = type;
    }

    @Override public String a() { return name; }
    @Override public Object b() { return body; }
    @Override public String c() { return type; }
}
