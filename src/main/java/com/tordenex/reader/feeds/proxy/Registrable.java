/*
 * One-method contract for registerObserver, a name FeedsProxy also uses.
 */
package com.tordenex.reader.feeds.proxy;

public interface Registrable {
	void registerObserver();
}
