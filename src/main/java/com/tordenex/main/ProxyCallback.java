package com.tordenex.main;

import org.a.a.a.b.d;

/**
 * Implemented by the screens that a command hands their mediator once it is registered.
 */
public interface ProxyCallback {

	void onProxyReady(d mediator);
}
