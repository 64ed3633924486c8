package ir.welveto.app.main;

import static org.junit.Assert.assertNotNull;

import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.start.AppStartDriver;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.koin.core.context.ContextFunctionsKt;
import welveto.apistub.ApiStub;

/** Brings the app from SplashActivity to a running MainActivity on the API stand-in before each test. */
abstract class MainActivityTestBase {

    protected MainActivity main;

    /** Before the application is created: MyApplication.onCreate reads the stand-in's base URLs. */
    @BeforeClass
    public static void startApi() throws IOException {
        ApiStub.shared().setMaintenance(false);
    }

    @Before
    public void setUp() {
        AppStartDriver.launchSplash();
        main = AppStartDriver.followToMain(30000);
        assertNotNull("SplashActivity did not open MainActivity", main);
    }

    @After
    public void tearDown() {
        ContextFunctionsKt.stopKoin();
    }
}
