// Stand-in for the obfuscated MVC library's notification interface (INotification).
package org.a.a.a.b;

public interface e {
    /** name */
    String a();
    /** body */
    Object b();
    /** type */
    String c();
}
