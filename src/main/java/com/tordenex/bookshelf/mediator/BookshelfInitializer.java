/*
 * Supplies the bookshelf screen with a BookshelfController: a(e) picks or builds the controller
 * registered under "BookshelfViewMediator" and hands it to the context's ProxyCallback, while
 * a(String) only stores its key.
 */
package com.tordenex.bookshelf.mediator;

import android.app.Activity;

import com.tordenex.bookshelf.mediator2.BookshelfController;
import com.tordenex.bookshelf.mediator2.BookshelfViewMediator;
import com.tordenex.main.ProxyCallback;

import org.a.a.a.b.e;

public class BookshelfInitializer extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {


    @Override
    public void a(e context) {
        org.a.a.a.c.b.a_2 registry = V();
        BookshelfController controller;
        // Reuse the registered bookshelf mediator, otherwise create and register a new one
        if (registry.i("BookshelfViewMediator")) {
            controller = (BookshelfController) registry.j("BookshelfViewMediator");
            controller.a();
        } else
        {
            // The same object from context.b() is cast to Activity here and to ProxyCallback
            // below, so it must be both or a ClassCastException follows.
            controller = new BookshelfViewMediator((Activity)context.b());
            registry.a(controller);
        }

        ((ProxyCallback)context.b()).onProxyReady(controller);
    }


    @Override
    public void a(String key) {
        this.f_2 = key;
    }
}
