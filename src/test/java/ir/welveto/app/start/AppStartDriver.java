package ir.welveto.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.components.MyBottomNavigationView;
import ir.welveto.app.app.components.widgets.MyDialogView;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.app.scenarios.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the host's part for the app's start under Robolectric: network, splash animation, started services and activities. */
public final class AppStartDriver {

    private AppStartDriver() {
    }

    /** Runs the main looper, moving the clock, until the condition holds or the time is up. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Gives the device an ANDROID_ID (the session's device id) and marks it online (Wi-Fi with internet), as NetworkStatus checks. */
    public static void prepareDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b0c1d9e8a7b6c");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Launches SplashActivity and ends its splash animation (the layout gives it no frames); the end starts the session. */
    public static SplashActivity launchSplash() {
        return launchSplash(null);
    }

    /** The same, for the intent that starts the app: a link in its data, or a push's extras. */
    public static SplashActivity launchSplash(Intent intent) {
        prepareDevice();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        LottieAnimationView lottie = splash.findViewById(R.id.lottie_view);
        LottieDrawable drawable = ReflectionHelpers.getField(lottie, "lottieDrawable");
        drawable.endAnimation();
        return splash;
    }

    /**
     * Follows the splash: runs each service it starts (FontDownloader) the way Android would, and
     * opens the activity it starts; null when none is started in time.
     */
    public static MainActivity followToMain(long timeoutMillis) {
        MainActivity main = openMain(timeoutMillis);
        if (main == null) return null;
        runUntil(() -> feedSize(main) > 0, timeoutMillis);
        runUntil(() -> false, 300);
        return main;
    }

    /** The same, without waiting for the home feed: for starts that land elsewhere. */
    public static MainActivity openMain(long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        runUntil(() -> {
            runStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null && MainActivity.class.getName().equals(activity.getComponent().getClassName())) started[0] = activity;
            return started[0] != null;
        }, timeoutMillis);
        if (started[0] == null) return null;
        return Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
    }

    /** Runs the next service that the app started (FontDownloader) the way Android would; false when none was started. */
    @SuppressWarnings("unchecked")
    public static boolean runStartedService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) return false;
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The number of items in the home feed's list, 0 while it is not there. */
    public static int feedSize(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The title of the selected bottom tab. */
    public static String selectedTab(MainActivity main) {
        MyBottomNavigationView navigation = main.getNavigation();
        MenuItem item = navigation.getMenu().findItem(navigation.getSelectedItemId());
        return item == null ? "" : String.valueOf(item.getTitle());
    }

    /** The texts of the shown TextViews under the home feed's list, in screen order. */
    public static List<String> feedTexts(MainActivity main) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        if (list != null && list.getHeight() == 0) {
            // the generated fragment_home gives the list no size of its own: lay it out at the screen's size
            View screen = main.getWindow().getDecorView();
            list.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(0, 0, screen.getWidth(), screen.getHeight());
        }
        collectTexts(list, texts);
        return texts;
    }

    /** The dialog on screen, or null. */
    public static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Presses the positive button (Retry) of a ThemedDialog. */
    public static void pressPositive(Dialog dialog) {
        MyDialogView view = dialog.findViewById(ResourceIds.myDialogView);
        view.getPositiveBtt().performClick();
    }

    public static void collectTexts(View view, List<String> out) {
        if (view == null || !view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
