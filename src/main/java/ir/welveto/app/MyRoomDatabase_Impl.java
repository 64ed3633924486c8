/*
 * Room database implementation for two tables, JService and JDialog, that builds the schema, opens
 * the connection, checks the schema after migrations and hands out the two DAOs. The framework
 * calls createOpenHelper and createInvalidationTracker, and the delegate's callbacks then run as
 * the SQLite helper creates, opens or migrates the file. onOpen stores the live connection and
 * starts change tracking before any registered callbacks run. The DAO getters and clearAllTables
 * depend on that open connection.
 */
package ir.welveto.app;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class MyRoomDatabase_Impl extends MyRoomDatabase {
    /**
     * Each DAO is created lazily, at most once per database object. The field is volatile so the
     * unlocked first check in the getter sees a fully built instance.
     */
    private volatile ir.welveto.app.dao.ServiceDao serviceDao;

    private volatile ir.welveto.app.dao.DialogDao dialogDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables and no views, so both maps stay empty and only the two
        // table names are watched for changes.
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"JService", "JDialog"});
    }

    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
        // The 1 passed to the delegate is the schema version. The two hashes are the expected
        // identity hashes, which are compared against the value stored in room_master_table.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `JService` (`id` TEXT NOT NULL, `color` TEXT NOT NULL, `description` TEXT NOT NULL, `hasChild` INTEGER NOT NULL, `ic` TEXT NOT NULL, `name` TEXT NOT NULL, `type` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `JDialog` (`id` TEXT NOT NULL, `business` TEXT NOT NULL, `type` INTEGER NOT NULL, `news` INTEGER, `thread` TEXT NOT NULL, `title` TEXT NOT NULL, `isPinned` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // The master table holds one row, with key 42, whose identity hash is checked on
                // later opens to detect a schema that differs from the one this code expects.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"dd5eab90c1dbcdb26fddcafba6eca458\")");
            }

            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `JService`");
                _db.execSQL("DROP TABLE IF EXISTS `JDialog`");
            }

            @Override
            protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Callbacks are optional, so a null list means there is nothing to notify.
                if (MyRoomDatabase_Impl.this.mCallbacks != null) {
                    int _size = MyRoomDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        MyRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }

            }

            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // The connection must be stored before the tracker starts and before callbacks
                // run, because both may use it through the database object.
                MyRoomDatabase_Impl.this.mDatabase = _db;
                MyRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (MyRoomDatabase_Impl.this.mCallbacks != null) {
                    int _size = MyRoomDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        MyRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }

            }

            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Any FTS sync triggers are removed before migration SQL runs, so they do not fire
                // on the rows being rewritten.
                androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                HashMap _columnsJService = new HashMap(7);
                // The last argument is the primary key position: 1 for id and 0 for the other
                // columns. The true flag means NOT NULL, matching the CREATE statement.
                _columnsJService.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1));
                _columnsJService.put("color", new androidx.room.util.TableInfo.Column("color", "TEXT", true, 0));
                _columnsJService.put("description", new androidx.room.util.TableInfo.Column("description", "TEXT", true, 0));
                _columnsJService.put("hasChild", new androidx.room.util.TableInfo.Column("hasChild", "INTEGER", true, 0));
                _columnsJService.put("ic", new androidx.room.util.TableInfo.Column("ic", "TEXT", true, 0));
                _columnsJService.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", true, 0));
                _columnsJService.put("type", new androidx.room.util.TableInfo.Column("type", "INTEGER", true, 0));
                HashSet _foreignKeysJService = new HashSet(0);
                HashSet _indicesJService = new HashSet(0);
                androidx.room.util.TableInfo _infoJService = new androidx.room.util.TableInfo("JService", _columnsJService, _foreignKeysJService, _indicesJService);
                androidx.room.util.TableInfo _existingJService = androidx.room.util.TableInfo.read(_db, "JService");
                // The check compares the expected layout with the one actually read from the file.
                // Any difference in a column, type, nullability, key, foreign key or index stops
                // the open with the two layouts printed side by side.
                if (!_infoJService.equals(_existingJService)) {
                    throw new IllegalStateException("Migration didn't properly handle JService(ir.welveto.app.models.JService).\n Expected:\n" + _infoJService + "\n Found:\n" + _existingJService);
                } else {
                    // JDialog is checked only after JService matches, so the first mismatch found
                    // is the one reported.
                    HashMap _columnsJDialog = new HashMap(7);
                    _columnsJDialog.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1));
                    _columnsJDialog.put("business", new androidx.room.util.TableInfo.Column("business", "TEXT", true, 0));
                    _columnsJDialog.put("type", new androidx.room.util.TableInfo.Column("type", "INTEGER", true, 0));
                    // news is the only nullable column, so false here mirrors the missing NOT NULL
                    // on it in the CREATE statement.
                    _columnsJDialog.put("news", new androidx.room.util.TableInfo.Column("news", "INTEGER", false, 0));
                    _columnsJDialog.put("thread", new androidx.room.util.TableInfo.Column("thread", "TEXT", true, 0));
                    _columnsJDialog.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", true, 0));
                    _columnsJDialog.put("isPinned", new androidx.room.util.TableInfo.Column("isPinned", "INTEGER", true, 0));
                    HashSet _foreignKeysJDialog = new HashSet(0);
                    HashSet _indicesJDialog = new HashSet(0);
                    androidx.room.util.TableInfo _infoJDialog = new androidx.room.util.TableInfo("JDialog", _columnsJDialog, _foreignKeysJDialog, _indicesJDialog);
                    androidx.room.util.TableInfo _existingJDialog = androidx.room.util.TableInfo.read(_db, "JDialog");
                    if (!_infoJDialog.equals(_existingJDialog)) {
                        throw new IllegalStateException("Migration didn't properly handle JDialog(ir.welveto.app.models.JDialog).\n Expected:\n" + _infoJDialog + "\n Found:\n" + _existingJDialog);
                    }
                }
            }

            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
            }
        }, "dd5eab90c1dbcdb26fddcafba6eca458", "577f2a66999b1a1c148d962a8574386f");
        // The SQLite helper is configured with the app context, the file name and the callback
        // above. The factory from the Room configuration then builds it.
        androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        _sqliteConfigBuilder.callback(_openCallback);
        androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public void clearAllTables() {
        // Clearing runs disk I/O, so calling it on the main thread throws.
        super.assertNotMainThread();
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // Both deletes happen in one transaction, so either both tables end up empty or neither
        // does.
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `JService`");
            _db.execSQL("DELETE FROM `JDialog`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full checkpoint copies the write-ahead log into the main file so the deleted pages
            // can be reclaimed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction. If an outer transaction is still open,
            // the file is left unvacuumed.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ir.welveto.app.dao.DialogDao dialogDao() {
        // This is double-checked locking: the fast path skips the lock once the DAO exists, and
        // the second check inside the lock stops two threads from each building one.
        if (this.dialogDao != null) {
            return this.dialogDao;
        } else {
            synchronized(this) {
                if(this.dialogDao == null) {
                    this.dialogDao = new ir.welveto.app.dao.DialogDaoImpl(this);
                }

                return this.dialogDao;
            }
        }
    }

    @Override
    public ir.welveto.app.dao.ServiceDao serviceDao() {
        // Uses the same lazy, double-checked creation as dialogDao.
        if (this.serviceDao != null) {
            return this.serviceDao;
        } else {
            synchronized(this) {
                if(this.serviceDao == null) {
                    this.serviceDao = new ir.welveto.app.dao.ServiceDaoImpl(this);
                }

                return this.serviceDao;
            }
        }
    }
}
