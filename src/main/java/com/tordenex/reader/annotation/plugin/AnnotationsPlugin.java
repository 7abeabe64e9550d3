/*
 * Gives the AnnotationListener from the incoming event a mediator. That mediator is either the
 * object the registry returns for the name "AnnotationsMediator" or a newly built
 * AnnotationsMediator that is then passed to the registry.
 */
package com.tordenex.reader.annotation.plugin;

import android.app.Activity;

import com.tordenex.reader.annotation.AnnotationListener;
import com.tordenex.reader.annotation.mediator.AnnotationView;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;

import org.a.a.a.b.e;

public class AnnotationsPlugin extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2
{
	@Override
	public void a(e e)
	{
		org.a.a.a.c.b.a_2 registry = V();
	

		// e.b() is cast to AnnotationListener here and to Activity below, so it must implement
		// both or a ClassCastException is thrown.
		AnnotationListener listener = (AnnotationListener)e.b();

		AnnotationView mediator = null;

		if(registry.i("AnnotationsMediator"))
		{
			mediator =(AnnotationView)registry.j("AnnotationsMediator");
			mediator.a();
		}
		else
		{
			mediator = new AnnotationsMediator(((Activity)e.b()));
			registry.a(mediator);
		}

		listener.onProxyReady(mediator);
	}

}
