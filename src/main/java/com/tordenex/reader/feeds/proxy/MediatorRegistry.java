/*
 * Adds mediator registration to ProxyCallback for the feeds activity.
 */
package com.tordenex.reader.feeds.proxy;

import com.tordenex.main.ProxyCallback;

import org.a.a.a.b.d;

public interface MediatorRegistry extends ProxyCallback {
	void registerMediator(d mediator);
}
