package com.tordenex.main.command;

import android.app.Activity;

import com.tordenex.errors.ErrorCodeHandler;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.user.UserProxy;

import org.a.a.a.b.e;

/**
 * INITIALIZE_APP: registers the ApplicationMediator, the error-code handler and the user proxy,
 * and reads the stored user. Once it is read, ApplicationMediator routes the start (or hands a
 * waiting deep link launchWithDataScheme).
 */
public class InitializeAppCommand extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {

	@Override
	public void a(e notification) {
		Activity activity = (Activity) notification.b();
		org.a.a.a.c.b.a_2 facade = V();

		ApplicationMediator applicationMediator;
		if (facade.i("ApplicationMediator")) {
			applicationMediator = (ApplicationMediator) facade.j("ApplicationMediator");
		} else {
			applicationMediator = new ApplicationMediator(activity);
			facade.a(applicationMediator);
		}
		applicationMediator.start(activity);
		if (!facade.e("INITIALIZE_EXCEPTION_HANLDER")) {
			facade.a("INITIALIZE_EXCEPTION_HANLDER", new ErrorCodeHandler());
		}

		UserProxy userProxy;
		if (facade.h("USER_PROXY")) {
			userProxy = (UserProxy) facade.k("USER_PROXY");
		} else {
			userProxy = new UserProxy("USER_PROXY");
			facade.a(userProxy);
		}
		userProxy.resume();
	}
}
