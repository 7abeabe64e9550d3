/*
 * Finds or creates the search mediator and hands it to the host carried by the note. If the
 * registry holds "SearchViewMediator", that mediator gets the host and its a() runs; otherwise a
 * SearchPanelMediator is built and registered.
 */
package com.tordenex.reader.search;

import android.app.Activity;

import com.tordenex.reader.search.mediator.SearchMediator;
import com.tordenex.reader.search.mediator.SearchPanelMediator;

public class SearchCommand extends org.a.a.a.c.a.a_2
implements org.a.a.a.b.a_2 {
	@Override
	public void a(org.a.a.a.b.e note) {
		org.a.a.a.c.b.a_2 registry = V();
		SearchHost host = (SearchHost) note.b();
		SearchMediator mediator;

		if (registry.i("SearchViewMediator")) {
			mediator = (SearchMediator) registry.j("SearchViewMediator");
			mediator.a(host);
			mediator.a();
		} else {
			// The note's body is cast to both SearchHost and Activity, so it must be both.
			mediator = new SearchPanelMediator((Activity) note.b());
			registry.a(mediator);
		}

		host.onProxyReady(mediator);
	}

	@Override
	public void a(String name) {
		f_2 = name;
	}
}
