/*
 * Sets up two named entries in a(e note). For each, when pr.i returns true for the name, the entry
 * is fetched with pr.j and its a() is called; otherwise a new mediator is built from note.b() as
 * an Activity and passed to pr.a. The reader entry goes to host.onProxyReady before the
 * annotations entry is prepared, which then goes to host.handleEvent.
 */
package com.tordenex.reader.setup;

import android.app.Activity;

import com.tordenex.reader.ReaderBridge;
import com.tordenex.reader.ReaderController;
import com.tordenex.reader.ReaderHost;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;
import com.tordenex.reader.mediator.ReaderViewMediator;

import org.a.a.a.b.e;

public class ReaderMediatorSetup extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2{


    @Override
    public void a(e note) {
        ReaderBridge annotationMediator;

        ReaderController readerViewMediator;

        org.a.a.a.c.b.a_2 pr = this.V();

        if (pr.i("ReaderViewMediator")){
            readerViewMediator = (ReaderController)pr.j("ReaderViewMediator");
            readerViewMediator.a();
        }
        else{
            readerViewMediator = new ReaderViewMediator((Activity)note.b());
            pr.a(readerViewMediator);
        }
        // note.b() must be both an Activity and a ReaderHost, since it is cast to each.
        ReaderHost  host =(ReaderHost)note.b();
        host.onProxyReady(readerViewMediator);


        if (pr.i("AnnotationsMediator")){
            annotationMediator = (ReaderBridge) pr.j("AnnotationsMediator");
            annotationMediator.a();
        }
        else{
            annotationMediator = new AnnotationsMediator((Activity)note.b());
            pr.a(annotationMediator);
        }

        host.handleEvent(annotationMediator);
    }

    @Override
    public void a(String s) {

        this.f_2 = s;

    }
}
