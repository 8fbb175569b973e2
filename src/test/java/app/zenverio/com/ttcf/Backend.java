package app.zenverio.com.ttcf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * One stub server per test JVM, and waiting for its replies on the main looper.
 */
public class Backend {
    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("ttcf.host", server.baseUrl());
        }
        return server;
    }

    /**
     * Stops the server for a while: requests sent meanwhile fail as on a dead network.
     */
    public static void offline(Runnable whileDown) throws IOException {
        int port = URI.create(server().baseUrl()).getPort();
        server.stop();
        try {
            whileDown.run();
        } finally {
            server = StubServer.start(port);
        }
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
