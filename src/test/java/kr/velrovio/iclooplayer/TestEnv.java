package kr.velrovio.iclooplayer;

import appserver.AppServer;
import mediastub.MediaStoreStub;

/** What the launcher and the tests set up before the app runs: the server stand-in and the media provider stand-in. */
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
}
