// Stand-in for SQLCipher's SQLiteException (net.sqlcipher.database.SQLiteException): the stand-in
// SQLiteDatabase turns android.database.sqlite.SQLiteException into this one, so the callers'
// catch blocks see the failures they expect.
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
