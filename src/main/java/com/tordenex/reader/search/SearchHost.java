/*
 * Marks a ProxyCallback as the host a search command hands its mediator to.
 */
package com.tordenex.reader.search;

import com.tordenex.main.ProxyCallback;

public interface SearchHost extends ProxyCallback {
}
