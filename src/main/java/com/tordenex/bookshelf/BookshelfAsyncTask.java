package com.tordenex.bookshelf;

import android.os.AsyncTask;

/**
 * Base of the bookshelf and group background requests.
 */
public abstract class BookshelfAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
