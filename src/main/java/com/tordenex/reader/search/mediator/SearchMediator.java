package com.tordenex.reader.search.mediator;

import com.tordenex.reader.search.SearchHost;

import org.a.a.a.b.d;

/**
 * The mediator registered as "SearchViewMediator". SearchCommand re-points an existing one at a
 * new search screen with a(host), then runs its a() again.
 */
public interface SearchMediator extends d {

	void a(SearchHost host);
}
