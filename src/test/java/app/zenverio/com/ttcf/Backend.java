package app.zenverio.com.ttcf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.NextActivity;

import stubserver.StubServer;

/**
 * One stub server per test JVM, waiting for its replies on the main looper, and the steps that
 * many tests take: logging in and opening a page as the app pushes it.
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
     * Back to the server's seed state and a fresh, logged-out app session.
     */
    public static void reset() {
        server().reset();
        TTRequest.uid = "";
        TTRequest.token = "";
        TTRequest.usertype = "";
        TTDataModel.logout();
        // SystemClock starts over in every test: a tap time left by an earlier test would drop taps.
        try {
            java.lang.reflect.Field last = TTTools.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs in through the app's own calls with the code the server sent to the phone.
     */
    public static void login(String phone) {
        boolean[] done = new boolean[2];
        TTDataModel.smsget(phone, TTDataModel.smstype_login, TTDataModel.smsmethod_sms, listener(done, 0));
        await(() -> done[0]);
        TTDataModel.login(phone, server().lastSmsCode(phone), listener(done, 1));
        // The login also asks for the assets: wait for that reply too, so it cannot land later.
        await(() -> done[1] && TTDataModel.logined() && !TTDataModel.assets.recProducts.isEmpty());
    }

    private static TTDataModel.TTRequestListener listener(boolean[] done, int i) {
        return new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject jobj) {
                done[i] = true;
            }

            @Override
            public void onError(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onNetworkErr() {
                throw new AssertionError("network");
            }
        };
    }

    /**
     * Shows the fragment the way HomeActivity.pushFragment does: in a new NextActivity.
     */
    public static NextActivity push(Fragment fragment) {
        NextActivity.fragment = fragment;
        NextActivity activity = Robolectric.buildActivity(NextActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs what is due on the main looper, after a moment for replies under way.
     */
    public static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass, so that the next tap is not taken for a double tap.
     */
    public static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds. While the
     * Choreographer is paused (home tab), each turn also lets a frame pass: a view waiting to be
     * drawn holds every reply behind its frame.
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(5);
                if (ShadowChoreographer.isPaused()) {
                    shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
