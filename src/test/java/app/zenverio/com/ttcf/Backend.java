package app.zenverio.com.ttcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.NextActivity;

import stubserver.State;
import stubserver.StubServer;

/**
 * One stub server per test JVM, waiting for its replies on the main looper, and the steps that
 * many tests take: sending requests, logging in and opening a page as the app pushes it.
 */
public class Backend {
    public static final String PHONE = "13800138000";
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
        TTRequest.usertype = "0";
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

    public static State state() {
        return server().state();
    }

    /** The server's user with this phone. */
    public static State.User user(String phone) {
        return state().userByPhone(phone);
    }

    /** Asks for a login code as the login screen does; returns the code the server sent to the phone. */
    public static String sendCode(String phone) {
        assertEquals("recv", heard(l -> TTDataModel.smsget(phone, TTDataModel.smstype_login, TTDataModel.smsmethod_sms, l)));
        return server().lastSmsCode(phone);
    }

    /**
     * Logs in through the app's own calls with the code the server sent to the phone.
     */
    public static void login(String phone) {
        String code = sendCode(phone);
        assertEquals("recv", heard(l -> TTDataModel.login(phone, code, l)));
        // The login also asks for the assets: wait for that reply too, so it cannot land later.
        await(() -> TTDataModel.logined() && !TTDataModel.assets.recProducts.isEmpty());
    }

    /** Enters as a guest, as the splash does when no phone is saved. */
    public static void guest() {
        assertEquals("recv", heard(l -> TTDataModel.login("", "", l)));
    }

    /** What a request's listener heard: "recv", "error:msg" or "network". */
    public static String heard(Consumer<TTDataModel.TTRequestListener> call) {
        Object heard = reply(call);
        return heard instanceof JSONObject ? "recv" : (String) heard;
    }

    /** Sends a request as the screens do: the reply, or {"error": retMsg} when the server refuses. */
    public static JSONObject send(String uri, String... kv) {
        return send(l -> TTDataModel.request(uri, map(kv), l));
    }

    public static HashMap<String, String> map(String... kv) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    public static JSONObject send(Consumer<TTDataModel.TTRequestListener> call) {
        Object heard = reply(call);
        if (heard.equals("network")) throw new AssertionError("network");
        return heard instanceof JSONObject ? (JSONObject) heard : new JSONObject(Map.of("error", ((String) heard).substring("error:".length())));
    }

    /** Sends and waits: the reply the listener heard, or "error:msg", or "network". */
    private static Object reply(Consumer<TTDataModel.TTRequestListener> call) {
        Object[] heard = new Object[1];
        call.accept(new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject jobj) {
                heard[0] = jobj;
            }

            @Override
            public void onError(String msg) {
                heard[0] = "error:" + msg;
            }

            @Override
            public void onNetworkErr() {
                heard[0] = "network";
            }
        });
        await(() -> heard[0] != null);
        return heard[0];
    }

    /**
     * Shows the fragment the way HomeActivity.pushFragment does: in a new NextActivity, whose
     * controller plays the screen's comings and goings.
     */
    public static ActivityController<NextActivity> push(Fragment fragment) {
        NextActivity.fragment = fragment;
        ActivityController<NextActivity> c = Robolectric.buildActivity(NextActivity.class).setup();
        idle();
        return c;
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
