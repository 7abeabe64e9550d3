/*
 * AsyncTask base carrying a Context; setContext stores it and returns the task, so a call can
 * follow directly.
 */
package com.tordenex.main;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ContextTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	public ContextTask<Params, Progress, Result> setContext(Context context)
	{
		this.context = context;
		return this;
	}
	
	/**
	 * Null until setContext is called.
	 */
	public Context context;
}
