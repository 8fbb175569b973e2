/*
 * Feeds push broadcasts and notification taps into the app through Robolectric and checks which
 * activity starts and which page Home then opens. top() fakes the running-task list that decides
 * the outcome: a known screen on top starts NotificationActivity, and no screen on top starts
 * WelcomActivity. push() sends the broadcast and then runs the work it queued. A push that starts
 * the app leaves its target pending, and the tests check that Home opens it once and then clears
 * it.
 */
package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.model.Product;
import app.zenverio.com.ttcf.model.PushReceiver;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.NextActivity;
import app.zenverio.com.ttcf.view.NotificationActivity;
import app.zenverio.com.ttcf.view.WelcomActivity;

/**
 * Push messages (model.PushReceiver) and notification taps, delivered as the push SDK and the notification deliver
 * them, and the pages they lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final Application app = app();

    @Before
    public void reset() {
        Backend.reset();
    }

    /** Makes the running-task list report this activity on top. */
    void top(Class<?> activity) {
        // A task whose topActivity stays null counts as no screen open, as the second test shows.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        // Replaces the whole task list, so each call undoes the previous one.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    /** The push SDK's broadcast to the receiver the manifest registers for it. */
    void push(int action, String payload) {
        // Setting the package confines the broadcast to this app's receivers. The payload goes as
        // UTF-8 bytes, as the receiver reads it.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.ttcf").setPackage(app.getPackageName())
                .putExtra("action", action).putExtra("payload", payload.getBytes(UTF_8))
                .putExtra("taskid", "t1").putExtra("messageid", "m1"));
        // The broadcast's effects may be posted for later, so they are run here before the caller
        // checks started().
        Backend.later();
    }

    static String startedName() {
        Intent next = started();
        // Null when nothing was started, so the tests can assert that no screen opened.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aPresalePushOverTheHomeScreenOpensThatProductsDetail() {
        Backend.login(PHONE);
        top(HomeActivity.class);
        // Action 10001 carries a payload. This one names product 5, a pre-sale product.
        push(10001, "{\"type\":\"presale\",\"productID\":\"5\"}");
        Intent opened = started(NotificationActivity.class);
        // The activity is started from a receiver's context, and Android needs
        // FLAG_ACTIVITY_NEW_TASK when it is started from a non-Activity context.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        // NotificationActivity only forwards: it finishes at once after starting HomeActivity with
        // the forwarded intent.
        assertTrue(notification.isFinishing());
        Intent forward = started(HomeActivity.class);
        home(0, forward);
        ProductsDetailFragment detail = (ProductsDetailFragment) pushed();
        assertEquals(5, ((Product) detail.getArguments().getSerializable("PRODUCT")).id);
        // Once Home has acted on the push, the stored push type is reset to "none", so it is not
        // replayed.
        assertEquals("none", TTDataModel.getValue("type"));

        // Backend.push is named in full because this class's own push(int, String) hides the
        // statically imported method of the same name.
        NextActivity page = Backend.push(detail).get();
        await(() -> text(page.getWindow().getDecorView(), R.id.invest).equals("立即预约"));
        assertEquals("期限180天", text(page.getWindow().getDecorView(), R.id.days));
    }

    @Test
    public void pushesWithNoScreenOpenStartTheAppAndHomeOpensEachOnce() {
        push(10002, "{\"type\":\"presale\",\"productID\":\"5\"}");
        // Action 10002 starts nothing here, even with a valid presale payload.
        assertNull(startedName());

        push(10001, "{\"productID\":\"5\"}");
        assertEquals(WelcomActivity.class.getName(), startedName());
        assertEquals("none", TTDataModel.getValue("type"));
        // A payload without a type still starts the app, but both stored keys stay "none", so Home
        // has nothing to open.
        assertEquals("none", TTDataModel.getValue("productID"));

        // A task with no activity on top is no screen open either.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(new ActivityManager.RunningTaskInfo()));
        String url = state().base + "/msg?id=2";
        push(10001, "{\"type\":\"message\",\"url\":\"" + url + "\"}");
        assertEquals(WelcomActivity.class.getName(), startedName());
        // The first Home visit after a message push opens its URL in a WebViewFragment.
        home(0, null);
        WebViewFragment web = (WebViewFragment) pushed();
        assertEquals(url, web.getArguments().getString("WEB_URL"));
        // The second Home visit opens nothing: the pending message was cleared after the first.
        home(0, null);
        assertNull(startedName());

        // A product id that is not a number still starts the app, but Home then opens no page for
        // it.
        push(10001, "{\"type\":\"presale\",\"productID\":\"x\"}");
        assertEquals(WelcomActivity.class.getName(), startedName());
        home(0, null);
        assertNull(startedName());
    }

    @Test
    public void aNotificationTapOpensNotificationActivityOverHomeAndHomeOtherwise() {
        String url = state().base + "/msg?id=1";
        Intent tap = new Intent(app, PushReceiver.NotificationReceiver.class).putExtra("from_notification", true)
                .putExtra("web_url", url).putExtra("push_type", "web_url");
        top(HomeActivity.class);
        // The same tap intent is sent twice, and only the activity on top decides where it leads.
        new PushReceiver.NotificationReceiver().onReceive(app, tap);
        Intent opened = started(NotificationActivity.class);
        assertEquals(url, opened.getStringExtra("web_url"));

        top(NextActivity.class);
        new PushReceiver.NotificationReceiver().onReceive(app, tap);
        opened = started(HomeActivity.class);
        // Going to Home rather than NotificationActivity drops the notification's URL.
        assertNull(opened.getStringExtra("web_url"));
    }
}
