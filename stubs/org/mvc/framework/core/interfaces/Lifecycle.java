// Stand-in: the MVC library's proxy interface under its readable name (the same as org.a.a.a.b.h).
package org.mvc.framework.core.interfaces;

public interface Lifecycle extends org.a.a.a.b.h {
    void setName(String name);
}
