/*
 * Opens one SQLCipher database as a process-wide singleton and runs substring searches over its
 * book, enrichments and quiz tables. initialize stores the name, password and context in static
 * fields that the constructor then reads, so initialize must run before getInstance returns
 * anything. Each search method runs a LIKE query inside a ContextTask, turns the rows into
 * JSONObjects and sends them as a DataEvent to the observers registered on the inner Observable.
 * release closes the connection and clears the singleton.
 */
package com.tordenex.reader.search;

import android.content.Context;
import android.database.Cursor;

import com.taldatra.event.DataEvent;
import com.tordenex.main.ContextTask;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONObject;

public class SearchDatabase extends SQLiteOpenHelper {

    /**
     * Static because the constructor's super call reads the name and password that initialize set
     * just before.
     */
    private static String databaseName = "";
    private static String databasePassword = "";
    private static SearchDatabase instance;
    private static Context appContext;

    /**
     * Table names are concatenated into the SQL text rather than bound, so they must be valid
     * identifiers; only the search term is a bound argument.
     */
    private String bookTable = "book";
    private String enrichmentsTable = "enrichments";
    private String quizTable = "quizs";
    private String tableColumn = "table";
    private String nameColumn = "name";
    private String typeColumn = "type";
    /**
     * Becomes false when the constructor cannot open the database; callers can check it through
     * isAvailable.
     */
    private Boolean available = true;

    private SQLiteDatabase database;
    private SearchNotifier notifier;

    /**
     * Replaces the singleton only when none exists or the name differs. A call with the same name
     * and a new password keeps the old connection.
     */
    public static void initialize(Context context, String name, String password) {

        if ((instance == null || !name.equals(databaseName) )) {

            appContext = context;
            databaseName = name;
            databasePassword = password;

            try {

                // The SQLCipher native libraries must be loaded before any helper opens a
                // database.
                SQLiteDatabase.loadLibs(appContext);

                SearchDatabase previous = instance;
                // The new instance is assigned before the previous one is closed, so getInstance
                // keeps returning an object during the swap.
                instance = new SearchDatabase(appContext);

                if (previous != null) {

                    previous.closeDatabase();

                }

            } catch(Exception ex) {

                ex.printStackTrace();

            }

        }

    }

    /**
     * Schema hooks are empty at version 1, so the database file must already contain the searched
     * tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public SearchDatabase(Context context) {
        super(context, databaseName, null, 1);

        try {

            // Opens the database at construction time with the password stored by initialize; a
            // failure leaves the database null and available false.
            database = getReadableDatabase(databasePassword);

        } catch (Exception e) {

            available = false;
            e.printStackTrace();

        }

        notifier = new SearchNotifier();

    }

    public Boolean isAvailable() {

        return available;

    }

    public static SearchDatabase getInstance() {

        return instance;

    }

    /**
     * Emits "bookSearchDataFetched" with a list of {spineId, text} objects, or with null when
     * nothing matched or the query failed.
     */
    public void searchBook(String query) {

        new ContextTask<Void, Void, Void>() {

            // A field of the task so that the cursor opened in doInBackground can be read and
            // closed in onPostExecute.
            Cursor cursor;
            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // The term is wrapped in % for a substring match: "heart" becomes "%heart%"
                    // and matches any text_chapter containing it.
                    cursor = database.rawQuery("select * from " + bookTable + " where text_chapter like ?", new String[] { "%" + query + "%" });

                } catch (SQLiteException ex) {

                    ex.printStackTrace();

                }

                return null;

            }

