package com.zalrinor.android.powerinsight;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import device.LooperPump;
import server.ServerStandIn;

/** Runs the account and upgrade service stand-in for one test, as the JVM's HTTP proxy. */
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
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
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
