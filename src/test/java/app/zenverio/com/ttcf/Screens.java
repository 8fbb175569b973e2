package app.zenverio.com.ttcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.NextActivity;

/**
 * What many tests do on the screens: open them, find and read their views, tap, and see what
 * they start.
 */
public class Screens {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next activity started, or null. */
    public static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The next activity started, which must be of this type. */
    public static Intent started(Class<?> type) {
        Intent next = started();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The page the screen pushed next (HomeActivity.pushFragment starts a NextActivity for it). */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T pushed() {
        started(NextActivity.class);
        return (T) NextActivity.fragment;
    }

    /** The root screen on the given tab, as the splash opens it. */
    public static HomeActivity home(int tab, Intent intent) {
        ShadowChoreographer.setPaused(tab == 0);
        HomeActivity.home_tab_index = tab;
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    public static HomeActivity home(int tab) {
        return home(tab, null);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(HomeActivity home, int tab) {
        return (T) home.getSupportFragmentManager().findFragmentByTag("tab" + tab);
    }

    /** All the text a view shows, its visible children's joined by "|". */
    public static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            String t = child.getVisibility() == View.VISIBLE ? text(child) : "";
            if (!t.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(t);
        }
        return sb.toString();
    }

    public static String text(View v, int id) {
        return text(v.findViewById(id));
    }

    /** The first view of this kind under v that shows exactly this text (any text if null), or null. */
    public static <T extends View> T find(View v, Class<T> kind, String text) {
        if (kind.isInstance(v) && (text == null || text.equals(text(v)))) return kind.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), kind, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The latest dialog's views. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A row as the list's adapter draws it (adapter position). */
    public static View row(ListFragment f, int position) {
        return f.getListAdapter().getView(position, null, f.getListView());
    }

    /** The view the list shows at this (list, not adapter) position. */
    public static View child(ListView l, int position) {
        return l.getChildAt(position - l.getFirstVisiblePosition());
    }

    /** A tap, after enough time that it is not taken for a double tap. */
    public static void tap(View v) {
        Backend.later();
        v.performClick();
    }

    /** Taps list position p (a pull-to-refresh header is position 0). */
    public static void tapRow(ListView l, int p) {
        Backend.later();
        l.performItemClick(child(l, p), p, p);
        Backend.idle();
    }

    public static void tapRow(ListFragment f, int p) {
        tapRow(f.getListView(), p);
    }

    /** Taps a row and returns the page it pushed. */
    public static <T extends Fragment> T opens(ListFragment f, int position) {
        tapRow(f, position);
        return pushed();
    }

    /** Types the pay password on the PasswordDialog's keypad (keys 1-9 at 0-8, 0 at 10). */
    public static void keyIn(String pwd) {
        AdapterView<?> grid = dialog().findViewById(R.id.gridview);
        for (char c : pwd.toCharArray()) {
            int pos = c == '0' ? 10 : c - '1';
            grid.performItemClick(null, pos, pos);
        }
    }

    /** Draws the pattern on the gesture pad, touching the cells in the order of the code. */
    public static void draw(Activity activity, String code) {
        ViewGroup pad = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.gesture_container)).getChildAt(0);
        int w = pad.getWidth();
        int h = pad.getHeight();
        assertTrue(w > 0 && h > 0);
        float side = Math.min(w, h) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < code.length(); i++) {
            int cell = code.charAt(i) - '0';
            float x = (w - 3 * side) / 2 + (cell % 3 + 0.5f) * side;
            float y = (h - 3 * side) / 2 + (cell / 3 + 0.5f) * side;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == code.length() - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        Backend.idle();
    }

    /** The page the web view was told to load, fetched as it would fetch it, with its headers. */
    public static HttpURLConnection fetch(WebView view) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        shadowOf(view).getLastAdditionalHttpHeaders().forEach(c::setRequestProperty);
        return c;
    }

    /** An SMS-DELIVER PDU (3GPP, UCS-2 text) as the radio hands it over. */
    public static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service centre
        out.write(0x04); // SMS-DELIVER
        out.write(from.length());
        out.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xf;
            out.write(high << 4 | (from.charAt(i) - '0'));
        }
        out.write(0); // protocol
        out.write(0x08); // UCS-2
        out.write(new byte[] {0x61, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    public static void receiveSms(String body) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu("10690001", body)}).putExtra("format", "3gpp");
        app().sendBroadcast(sms);
        Backend.idle();
    }
}