            @Override
            protected void onPostExecute(Void row) {

                try {

                    // An empty or missing cursor still dispatches an event, so listeners always
                    // hear back and must handle null data.
                    if (cursor != null && cursor.getCount() != 0) {

                        ArrayList<JSONObject> jsonArray = new ArrayList<>();
                        // Columns are read by position, so columns 0 and 1 of the table must hold
                        // the spine id and the text.
                        cursor.moveToFirst();

                        do {

                            JSONObject data = new JSONObject();
                            data.put("spineId", cursor.getString(0));
                            data.put("text", cursor.getString(1));
                            jsonArray.add(data);

                        } while (cursor.moveToNext());

                        DataEvent event = new DataEvent("bookSearchDataFetched", jsonArray);
                        dispatchResult(event);

                    } else {

                        DataEvent event = new DataEvent("bookSearchDataFetched", null);
                        dispatchResult(event);

                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                } finally {

                    // The cursor is closed after dispatch; observers receive JSONObjects, not the
                    // cursor, so they keep valid data.
                    if (cursor != null) {

                        cursor.close();

                    }

                }

                super.onPostExecute(row);

            }

        }.setContext(appContext).execute(new Void[0]);

    }

    /**
     * Same flow as searchBook, but matches description and emits "enrichmentsSearchDataFetched"
     * with {id, title, description} from columns 0, 1 and 2.
     */
    public void searchEnrichments(String query) {

        new ContextTask<Void, Void, Void>() {

            Cursor cursor;
            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    cursor = database.rawQuery("select * from " + enrichmentsTable + " where description like ?", new String[] { "%" + query + "%" });

                } catch (SQLiteException ex) {

                    ex.printStackTrace();

                }

                return null;

            }

            @Override
            protected void onPostExecute(Void row) {

                try {

                    if (cursor != null && cursor.getCount() != 0) {

                        ArrayList<JSONObject> jsonArray = new ArrayList<>();
                        cursor.moveToFirst();

                        do {

                            JSONObject data = new JSONObject();
                            data.put("id", cursor.getString(0));
                            data.put("title", cursor.getString(1));
                            data.put("description", cursor.getString(2));
                            jsonArray.add(data);

                        } while (cursor.moveToNext());

                        DataEvent event = new DataEvent("enrichmentsSearchDataFetched", jsonArray);
                        dispatchResult(event);

                    } else {

                        DataEvent event = new DataEvent("enrichmentsSearchDataFetched", null);
                        dispatchResult(event);

                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                } finally {

                    if (cursor != null) {

                        cursor.close();

                    }

                }

                super.onPostExecute(row);

            }

        }.setContext(appContext).execute(new Void[0]);

    }

    /**
     * Same flow as searchEnrichments over the quiz table, emitting "quizSearchDataFetched".
     */
    public void searchQuizzes(String query) {

        new ContextTask<Void, Void, Void>() {

            Cursor cursor;
            @Override
            protected void onPreExecute() {

                cursor = null;

            }

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    cursor = database.rawQuery("select * from " + quizTable + " where description like ?", new String[] { "%" + query + "%" });

                } catch (SQLiteException ex) {

                    ex.printStackTrace();

                }

                return null;

            }

            @Override
            protected void onPostExecute(Void row) {

                try {

                    if (cursor != null && cursor.getCount() != 0) {

                        ArrayList<JSONObject> jsonArray = new ArrayList<>();
                        cursor.moveToFirst();

                        do {

                            JSONObject data = new JSONObject();
                            data.put("id", cursor.getString(0));
                            data.put("title", cursor.getString(1));
                            data.put("description", cursor.getString(2));
                            jsonArray.add(data);

                        } while (cursor.moveToNext());

                        DataEvent event = new DataEvent("quizSearchDataFetched", jsonArray);
                        dispatchResult(event);

                    } else {

                        DataEvent event = new DataEvent("quizSearchDataFetched", null);
                        dispatchResult(event);

                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                } finally {

                    if (cursor != null) {

                        cursor.close();

                    }

                }

                super.onPostExecute(row);

            }

        }.setContext(appContext).execute(new Void[0]);

    }

    public synchronized void removeObserver(Observer target) {

        notifier.deleteObserver(target);

    }

    /**
     * After this, getInstance returns null until initialize runs again.
     */
    public static void release() {

        if (instance != null) {

            instance.closeDatabase();

        }

        instance = null;

    }


    private void closeDatabase() {

        // Skips a database that never opened (null) or was already closed, so repeated releases
        // are harmless.
        if (database != null && database.isOpen()) {

            database.close();

        }

    }

    public void addObserver(Observer target) {

        notifier.addObserver(target);

    }

    /**
     * Observable.notifyObservers does nothing unless the changed flag is set first, hence
     * setChanged before each dispatch. An exception thrown by an observer is caught and printed
     * here.
     */
    public synchronized void dispatchResult(DataEvent event) {

        try {

            notifier.setChanged();
            notifier.notifyObservers(event);
            notifier.clearChanged();

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }

    // Opens up setChanged/clearChanged so the helper can trigger observer notifications.
    class SearchNotifier extends Observable {

        @Override
        public void setChanged() {

            super.setChanged();

        }

        @Override
        public void clearChanged() {

            super.clearChanged();

        }

    }

}
