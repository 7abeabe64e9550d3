package com.tordenex.main.service;

import com.tordenex.main.command.InitializeAppCommand;

import org.a.a.a.b.a_2;
import org.a.a.a.b.d;
import org.a.a.a.b.h;

/**
 * The one facade of the app: the registry of commands, proxies and mediators, and the
 * notification bus, with the readable names its callers use.
 */
public class OpenPageFacade extends org.a.a.a.c.b.a_2 {

	private static OpenPageFacade instance;

	protected OpenPageFacade() {
		super();
		a("INITIALIZE_APP", new InitializeAppCommand());
	}

	public static synchronized OpenPageFacade getInstance() {
		if (instance == null) {
			instance = new OpenPageFacade();
		}
		return instance;
	}

	// commands, and the notification that starts them
	public void register(String name, a_2 command) { a(name, command); }
	public void register(String name, Object body) { a(name, body); }
	public void registerCommand(String name, a_2 command) { a(name, command); }
	public void registerProxy(String name, a_2 command) { a(name, command); }
	public void registerProxy(String name, Object body) { a(name, body); }
	public boolean hasCommand(String name) { return e(name); }
	public boolean isProxyRegistered(String name) { return e(name); }
	public void removeInitializer(String name) { d(name); }
	public void unregisterProxy(String name) { d(name); }

	// notifications
	public void sendNotification(String name, Object body) { a(name, body); }
	public void sendNotification(String name, Object body, String type) { a(name, body, type); }
	public void dispatchEvent(String name, Object body) { a(name, body); }

	// proxies
	public h getProxy(String name) { return k(name); }
	public h retrieveProxy(String name) { return k(name); }
	/** A proxy or a mediator under that name. */
	public boolean hasProxy(String name) { return h(name) || i(name); }
	public h removeProxy(String name) { return g(name); }

	// mediators
	public d retrieveMediator(String name) { return j(name); }
	public d removeMediator(String name) { return f(name); }
	public d unregister(String name) { return f(name); }
}
