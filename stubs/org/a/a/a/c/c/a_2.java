// Stand-in for the obfuscated MVC library's Mediator: a named controller of one view component
// that handles the notifications its i() lists.
package org.a.a.a.c.c;

import org.a.a.a.b.d;
import org.a.a.a.b.e;

public class a_2 extends org.a.a.a.c.d.b implements d {
    private String mediatorName;
    private Object viewComponent;

    public a_2() {
    }

    public a_2(String name, Object viewComponent) {
        a(name, viewComponent);
    }

    /** stores the name and the view component */
    protected void a(String name, Object viewComponent) {
        this.mediatorName = name;
        this.viewComponent = viewComponent;
    }

    @Override public String W() { return mediatorName; }
    @Override public void a() { }
    @Override public String[] i() { return new String[0]; }
    @Override public void a(e note) { }
    @Override public void j() { }
    @Override public Object U() { return viewComponent; }
}
