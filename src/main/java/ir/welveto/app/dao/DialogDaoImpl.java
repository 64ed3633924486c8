/*
 * Stores JDialog rows in the Room database. The constructor builds an insert adapter that maps
 * each JDialog field onto the seven placeholders of an INSERT OR REPLACE statement, and
 * insertDialogs runs that adapter over a batch inside one transaction. Delete and update
 * statements keyed by id are also built against the same database.
 */
package ir.welveto.app.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import ir.welveto.app.models.JDialog;

public final class DialogDaoImpl implements DialogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfJDialog;

  public DialogDaoImpl(RoomDatabase  database) {
    this.__db = database;
    // Placeholders are 1-based and follow the column order in the query. Nullable fields bind SQL
    // NULL when absent, while type and isPinned are always bound as numbers, with isPinned stored
    // as 1 or 0.
    this.__insertionAdapterOfJDialog = new EntityInsertionAdapter<JDialog>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row whose key conflicts with an existing row replace it instead of
        // failing.
        return "INSERT OR REPLACE INTO `JDialog`(`id`,`business`,`type`,`news`,`thread`,`title`,`isPinned`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement  statement, JDialog value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getBusiness() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getBusiness());
        }
        statement.bindLong(3, value.getType());
        if (value.getNews() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, value.getNews());
        }
        if (value.getThread() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getThread());
        }
        if (value.getTitle() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getTitle());
        }
        statement.bindLong(7, value.isPinned() ? 1 : 0);
      }
    };
    // The deletion and update adapters are created but never kept.
    new EntityDeletionOrUpdateAdapter<JDialog>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `JDialog` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, JDialog value) {
        SimpleSQLiteQuery.bind(statement, new Object[]{value.getId()});
      }
    };
    new EntityDeletionOrUpdateAdapter<JDialog>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `JDialog` SET `id` = ?,`business` = ?,`type` = ?,`news` = ?,`thread` = ?,`title` = ?,`isPinned` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, JDialog value) {
        SimpleSQLiteQuery.bind(statement, new Object[]{value.getId(), value.getBusiness(), value.getType(), value.getNews(), value.getThread(), value.getTitle(), value.isPinned() ? 1 : 0, value.getId()});
      }
    };
  }

  @Override
  public void insertDialogs(final JDialog... dialogs) {
    // All dialogs go in one transaction. If any insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back the whole batch, so none are stored. An empty array commits an
    // empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfJDialog.insert(dialogs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

}
