/*
 * Drives the account tab, the account center, the gesture editor and logout under Robolectric
 * against the stub server. Most tests write into the server's State directly (balance, holdings,
 * cards, name, id number, pay password). They then open a screen, await the first text that
 * depends on the server's reply, and assert row texts, toasts and which fragment or activity a tap
 * opens. The gesture tests build GestureEditActivity from the started intent and feed it drawn
 * patterns, then read the stored "gesture" value. HomeActivity.home_tab_index is a static set back
 * to 0 after every test.
 */
package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.DonutChartView;
import app.zenverio.com.ttcf.controls.gesture.GestureEditActivity;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;

import stubserver.State;

/**
 * The account tab and the account center against the stub server: money shown, rows, the
 * gesture switch and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void reset() {
        Backend.reset();
    }

    @After
    public void homeTab() {
        // accountTab opens the home screen on tab 3, so the static index is put back to 0 here and
        // does not follow into later tests.
        HomeActivity.home_tab_index = 0;
    }

    /**
     * The home screen when the account tab was the last one shown (tab 0, whose endless animation
     * would need a paused Choreographer, is then never created).
     */
    static AccountFragment accountTab() {
        HomeActivity home = home(3);
        // The tabs are fetched only after Backend.idle has run the work the home screen posted.
        Backend.idle();
        return tab(home, 3);
    }

    @Test
    public void accountTabShowsTheMoneyOfTheUserAndItsRowsOpenTheirScreens() {
        Backend.login(PHONE);
        State state = state();
        State.User u = user(PHONE);
        u.balance = 12345;
        State.Holding h = new State.Holding();
        h.product = state.product(2);
        h.principal = 100000;
        h.curProfit = 250;
        h.start = state.today();
        u.holdings.add(h);

        AccountFragment account = accountTab();
        // Money in State is in hundredths of a yuan: the balance 12345 shows as "123.45元". The
        // wait ends once the reply has filled the summary row.
        await(() -> text(row(account, 0), R.id.lingqianbaozonge).equals("123.45元"));
        View summary = row(account, 0);
        // The fixed total is principal plus current profit, 100000 + 250 = 100250, shown as
        // "1002.50元". The profit alone is "2.50元", and the demand total is "0.00元" because the
        // user holds no demand product.
        assertEquals("1002.50元", text(summary, R.id.title_dqtz));
        assertEquals("2.50元", text(summary, R.id.title_dqsy));
        assertEquals("0.00元", text(summary, R.id.title_hqtz));
        // A gradient given to the ring before it is first drawn.
        DonutChartView donut = summary.findViewById(R.id.donut);
        // Orange-to-red colours are set, then the view is laid out to 200 by 200 and drawn onto a
        // bitmap of the same size. This exercises the first draw with a gradient already in place.
        donut.setGradient(0xffffa500, 0xffff4500);
        donut.layout(0, 0, 200, 200);
        donut.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        // List positions are adapter rows + 1 (the pull header).
        assertTrue(opens(account, 4) instanceof UserFragment);
        assertTrue(opens(account, 10) instanceof ShareFragment);
        assertTrue(opens(account, 12) instanceof AboutFragment);
    }

    @Test
    public void aGuestIsSentToLoginExceptToShareAndEmptyAssetsCannotBeWithdrawn() {
        guest();
        AccountFragment account = accountTab();
        await(() -> text(row(account, 0), R.id.lingqianbaozonge).equals("0.00元"));
        // For a guest, row 4 (the account center) and row 8 each lead to LoginActivity. Row 10,
        // share, still opens in the app.
        tapRow(account, 4);
        started(LoginActivity.class);
        tapRow(account, 8);
        started(LoginActivity.class);
        assertTrue(opens(account, 10) instanceof ShareFragment);

        // A logged-in user with nothing to withdraw is told so.
        Backend.login(PHONE);
        View buttons = row(account, 1);
        tap(buttons.findViewById(R.id.rightbutton));
        assertEquals("无可提现资产", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void accountCenterShowsNameCardsAndPayPasswordFromTheServer() {
        Backend.login(PHONE);
        State.User u = user(PHONE);
        u.name = "张三";
        // The expected row text keeps the first and last four characters of this 18-character id,
        // with eight stars between them.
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
        // With payPwd set, row 7 offers to change the pay password. The next test, with no
        // password, expects the offer to set one.
        assertEquals("修改支付密码", text(row(user, 7), R.id.text_title));
        assertTrue(opens(user, 4) instanceof CardsFragment);
        assertTrue(opens(user, 8) instanceof SimpleCardsFragment);
        // Bound name rows open nothing.
        tapRow(user, 0);
        assertNull(started());
    }

    @Test
    public void anUnboundUserIsLedToBindACard() {
        Backend.login(PHONE);
        UserFragment user = new UserFragment();
        Backend.push(user);
        // The rows are checked only once TTDataModel.user.date is set, which marks that the user
        // info reply has arrived.
        await(() -> TTDataModel.user.date != null);
        assertEquals("未绑定身份证", text(row(user, 0), R.id.text_value));
        assertEquals("未绑定身份证", text(row(user, 1), R.id.text_value));
        assertEquals("设置支付密码", text(row(user, 7), R.id.text_title));
        assertTrue(opens(user, 0) instanceof AddCardFragment);
        assertTrue(opens(user, 4) instanceof AddCardFragment);
        // Because no pay password exists, the password screen opens with changePassword false, the
        // setting mode.
        assertFalse(((SetPasswordFragment) opens(user, 7)).changePassword);
        // Row 8 refuses a user without a bank card: it shows a toast and starts nothing.
        tapRow(user, 8);
        assertEquals("请先绑定银行卡", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    /**
     * Asserts the intent targets GestureEditActivity, then builds the activity with that intent
     * through setup (create, start, resume). It idles Backend so the work the activity posted has
     * run before the caller draws.
     */
    static GestureEditActivity gestureEdit(Intent intent) {
        assertEquals(GestureEditActivity.class.getName(), intent.getComponent().getClassName());
        GestureEditActivity edit = Robolectric.buildActivity(GestureEditActivity.class, intent).setup().get();
        Backend.idle();
        return edit;
    }

    @Test
    public void gestureSwitchOnStoresThePatternDrawnTwiceAndOffClearsIt() {
        Backend.login(PHONE);
        UserFragment user = new UserFragment();
        Backend.push(user);
        View sw = row(user, 10).findViewById(R.id.switch_button);
        sw.performClick();
        GestureEditActivity edit = gestureEdit(started());
        // The first drawing only records the pattern, and "gesture" stays empty. The identical
        // second drawing stores it, shows the success toast and finishes the editor.
        draw(edit, "0124");
        assertEquals("", TTDataModel.getValue("gesture"));
        draw(edit, "0124");
        assertEquals("0124", TTDataModel.getValue("gesture"));
        assertEquals("手势密码设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());

        // Back on the account center the switch is on; turning it off clears the pattern.
        sw = row(user, 10).findViewById(R.id.switch_button);
        assertTrue(((android.widget.Checkable) sw).isChecked());
        // Turning the switch off clears the stored pattern directly and starts no activity.
        sw.performClick();
        assertEquals("", TTDataModel.getValue("gesture"));
        assertNull(started());
    }

    @Test
    public void aDifferentPatternIsRefusedAndDrawingStartsOver() {
        // The stored pattern is emptied, so the editor starts in set mode with no pattern to check
        // against.
        TTDataModel.saveValue("gesture", "");
        GestureEditActivity edit = gestureEdit(new Intent(app(), GestureEditActivity.class));
        TextView tip = (TextView) edit.findViewById(R.id.text_tip);
        draw(edit, "0124");
        assertEquals("请再次绘制解锁图案", tip.getText().toString());
        // Trace of the steps: "0124" is the first drawing, then "0125" mismatches and resets. The
        // next "0125" is a first drawing again, and the final "0125" matches it and is saved.
        draw(edit, "0125");
        assertEquals("与上次绘制不一致,请重新绘制", tip.getText().toString());
        // After a mismatch the next drawing is a first one again.
        draw(edit, "0125");
        assertEquals("", TTDataModel.getValue("gesture"));
        draw(edit, "0125");
        assertEquals("0125", TTDataModel.getValue("gesture"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsHomeAsAGuest() {
        Backend.login(PHONE);
        UserFragment user = new UserFragment();
        Backend.push(user);
        // Row 12 holds the logout button.
        tap(row(user, 12).findViewById(R.id.tt_button));
        // Logout finishes only after the server answers, so the test polls for an intent to
        // HomeActivity that has the FLAG_ACTIVITY_CLEAR_TOP bit set.
        await(() -> {
            Intent i = started();
            return i != null && i.getComponent().getClassName().equals(HomeActivity.class.getName())
                    && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        });
        // After logout the session is back to guest values: not logged in, user type 0, and an
        // empty phone both in storage and on the user model.
        assertFalse(TTDataModel.logined());
        assertEquals(0, TTDataModel.userType());
        assertEquals("", TTDataModel.getValue("phone"));
        assertEquals("", TTDataModel.user.phone);
    }
}
