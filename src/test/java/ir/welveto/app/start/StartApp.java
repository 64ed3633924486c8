package ir.welveto.app.start;

import static org.junit.Assert.assertNotNull;

import ir.welveto.app.app.scenarios.main.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import welveto.apistub.ApiStub;

/**
 * The README's start command (mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false):
 * runs the API stand-in, launches SplashActivity and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static ApiStub api;

    /** Before the application is created: MyApplication.onCreate already reads ApiEndpoints' base URLs. */
    @BeforeClass
    public static void startApi() throws IOException {
        api = ApiStub.shared();
    }

    @After
    public void tearDown() {
        ContextFunctionsKt.stopKoin();
    }

    @Test
    public void start() {
        System.out.println("API stand-in at " + api.baseUrl());
        AppStartDriver.launchSplash();
        MainActivity main = AppStartDriver.followToMain(30000);
        assertNotNull("the app did not reach its main screen", main);
        System.out.println("Main screen, selected tab: " + AppStartDriver.selectedTab(main));
        System.out.println("Home feed:");
        for (String text : AppStartDriver.feedTexts(main)) System.out.println("  " + text);
    }
}
