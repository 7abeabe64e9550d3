// Stand-in for the obfuscated MVC library's command interface (ICommand): execute(note).
package org.a.a.a.b;

public interface a_2 {
    /** execute */
    void a(e note);
}
