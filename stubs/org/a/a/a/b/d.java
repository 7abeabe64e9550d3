// Stand-in for the obfuscated MVC library's mediator interface (IMediator).
package org.a.a.a.b;

public interface d {
    /** the name it is registered under */
    String W();
    /** onRegister */
    void a();
    /** the notification names it handles */
    String[] i();
    /** handleNotification */
    void a(e note);
    /** onRemove */
    void j();
    /** the view component */
    Object U();
}
