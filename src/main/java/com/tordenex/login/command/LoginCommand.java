package com.tordenex.login.command;

import android.app.Activity;

import com.tordenex.login.mediator.LoginView;
import com.tordenex.login.mediator.LoginViewMediator;
import com.tordenex.main.ProxyCallback;

import org.a.a.a.b.e;

/**
 *
 * LoginCommand registers the LoginViewMediator, or reuses the one already
 * registered, and hands it to the activity carried by the notification.
 *
 */
public class LoginCommand extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {

    @Override
    public void a(final e event) {

        // Mediator

        LoginView loginViewMediator;

        org.a.a.a.c.b.a_2 facade = V();

        // The reused mediator goes through a() again, which points the ApplicationMediator at the
        // mediator's stored activity.
        if (facade.i("LoginViewMediator")) {
            loginViewMediator = (LoginView) facade
                    .j("LoginViewMediator");
            loginViewMediator.a();

        } else {

            // The event's object must be an Activity here, and in both branches a ProxyCallback,
            // or the casts throw ClassCastException.
            loginViewMediator = new LoginViewMediator(
                    (Activity) event.b());
            facade.a(loginViewMediator);

        }

        // Hand the mediator back to the activity

        ((ProxyCallback) event.b()).onProxyReady(loginViewMediator);

    }

    @Override
    public void a(String functionName){
        this.f_2 = functionName;
    }

}
