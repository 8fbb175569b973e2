package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.gesture.GestureEditActivity;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;
import app.zenverio.com.ttcf.view.NextActivity;

import stubserver.State;

/**
 * The account tab and the account center against the stub server: money shown, rows, the
 * gesture switch and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String PHONE = "13800138000";

    @Before
    public void reset() {
        Backend.reset();
    }

    @After
    public void homeTab() {
        HomeActivity.home_tab_index = 0;
    }

    /**
     * The home screen when the account tab was the last one shown (tab 0, whose endless animation
     * would need a paused Choreographer, is then never created).
     */
    static AccountFragment accountTab() {
        HomeActivity.home_tab_index = 3;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.idle();
        return (AccountFragment) home.getSupportFragmentManager().findFragmentByTag("tab3");
    }

    /** A row as the list draws it (adapter position). */
    static View row(ListFragment f, int position) {
        return f.getListAdapter().getView(position, null, f.getListView());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void tap(ListFragment f, int position) {
        Backend.later();
        f.getListView().performItemClick(null, position, position);
        Backend.idle();
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a row and returns the fragment it pushed (pushFragment starts a NextActivity). */
    static Fragment opens(ListFragment f, int position) {
        tap(f, position);
        assertEquals(NextActivity.class.getName(), started().getComponent().getClassName());
        return NextActivity.fragment;
    }

    @Test
    public void accountTabShowsTheMoneyOfTheUserAndItsRowsOpenTheirScreens() {
        Backend.login(PHONE);
        State state = Backend.server().state();
        State.User u = state.userByPhone(PHONE);
        u.balance = 12345;
        State.Holding h = new State.Holding();
        h.product = state.product(2);
        h.principal = 100000;
        h.curProfit = 250;
        h.start = state.today();
        u.holdings.add(h);

        AccountFragment account = accountTab();
        await(() -> text(row(account, 0), R.id.lingqianbaozonge).equals("123.45元"));
        View summary = row(account, 0);
        assertEquals("1002.50元", text(summary, R.id.title_dqtz));
        assertEquals("2.50元", text(summary, R.id.title_dqsy));
        assertEquals("0.00元", text(summary, R.id.title_hqtz));

        // List positions are adapter rows + 1 (the pull header).
        assertTrue(opens(account, 4) instanceof UserFragment);
        assertTrue(opens(account, 10) instanceof ShareFragment);
        assertTrue(opens(account, 12) instanceof AboutFragment);
    }

    @Test
    public void aGuestIsSentToLoginExceptToShareAndEmptyAssetsCannotBeWithdrawn() {
        assertEquals("recv", send(l -> TTDataModel.login("", "", l)));
        AccountFragment account = accountTab();
        await(() -> text(row(account, 0), R.id.lingqianbaozonge).equals("0.00元"));
        tap(account, 4);
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        tap(account, 8);
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(opens(account, 10) instanceof ShareFragment);

        // A logged-in user with nothing to withdraw is told so.
        Backend.login(PHONE);
        View buttons = row(account, 1);
        Backend.later();
        buttons.findViewById(R.id.rightbutton).performClick();
        assertEquals("无可提现资产", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void accountCenterShowsNameCardsAndPayPasswordFromTheServer() {
        Backend.login(PHONE);
        State.User u = Backend.server().state().userByPhone(PHONE);
        u.name = "张三";
        u.idnum = "110101199001011234";
        u.payPwd = "123456";
        State.Card c = new State.Card();
        c.id = "C1";
        c.bankName = "招商银行";
        c.number = "6225880012345678";
        c.phone = PHONE;
        c.icon = "";
        c.active = true;
        u.cards.add(c);

        UserFragment user = new UserFragment();
        Backend.push(user);
        await(() -> text(row(user, 0), R.id.text_value).equals("张三"));
        assertEquals("1101********1234", text(row(user, 1), R.id.text_value));
        assertEquals(PHONE, text(row(user, 2), R.id.text_value));
        assertEquals("修改支付密码", text(row(user, 7), R.id.text_title));
        assertTrue(opens(user, 4) instanceof CardsFragment);
        assertTrue(opens(user, 8) instanceof SimpleCardsFragment);
        // Bound name rows open nothing.
        tap(user, 0);
        assertNull(started());
    }

    @Test
    public void anUnboundUserIsLedToBindACard() {
        Backend.login(PHONE);
        UserFragment user = new UserFragment();
        Backend.push(user);
        await(() -> TTDataModel.user.date != null);
        assertEquals("未绑定身份证", text(row(user, 0), R.id.text_value));
        assertEquals("未绑定身份证", text(row(user, 1), R.id.text_value));
        assertEquals("设置支付密码", text(row(user, 7), R.id.text_title));
        assertTrue(opens(user, 0) instanceof AddCardFragment);
        assertTrue(opens(user, 4) instanceof AddCardFragment);
        assertFalse(((SetPasswordFragment) opens(user, 7)).changePassword);
        tap(user, 8);
        assertEquals("请先绑定银行卡", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    /** Draws the cells on the pattern pad: down on the first, through the rest, up. */
    static void draw(ViewGroup pad, int... cells) {
        float side = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        for (int i = 0; i < cells.length; i++) {
            float x = (pad.getWidth() - 3 * side) / 2 + (cells[i] % 3 + 0.5f) * side;
            float y = (pad.getHeight() - 3 * side) / 2 + (cells[i] / 3 + 0.5f) * side;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static GestureEditActivity gestureEdit(Intent intent) {
        assertEquals(GestureEditActivity.class.getName(), intent.getComponent().getClassName());
        GestureEditActivity edit = Robolectric.buildActivity(GestureEditActivity.class, intent).setup().get();
        Backend.idle();
        return edit;
    }

    static ViewGroup pad(GestureEditActivity edit) {
        return (ViewGroup) ((ViewGroup) edit.findViewById(R.id.gesture_container)).getChildAt(0);
    }

    @Test
    public void gestureSwitchOnStoresThePatternDrawnTwiceAndOffClearsIt() {
        Backend.login(PHONE);
        UserFragment user = new UserFragment();
        Backend.push(user);
        View sw = row(user, 10).findViewById(R.id.switch_button);
        sw.performClick();
        GestureEditActivity edit = gestureEdit(started());
        draw(pad(edit), 0, 1, 2, 4);
        assertEquals("", TTDataModel.getValue("gesture"));
        draw(pad(edit), 0, 1, 2, 4);
        assertEquals("0124", TTDataModel.getValue("gesture"));
        assertEquals("手势密码设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());

        // Back on the account center the switch is on; turning it off clears the pattern.
        sw = row(user, 10).findViewById(R.id.switch_button);
        assertTrue(((android.widget.Checkable) sw).isChecked());
        sw.performClick();
        assertEquals("", TTDataModel.getValue("gesture"));
        assertNull(started());
    }

    @Test
    public void aShortOrDifferentPatternIsRefusedAndDrawingStartsOver() {
        TTDataModel.saveValue("gesture", "");
        GestureEditActivity edit = gestureEdit(new Intent(RuntimeEnvironment.getApplication(), GestureEditActivity.class));
        TextView tip = (TextView) edit.findViewById(R.id.text_tip);
        draw(pad(edit), 0, 1, 2);
        assertEquals("至少连接4个点,请重新绘制", tip.getText().toString());
        draw(pad(edit), 0, 1, 2, 4);
        assertEquals("请再次绘制解锁图案", tip.getText().toString());
        draw(pad(edit), 0, 1, 2, 5);
        assertEquals("与上次绘制不一致,请重新绘制", tip.getText().toString());
        // After a mismatch the next drawing is a first one again.
        draw(pad(edit), 0, 1, 2, 5);
        assertEquals("", TTDataModel.getValue("gesture"));
        draw(pad(edit), 0, 1, 2, 5);
        assertEquals("0125", TTDataModel.getValue("gesture"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionOnAppAndServerAndReturnsHomeAsAGuest() {
        Backend.login(PHONE);
        String token = TTRequest.token;
        UserFragment user = new UserFragment();
        Backend.push(user);
        Backend.later();
        row(user, 12).findViewById(R.id.tt_button).performClick();
        await(() -> {
            Intent i = started();
            return i != null && i.getComponent().getClassName().equals(HomeActivity.class.getName())
                    && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        });
        assertFalse(TTDataModel.logined());
        assertEquals(0, TTDataModel.userType());
        assertEquals("", TTDataModel.getValue("phone"));
        assertEquals("", TTDataModel.user.phone);

        // The old token is no longer good on the server.
        TTRequest.token = token;
        assertEquals("error:请先登录", send(l -> TTDataModel.request("/user/queryinfo", null, l)));
    }

    /** What a request's listener heard: "recv", "error:msg" or "network". */
    static String send(java.util.function.Consumer<TTDataModel.TTRequestListener> call) {
        String[] heard = new String[1];
        call.accept(new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject jobj) {
                heard[0] = "recv";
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
}
