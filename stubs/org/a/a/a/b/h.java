// Stand-in for the obfuscated MVC library's proxy interface (IProxy).
package org.a.a.a.b;

public interface h {
    /** the name it is registered under */
    String X();
    /** onRegister */
    void g_();
    /** onRemove */
    void h_();
}
