package com.zalrinor.android.powerinsight;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import device.LooperPump;
import server.ServerStandIn;

/**
 * Runs the account and upgrade service stand-in for one test, as the JVM's HTTP and HTTPS proxy,
 * with its certificate as the JVM's trust store.
 */
public class AccountServiceRule extends ExternalResource {
    public static final String ROOT = "root", ROOT_PASSWORD = "secret";
    public ServerStandIn server;
    public File apk;

    @Override
    protected void before() throws Throwable {
        apk = File.createTempFile("PowerInsight", ".apk");
        Files.write(apk.toPath(), new byte[4096]);
        server = new ServerStandIn(ROOT, ROOT_PASSWORD, "1.0.0", "fixes", apk);
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.httpsPort()));
        System.setProperty("javax.net.ssl.trustStore", ServerStandIn.keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", ServerStandIn.KEY_STORE_PASSWORD);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        apk.delete();
    }

    /** Lets the main looper run alongside real time until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        try {
            if (!LooperPump.pumpUntil(condition, 10000)) throw new AssertionError("timed out");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
