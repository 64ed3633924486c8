/*
 * Keeps the JService table in the Room database. A batch of services is written with INSERT OR
 * REPLACE in one transaction, and the table can be emptied with a shared DELETE statement. Readers
 * get a LiveData array that is rebuilt from SELECT * whenever Room reports that the JService table
 * changed. The database, the insert adapter and the prepared clear statement are held as fields
 * and reused across calls. Writes through updateServices or clearServices invalidate the table,
 * which makes the LiveData query run again.
 */
package ir.welveto.app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import ir.welveto.app.models.JService;

import java.util.concurrent.Callable;

public final class ServiceDaoImpl implements ServiceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfJService;

  /**
   * Reusable DELETE statement: each use must acquire it and then release it, so the compiled
   * statement can be shared between calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearServices;

  public ServiceDaoImpl(RoomDatabase  __db) {
    this.__db = __db;
    // hasChild is stored as 1 or 0 and type as a plain number. The other five fields bind SQL NULL
    // when absent.
    this.__insertionAdapterOfJService = new EntityInsertionAdapter<JService>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `JService`(`id`,`color`,`description`,`hasChild`,`ic`,`name`,`type`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement  statement, JService value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getColor() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getColor());
        }
        if (value.getDescription() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getDescription());
        }
        statement.bindLong(4, value.getHasChild() ? 1 : 0);
        if (value.getIc() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getIc());
        }
        if (value.getName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getName());
        }
        statement.bindLong(7, value.getType());
      }
    };
    // The deletion and update adapters are created but never kept.
    new EntityDeletionOrUpdateAdapter<JService>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `JService` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, JService value) {
        SimpleSQLiteQuery.bind(statement, new Object[]{value.getId()});
      }
    };
    new EntityDeletionOrUpdateAdapter<JService>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `JService` SET `id` = ?,`color` = ?,`description` = ?,`hasChild` = ?,`ic` = ?,`name` = ?,`type` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, JService value) {
        SimpleSQLiteQuery.bind(statement, new Object[]{value.getId(), value.getColor(), value.getDescription(), value.getHasChild() ? 1 : 0, value.getIc(), value.getName(), value.getType(), value.getId()});
      }
    };
    this.__preparedStmtOfClearServices = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM JService";
      }
    };
  }

  @Override
  public void updateServices(final JService... services) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfJService.insert(services);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearServices() {
    // The statement is acquired before the transaction and released only after endTransaction, in
    // the finally block. This returns it even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearServices.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearServices.release(_stmt);
    }
  }

  @Override
  public LiveData<JService[]> getServicesLiveData() {
    final String _sql = "SELECT * FROM JService";
    // The query has no bind arguments, hence 0. The same statement object is reused every time the
    // LiveData recomputes, and it is released only in the callable's finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs when the LiveData becomes active and again after each invalidation of the
    // JService table. Each run produces a fresh array.
    return __db.getInvalidationTracker().createLiveData(new String[]{"JService"}, new Callable<JService[]>() {
      @Override
      public JService[] call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfHasChild = CursorUtil.getColumnIndexOrThrow(_cursor, "hasChild");
          final int _cursorIndexOfIc = CursorUtil.getColumnIndexOrThrow(_cursor, "ic");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          // The array is sized from the row count before reading, so each row fills one slot in
          // cursor order. An empty table yields a zero-length array.
          final JService[] _result = new JService[_cursor.getCount()];
          int _index = 0;
          while (_cursor.moveToNext()) {
            final JService _item;
            _item = new JService();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpColor;
            _tmpColor = _cursor.getString(_cursorIndexOfColor);
            _item.setColor(_tmpColor);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final boolean _tmpHasChild;
            final int _tmp;
            // hasChild comes back as an integer, and any nonzero value becomes true, matching the
            // 1 or 0 written on insert.
            _tmp = _cursor.getInt(_cursorIndexOfHasChild);
            _tmpHasChild = _tmp != 0;
            _item.setHasChild(_tmpHasChild);
            final String _tmpIc;
            _tmpIc = _cursor.getString(_cursorIndexOfIc);
            _item.setIc(_tmpIc);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item.setType(_tmpType);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even if a column lookup throws for a missing
          // column.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releasing here ties the pooled query's lifetime to the callable, which the LiveData
        // keeps for as long as it exists.
        _statement.release();
      }
    });
  }
}
