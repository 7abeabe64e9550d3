/*
 * Handles a command event by making sure a MyGroupsMediator exists under that name, reusing it and
 * rerunning its a() or building it from event.b(), then hands it to event.b() through
 * onProxyReady.
 */
package com.tordenex.groups.controller;

import android.app.Activity;

import com.tordenex.groups.view.MyGroupsActions;
import com.tordenex.groups.view.MyGroupsMediator;
import com.tordenex.main.ProxyCallback;

import org.a.a.a.b.e;

public class ShowMyGroupsCommand extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {

    @Override
    public void a(e event) {

        org.a.a.a.c.b.a_2 reg = V();
        MyGroupsActions mediator;
        if (reg.i("MyGroupsMediator")) {
            mediator = (MyGroupsActions)reg.j("MyGroupsMediator");
            mediator.a();
        } else {
            mediator = new MyGroupsMediator((Activity)event.b());
            reg.a(mediator);
        }
        ((ProxyCallback)event.b()).onProxyReady(mediator);
    }

    @Override
    public void a(String key) {
        this.f_2 = key;
    }
}
