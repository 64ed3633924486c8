/*
 * Checks the application's dictionary lookups. withDictionary puts one key and value into the
 * dictionary, and the tests read them back through getDynamicString and toDynamicStr. A resource
 * is matched by its own text, toDynamicStr returns an unmapped text unchanged, and
 * getDynamicString with an unmapped key gives an empty string.
 */
package ir.welveto.app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import ir.welveto.app.MyApplication;
import ir.welveto.app.R;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's dictionary replaces the app's own UI texts; unmapped texts fall back. */
@RunWith(RobolectricTestRunner.class)
public class DynamicTextTest {

    @After
    public void stopKoin() {
        // Koin is stopped after each test so that the next test's application can start it again.
        org.koin.core.context.ContextFunctionsKt.stopKoin();
    }

    private static Context withDictionary(String key, String value) {
        Context ctx = RuntimeEnvironment.getApplication();
        Map<String, String> dic = new HashMap<>();
        dic.put(key, value);
        ((MyApplication) ctx).getDictionary().putFormValues(dic);
        return ctx;
    }

    @Test
    public void mappedResourceTextIsReplacedAndUnmappedFallsBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The key is the resource's text itself, not its id.
        Context c = withDictionary(ctx.getString(R.string.my_posts_msg_accepted), "منتشر شده");
        assertEquals("منتشر شده", ContextUtilsKt.getDynamicString(c, R.string.my_posts_msg_accepted));
        assertEquals(ctx.getString(R.string.my_posts_msg_pending),
                ContextUtilsKt.getDynamicString(c, R.string.my_posts_msg_pending));
    }

    @Test
    public void plainTextLookups() {
        Context c = withDictionary("Cart", "سبد خرید");
        assertEquals("سبد خرید", StringExtensionsKt.toDynamicStr("Cart", c));
        assertEquals("Orders", StringExtensionsKt.toDynamicStr("Orders", c));
        // by key: a missing key gives an empty text, not the key
        assertEquals("سبد خرید", ContextUtilsKt.getDynamicString(c, "Cart"));
        assertEquals("", ContextUtilsKt.getDynamicString(c, "Orders"));
    }
}
