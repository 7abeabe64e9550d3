// Stand-in: the MVC library's Proxy under readable names (the same class as org.a.a.a.c.e.a_2).
package org.mvc.framework.core.patterns.presenter;

public class PresenterBase extends org.a.a.a.c.e.a_2 {
    protected String name;

    public PresenterBase(String name) {
        super(name);
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected void b(String name) {
        super.b(name);
        initialize(name);
    }

    /** set-up hook, run when the proxy is registered */
    protected void initialize(String name) {
    }

    protected void notifyChange(String name) {
        v(name);
    }

    protected void notifyChange(String name, Object body) {
        b(name, body);
    }
}
