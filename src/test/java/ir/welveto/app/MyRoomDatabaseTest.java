/*
 * Checks the service cache's Room DAO under Robolectric. Writes run on a worker thread, and the
 * DAO's LiveData is observed forever so that it keeps updating. The test then polls it through the
 * main looper until the expected state appears. It stores two services, stores one id again under
 * a new name, checks that the row is replaced and the other kept, then clears the table and waits
 * for an empty array.
 */
package ir.welveto.app;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.lifecycle.LiveData;
import ir.welveto.app.dao.ServiceDao;
import ir.welveto.app.helpers.gson.GsonHolder;
import ir.welveto.app.models.JService;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local cache of services in the app's Room database. */
@RunWith(RobolectricTestRunner.class)
public class MyRoomDatabaseTest {

    @After
    public void stopKoin() {
        // Stopping Koin after each test leaves no global Koin context behind for the next one.
        org.koin.core.context.ContextFunctionsKt.stopKoin();
    }

    // Room refuses the main thread, as the app's doAsync callers know; its live data arrives through the main looper.
    public static void onWorker(Runnable work) throws InterruptedException {
        // join blocks until the work has finished, so the writes are done before the caller starts
        // polling.
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, which is about 5 s. Each pass idles the main looper
        // so that posted LiveData values are delivered. On timeout it just returns and leaves the
        // next assertion to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static JService service(String id, String name) {
        // Builds a JService by parsing JSON with the app's Gson. Only the id and name vary; the
        // colour and hasChild are fixed so that the test can check they are stored.
        return GsonHolder.gson.fromJson("{\"_id\":\"" + id + "\",\"cl\":\"#ff8800\",\"description\":\"\",\"hasChild\":true,"
                + "\"ic\":\"i\",\"name\":\"" + name + "\",\"type\":0,\"isSelected\":false}", JService.class);
    }

    @Test
    public void servicesAreReplacedByIdClearedAndObserved() throws InterruptedException {
        ServiceDao dao = MyRoomDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).serviceDao();
        LiveData<JService[]> live = dao.getServicesLiveData();
        // LiveData only delivers values while it has an active observer, and an empty one is
        // enough.
        live.observeForever(services -> { });

        onWorker(() -> {
            dao.updateServices(service("a", "Cafe"), service("b", "Bakery"));
            dao.updateServices(service("a", "Coffee"));
        });
        // The wait is for "Coffee" rather than just for a value, because the first update's array
        // can arrive before the second.
        await(() -> live.getValue() != null && java.util.Arrays.stream(live.getValue()).anyMatch(s -> s.getName().equals("Coffee")));
        JService[] stored = live.getValue();
        assertEquals(2, stored.length);
        for (JService s : stored) {
            // Each row is checked by its id: "a" must carry the new name and "b" its original one.
            assertEquals(s.getId().equals("a") ? "Coffee" : "Bakery", s.getName());
            assertEquals("#ff8800", s.getColor());
            assertEquals(true, s.getHasChild());
        }

        onWorker(dao::clearServices);
        await(() -> live.getValue().length == 0);
        assertEquals(0, live.getValue().length);
    }
}
