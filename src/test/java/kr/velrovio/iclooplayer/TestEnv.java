package kr.velrovio.iclooplayer;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import appserver.AppServer;
import mediastub.MediaStoreStub;

import static org.robolectric.Shadows.shadowOf;

/** What the launcher and the tests set up before the app runs (the server and media provider stand-ins), and a wait on the main looper. */
public final class TestEnv {
    private TestEnv() {}

    /** Starts the server stand-in once per JVM and points the app's HTTP at it; registers the media stand-in. */
    public static void setUp() throws Exception {
        if (System.getProperty("http.proxyPort") == null) {
            String port = String.valueOf(AppServer.start(0).port());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("http.nonProxyHosts", "");
        }
        MediaStoreStub.register();
    }

    /** Runs the main looper until the condition holds or about 10 s have passed. */
    public static boolean idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
