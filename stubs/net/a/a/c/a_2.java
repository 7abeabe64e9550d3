// Stand-in for the obfuscated zip library's ZipException (net.a.a.c.a_2, zip4j-like): the checked
// exception of the net.a.a.a.d stand-in.
package net.a.a.c;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }

    public a_2(String message, Throwable cause) {
        super(message, cause);
    }
}
