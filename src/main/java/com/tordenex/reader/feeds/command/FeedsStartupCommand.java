/*
 * Prepares the feeds screen from an event whose payload is the feeds activity. A feeds view
 * mediator and an annotations mediator are each either taken from the facade, with their a()
 * re-run, or built and handed to facade.a(). The feeds mediator gets the activity and is passed to
 * onProxyReady, then the annotations mediator is registered.
 */
package com.tordenex.reader.feeds.command;

import android.app.Activity;

import com.tordenex.reader.ReaderBridge;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.proxy.MediatorRegistry;
import com.tordenex.reader.feeds.view.FeedsView;
import com.tordenex.reader.feeds.view.FeedsViewMediator;

import org.a.a.a.b.e;

public class FeedsStartupCommand extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {

	@Override
	public void a(e event) {
		org.a.a.a.c.b.a_2 facade = V();
		FeedsView feedsMediator;
		
		if (facade.i("FeedsViewMediator")) {
			feedsMediator = (FeedsView) facade.j("FeedsViewMediator");
			feedsMediator.a();
		} else {
			feedsMediator = new FeedsViewMediator((Activity) event.b());
			facade.a(feedsMediator);
		}

		feedsMediator.setFeedsActivity((FeedsActivity) event.b());
		// The same payload is cast three times, so it must be an Activity, a FeedsActivity and a
		// MediatorRegistry at once.
		MediatorRegistry feedsActivity = (MediatorRegistry) event.b();
		feedsActivity.onProxyReady(feedsMediator);
		
		ReaderBridge annotationMediator;
		if (facade.i("AnnotationsMediator")){
			annotationMediator = (ReaderBridge) facade.j("AnnotationsMediator");
			annotationMediator.a();
		}else{
			annotationMediator = new AnnotationsMediator((Activity) event.b());
			facade.a(annotationMediator);
		}

		feedsActivity.registerMediator(annotationMediator);
	}

	@Override
	public void a(String notificationName) {
		f_2 = notificationName;
	}

}
