/*
 * Extends ProxyCallback with a handleEvent method that takes a d event.
 */
package com.tordenex.reader;

import com.tordenex.main.ProxyCallback;

import org.a.a.a.b.d;

public interface ReaderHost extends ProxyCallback {
    void handleEvent(d event);


}
