/*
 * Redeclares ProxyCallback's onProxyReady, which receives a d, for annotation listeners.
 */
package com.tordenex.reader.annotation;

import com.tordenex.main.ProxyCallback;
import org.a.a.a.b.d;

public interface AnnotationListener extends ProxyCallback {
    @Override
    void onProxyReady(d presenter);
}
