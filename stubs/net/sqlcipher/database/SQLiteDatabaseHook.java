// Stand-in for SQLCipher's SQLiteDatabaseHook (net.sqlcipher.database.SQLiteDatabaseHook): called
// by SQLiteDatabase.openOrCreateDatabase before and after the key would be applied.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
