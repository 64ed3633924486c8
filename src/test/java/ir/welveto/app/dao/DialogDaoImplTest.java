/*
 * Checks how JDialog rows are stored by the app's Room DialogDao. Dialogs are inserted through the
 * DAO on a worker and then read back with raw SQL. This shows both each field's column and that a
 * second insert with the same id replaces the first row. Koin is stopped after each test, so the
 * next test can start it again.
 */
package ir.welveto.app.dao;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import androidx.sqlite.db.SupportSQLiteDatabase;
import ir.welveto.app.MyRoomDatabase;
import static ir.welveto.app.MyRoomDatabaseTest.onWorker;
import ir.welveto.app.models.JDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat dialogs that DialogViewModel stores in the app's Room database. */
@RunWith(RobolectricTestRunner.class)
public class DialogDaoImplTest {

    @After
    public void stopKoin() {
        // Koin refuses to start while a context is running, so each test must stop the one it
        // started.
        org.koin.core.context.ContextFunctionsKt.stopKoin();
    }

    /**
     * Business and thread are derived from the id, so each row's expected values can be predicted
     * from its id alone.
     */
    private static JDialog dialog(String id, Integer news, int type, String title, boolean pinned) {
        JDialog d = new JDialog();
        d.setId(id);
        d.setNews(news);
        d.setType(type);
        d.setBusiness("biz-" + id);
        d.setThread("thr-" + id);
        d.setTitle(title);
        d.setPinned(pinned);
        return d;
    }

    @Test
    public void dialogsAreStoredColumnByColumnAndReplacedById() throws InterruptedException {
        MyRoomDatabase db = MyRoomDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
        DialogDao dao = db.dialogDao();
        List<String> rows = new ArrayList<>();
        // Room refuses queries on the main thread, so the inserts and the read run on a worker.
        onWorker(() -> {
            dao.insertDialogs(dialog("a", 3, JDialog.PRIVATE, "Old", true), dialog("b", null, JDialog.BROADCAST, "Shop", true));
            // Inserting id "a" again replaces the first row: afterwards "a" holds news 4, title
            // "New" and is not pinned.
            dao.insertDialogs(dialog("a", 4, JDialog.REQUEST, "New", false));
            SupportSQLiteDatabase sql = db.getOpenHelper().getReadableDatabase();
            try (Cursor c = sql.query("SELECT id, business, type, news, thread, title, isPinned FROM JDialog ORDER BY id")) {
                while (c.moveToNext()) {
                    rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|"
                            + (c.isNull(3) ? "null" : c.getInt(3)) + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getInt(6));
                }
            }
        });
        // As the expected rows show, REQUEST is stored as 1, BROADCAST as 2, and the pinned flag
        // as 0 or 1.
        assertEquals(List.of("a|biz-a|1|4|thr-a|New|0", "b|biz-b|2|null|thr-b|Shop|1"), rows);
    }
}
