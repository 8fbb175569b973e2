/*
 * Drives the bank-card, pay-password, SMS-code and payout-choice screens through their real
 * fragments against the stub server, then checks both what the screens show and what the server's
 * user record holds afterwards. Each test resets the backend, logs in, opens a screen with push or
 * follows the app's own navigation with pushed, and acts only through tap, type, enter and touch
 * events. The shared helpers read the newest dialog, the fragment tagged "tag" in each
 * NextActivity, and the last SMS code the server sent to a phone. Server-side fixtures are built
 * with withCards, which gives the logged-in user a name, an ID number and cards.
 */
package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.Screens;
import app.zenverio.com.ttcf.controls.TTNumberKeyboard;
import app.zenverio.com.ttcf.controls.password.GridPasswordView;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.NextActivity;

import stubserver.State;

/**
 * Bank cards, the pay password, the SMS confirmation and the payout choice (J13, J24-J28), from the
 * account center's rows against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CardsTest {
    /**
     * Bank-side phone and holder name used for every card the tests bind or seed.
     */
    static final String BANK_PHONE = "13900139000", NAME = "张三";
    /**
     * ID and CARD are the values the server accepts; the tests that expect a refusal change only
     * the last digit of one of them.
     */
    static final String ID = "110101199003071233", CARD = "6222000011112223", CARD2 = "6217000033334448";

    @Before
    public void reset() {
        // Runs before every test so that server state, login and recorded toasts or starts from
        // one test never reach the next.
        Backend.reset();
    }

    /** Waits for the app to push a page of this kind, and shows it. */
    static ActivityController<NextActivity> pushed(Class<?> kind) {
        // Waits until the app has recorded an activity start, so that Screens.pushed has a page to
        // return; the type check then fails the test if navigation led to another screen.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Fragment page = Screens.pushed();
        assertTrue(kind.isInstance(page));
        return push(page);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(ActivityController<NextActivity> c) {
        // Every page is found under the fixed tag "tag" in the NextActivity's support fragment
        // manager; the unchecked cast lets each caller name the fragment type it expects.
        return (T) c.get().getSupportFragmentManager().findFragmentByTag("tag");
    }

    /** The view the list shows at this (list, not adapter) position. */
    static View row(ListFragment f, int position) {
        return child(f.getListView(), position);
    }

    /** A tap as the user makes it: only on an enabled control. */
    static void tap(View v) {
        Backend.later();
        // performClick alone would run a click listener even on a disabled view, so the assertion
        // makes a tap on a disabled control fail the test, as it would fail for a user.
        assertTrue(v.isEnabled());
        v.performClick();
        Backend.idle();
    }

    /**
     * Writes straight into the row's text_input field, which fires the same text watchers that
     * typing does.
     */
    static void type(ListFragment f, int position, String text) {
        ((EditText) row(f, position).findViewById(R.id.text_input)).setText(text);
    }

    /**
     * The form rows are, in order, name, ID number, card number and phone at list positions 0 to
     * 3; AddCardFragment and VerifyCardFragment both follow this order.
     */
    static void fill(ListFragment f, String name, String id, String card, String phone) {
        type(f, 0, name);
        type(f, 1, id);
        type(f, 2, card);
        type(f, 3, phone);
    }

    /**
     * Returns an empty string when there is no dialog or the newest one has been dismissed, so the
     * contains checks inside await keep polling instead of failing on null.
     */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? text(dialog()) : "";
    }

    /**
     * The button is found by its label in the current dialog and pressed through tap, so it must
     * be enabled.
     */
    static void tapDialog(String button) {
        tap(find(dialog(), Button.class, button));
    }

    /** Types digits into the six-cell grid as the soft keyboard does. */
    static void enter(SetPasswordFragment f, String digits) {
        GridPasswordView g = (GridPasswordView) f.getView().findViewById(R.id.password);
        // Commits all the digits through the grid's InputConnection in one call, as an input
        // method does; the idle afterwards lets the screen react before the next entry.
        g.onCreateInputConnection(new EditorInfo()).commitText(digits, 1);
        Backend.idle();
    }

    /** Gives the logged-in user a name, an ID number and these cards (the first one active) on the server. */
    static State.User withCards(String... numbers) {
        // Changes the server's user record directly, so the app only sees the name, ID and cards
        // after its next query.
        State.User u = user(PHONE);
        u.name = NAME;
        u.idnum = ID;
        for (String n : numbers) {
            State.Card c = new State.Card();
            // The card's server id is built from its number, e.g. "C6222000011112223", so ids
            // never repeat within one user.
            c.id = "C" + n;
            c.number = n;
            c.phone = BANK_PHONE;
            c.bankName = "工商银行";
            // The icon URL points at the stub server, so loading it makes no outside request.
            c.icon = Backend.server().baseUrl() + "/img/bank.png";
            c.singleMax = 5000000;
            c.dayMax = 10000000;
            // Only a card added while the list is empty becomes active: with withCards(CARD,
            // CARD2) on a new user, CARD is active and CARD2 is not.
            c.active = u.cards.isEmpty();
            u.cards.add(c);
        }
        return u;
    }

    static RecyclerView cardList(CardsFragment f, int cards) {
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.fragment_attention_Subjects);
        await(() -> {
            Backend.later();
            // Polls until the list has one more child than the card count, e.g. 3 children for 2
            // cards; a card row's index in the list matches its position among the cards.
            return rv.getChildCount() == cards + 1;
        });
        return rv;
    }

    /** Asks to unbind a card, as askToUnbind does, and confirms. */
    static void unbind(RecyclerView rv, int index) {
        askToUnbind(rv, index);
        tapDialog("残忍解绑");
    }

    /** Slides a card row left, as a finger does, until its delete button shows; then taps it. */
    static void askToUnbind(RecyclerView rv, int index) {
        ViewGroup row = (ViewGroup) rv.getChildAt(index);
        // Touches the row at its vertical middle, 10 px inside the list's right edge, so the swipe
        // starts on the card.
        float y = row.getTop() + row.getHeight() / 2f, x = rv.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        // Sends down, two moves and up, which is a 250 px slide to the left: x, then x-100, x-250,
        // and the finger lifts at x-250.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 250}})
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], x - step[1], y, 0));
        Backend.later();
        // After the slide the row's second child has to sit shifted left by exactly the width of
        // its first child (within half a pixel), which is what brings the delete button into view.
        assertEquals(-row.getChildAt(0).getWidth(), row.getChildAt(1).getTranslationX(), 0.5f);
        tap(row.findViewById(R.id.btDelete));
        assertTrue(dialogText().contains("确定解绑银行卡吗？"));
    }

    @Test
    public void bindsACardWithTheCodeTheServerSent() {
        Backend.login(PHONE);
        ActivityController<NextActivity> account = push(new UserFragment());
        UserFragment user = page(account);
        // The first row of the account center shows the ID state; waiting for it means the user
        // info has loaded before the card row is tapped.
        await(() -> "未绑定身份证".equals(text(row(user, 0), R.id.text_value)));
        tapRow(user, 4);
        ActivityController<NextActivity> screen = pushed(AddCardFragment.class);
        AddCardFragment add = page(screen);
        fill(add, NAME, ID, CARD, BANK_PHONE);
        // The card field groups the digits in fours as they are typed: 6222000011112223 shows as
        // "6222 0000 1111 2223".
        assertEquals("6222 0000 1111 2223", text(row(add, 2), R.id.text_input));
        Button confirm = (Button) row(add, 7).findViewById(R.id.tt_button);
        // The confirm button stays disabled until a code has been requested.
        assertFalse(confirm.isEnabled());

        tap(row(add, 4).findViewById(R.id.captcha_button));
        await(confirm::isEnabled);
        // Types the exact code the server sent, so the bind can only succeed if the app passes it
        // on unchanged.
        type(add, 4, Backend.server().lastSmsCode(BANK_PHONE));
        tap(confirm);
        await(() -> dialogText().contains("绑卡成功"));
        assertEquals(NAME, user(PHONE).name);
        assertEquals(ID, user(PHONE).idnum);
        assertEquals(CARD, user(PHONE).activeCard().number);
        tapDialog("确定");
        // Dismissing the success dialog closes the add-card screen.
        assertTrue(screen.get().isFinishing());

        // Back on the account center: its /user/queryinfo brings the name, the ID and the active card.
        account.pause().resume();
        await(() -> NAME.equals(text(row(user, 0), R.id.text_value)));
        // The ID number shows with its first four and last four characters and stars in between.
        assertEquals("1101********1233", text(row(user, 1), R.id.text_value));
        assertEquals(1, TTDataModel.user.bankCards.size());
        // The active card number is masked the same way: 6222000011112223 becomes "6222****2223".
        assertEquals("6222****2223", TTDataModel.getActiveCard().cardNum);
    }

    @Test
    public void aWrongIdCardNumberOrCodeIsRefused() {
        Backend.login(PHONE);
        AddCardFragment add = page(push(new AddCardFragment()));
        View getCode = row(add, 4).findViewById(R.id.captcha_button);
        Button confirm = (Button) row(add, 7).findViewById(R.id.tt_button);
        // An ID that differs from ID only in its last digit is refused with a toast before any
        // request, and so is the card number in the next step; the null check confirms that no SMS
        // went out for either.
        fill(add, NAME, "110101199003071234", CARD, BANK_PHONE);
        tap(getCode);
        assertEquals("身份证号码错误", ShadowToast.getTextOfLatestToast());
        fill(add, NAME, ID, "6222000011112224", BANK_PHONE);
        tap(getCode);
        assertEquals("银行卡号错误", ShadowToast.getTextOfLatestToast());
        assertNull(Backend.server().lastSmsCode(BANK_PHONE));

        fill(add, NAME, ID, CARD, BANK_PHONE);
        tap(getCode);
        await(confirm::isEnabled);
        // A three-digit code is refused by the app itself, which is why the toast is checked
        // without waiting.
        type(add, 4, "123");
        tap(confirm);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        String code = Backend.server().lastSmsCode(BANK_PHONE);
        // Picks a six-digit code that surely differs from the one sent: if the server sent 000000
        // the test types 111111, otherwise 000000.
        type(add, 4, code.equals("000000") ? "111111" : "000000");
        tap(confirm);
        // The server's refusal shows as a dialog rather than a toast, disables the confirm button
        // again and leaves the user on the server without any card or stored name.
        await(() -> dialogText().contains("验证码错误"));
        assertFalse(confirm.isEnabled());
        assertTrue(user(PHONE).cards.isEmpty());
        assertEquals("", user(PHONE).name);
    }

    @Test
    public void switchesTheActiveCardThroughAnSmsCodeAndUnbindsOne() {
        Backend.login(PHONE);
        State.User u = withCards(CARD, CARD2);
        // The top-up page's card row opens the cards as a picker.
        ActivityController<NextActivity> topUp = push(new DepoistFragment());
        DepoistFragment deposit = page(topUp);
        // The top-up page's card row shows the masked active card once the user info is in, so the
        // picker opens with both cards loaded.
        await(() -> "6222****2223".equals(text(row(deposit, 2), R.id.text_value)));
        tapRow(deposit, 2);
        ActivityController<NextActivity> picker = pushed(CardsFragment.class);
        RecyclerView rv = cardList(page(picker), 2);
        assertEquals("工商银行(6217****4448)", text(rv.getChildAt(1), R.id.bank_name));
        // Tapping the inactive second card does not switch at once: it opens the code screen, and
        // the server has by then sent a code to the card's phone.
        tap(rv.getChildAt(1));

        // J13: the code sent to the card's phone confirms the switch.
        ActivityController<NextActivity> confirm = pushed(PushFragment.class);
        PushFragment push = page(confirm);
        // The tip shows the bank phone masked to its first three and last four digits: 13900139000
        // becomes "139****9000".
        assertEquals("验证码已发送至139****9000", text(row(push, 0), R.id.textSeparator));
        Button submit = (Button) row(push, 3).findViewById(R.id.tt_button);
        assertFalse(submit.isEnabled());
        type(push, 1, Backend.server().lastSmsCode(BANK_PHONE));
        tap(submit);
        await(() -> confirm.get().isFinishing());
        assertEquals(CARD2, u.activeCard().number);
        assertEquals("6217****4448", TTDataModel.getActiveCard().cardNum);
        picker.pause().resume();
        // The picker closes itself on resume once the switch has been made.
        assertTrue(picker.get().isFinishing());
        topUp.pause().resume();
        await(() -> "6217****4448".equals(text(row(deposit, 2), R.id.text_value)));

        // The account center's card row lists them; the one no longer in use is unbound.
        UserFragment user = page(push(new UserFragment()));
        // The cards must be loaded into TTDataModel before the card row is tapped, or the card
        // list would open with nothing to show.
        await(() -> TTDataModel.user.bankCards.size() == 2);
        tapRow(user, 4);
        CardsFragment view = page(pushed(CardsFragment.class));
        // Row 0 is CARD, which is no longer active after the switch, so the server allows the
        // unbind.
        unbind(cardList(view, 2), 0);
        await(() -> dialogText().contains("解绑完成"));
        tapDialog("我知道了");
        // Waits for the list to shrink to one card, which shows the screen reloaded after the
        // dialog closed.
        cardList(view, 1);
        assertEquals(1, u.cards.size());
        assertEquals(CARD2, u.activeCard().number);
    }

    @Test
    public void aWrongCodeOrMoneyInTheAccountKeepsTheCards() {
        Backend.login(PHONE);
        State.User u = withCards(CARD, CARD2);
        CardsFragment cards = new CardsFragment();
        // Gives the directly pushed list a no-op select listener; with it set, tapping a card
        // leads into the same SMS switch as the top-up picker does.
        cards.cardSelectListener = () -> { };
        RecyclerView rv = cardList(page(push(cards)), 2);
        tap(rv.getChildAt(1));
        ActivityController<NextActivity> confirm = pushed(PushFragment.class);
        PushFragment push = page(confirm);
        String code = Backend.server().lastSmsCode(BANK_PHONE);
        type(push, 1, code.equals("000000") ? "111111" : "000000");
        tap(row(push, 3).findViewById(R.id.tt_button));
        await(() -> dialogText().contains("验证码错误"));
        // After a wrong code, dismissing the error dialog closes the code screen and the active
        // card stays CARD.
        tapDialog("确定");
        assertTrue(confirm.get().isFinishing());
        assertEquals(CARD, u.activeCard().number);

        // With a nonzero balance on the server, both the switch and the unbind are refused, and
        // the server keeps both cards.
        u.balance = 10000;
        tap(rv.getChildAt(1));
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("暂不能更换"));
        unbind(rv, 0);
        await(() -> dialogText().contains("无法解绑"));
        assertTrue(dialogText().contains("暂不能更换或解绑"));
        assertEquals(2, u.cards.size());
        assertEquals(CARD, u.activeCard().number);
    }

    @Test
    public void setsAPayPasswordThenChangesIt() {
        Backend.login(PHONE);
        ActivityController<NextActivity> account = push(new UserFragment());
        UserFragment user = page(account);
        assertEquals("设置支付密码", text(row(user, 7), R.id.text_title));
        tapRow(user, 7);
        ActivityController<NextActivity> screen = pushed(SetPasswordFragment.class);
        SetPasswordFragment set = page(screen);
        assertEquals("请输入支付密码", text(set.getView(), R.id.title));
        // The first six digits only change the title to the repeat prompt; a repeat that differs
        // shows the mismatch tip, and the next two entries start over as a fresh pair.
        enter(set, "123456");
        assertEquals("请重复输入支付密码", text(set.getView(), R.id.title));
        enter(set, "654321");
        assertEquals("两次输入不匹配,请重新输入", text(set.getView(), R.id.tip));
        enter(set, "123456");
        enter(set, "123456");
        await(() -> dialogText().contains("交易密码设置成功"));
        assertEquals("123456", user(PHONE).payPwd);
        tapDialog("确定");
        assertTrue(screen.get().isFinishing());

        account.pause().resume();
        await(() -> "修改支付密码".equals(text(row(user, 7), R.id.text_title)));
        tapRow(user, 7);
        SetPasswordFragment change = page(pushed(SetPasswordFragment.class));
        assertEquals("请输入旧支付密码", text(change.getView(), R.id.title));
        // Changing the password first checks the old one with the server: a wrong one leaves a
        // tip, and only the right one moves on to the new-password prompt.
        enter(change, "111111");
        await(() -> "交易密码错误".equals(text(change.getView(), R.id.tip)));
        enter(change, "123456");
        await(() -> "请输入新支付密码".equals(text(change.getView(), R.id.title)));
        enter(change, "246802");
        enter(change, "246802");
        await(() -> dialogText().contains("交易密码修改成功"));
        assertEquals("246802", user(PHONE).payPwd);
    }

    @Test
    public void theKeypadMadeWithoutALayoutShowsItsKeys() {
        // Builds the keypad in code with a plain activity, without inflating it from a layout.
        TTNumberKeyboard keypad = new TTNumberKeyboard(Robolectric.buildActivity(Activity.class).setup().get());
        StringBuilder keys = new StringBuilder();
        keypad.setKeyboradClick(new TTNumberKeyboard.OnKeykoradClick() {
            public void onSelect(String key) { keys.append(key); }
            public void onClose() { keys.append("x"); }
            public void onBack() { keys.append("<"); }
        });
        keypad.show();
        keyIn("70");
        // The listener records every key, "x" for close and "<" for back, so "70" proves that
        // exactly the two digit keys fired and nothing else.
        assertEquals("70", keys.toString());
    }

    @Test
    public void recoversThePayPasswordThroughAVerifiedCard() {
        Backend.login(PHONE);
        State.User u = withCards(CARD);
        u.payPwd = "111111";
        UserFragment user = page(push(new UserFragment()));
        await(() -> TTDataModel.user.bankCards.size() == 1);
        tapRow(user, 8);
        SimpleCardsFragment cards = page(pushed(SimpleCardsFragment.class));
        await(() -> "工商银行(6222****2223)".equals(text(row(cards, 2), R.id.text_title)));
        tapRow(cards, 2);
        VerifyCardFragment verify = page(pushed(VerifyCardFragment.class));
        // The card number hint shows the card's last four digits taken from its masked number.
        assertEquals("**2223请输入完整卡号", ((EditText) row(verify, 2).findViewById(R.id.text_input)).getHint().toString());
        fill(verify, NAME, ID, CARD, BANK_PHONE);
        tap(row(verify, 4).findViewById(R.id.captcha_button));
        await(() -> Backend.server().lastSmsCode(BANK_PHONE) != null);
        // The code comes in by SMS and fills its row.
        receiveSms("您的验证码是" + Backend.server().lastSmsCode(BANK_PHONE) + "，5分钟内有效");
        tap(row(verify, 6).findViewById(R.id.tt_button));

        SetPasswordFragment set = page(pushed(SetPasswordFragment.class));
        enter(set, "135790");
        enter(set, "135790");
        await(() -> dialogText().contains("交易密码设置成功"));
        assertEquals("135790", u.payPwd);
        tapDialog("确定");
        // Confirming the new password returns to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP set,
        // which removes the screens of the recovery flow.
        Intent root = started(HomeActivity.class);
        assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void recoveryChecksTheFormThenTheCard() {
        Backend.login(PHONE);
        State.User u = withCards(CARD);
        u.payPwd = "111111";
        SimpleCardsFragment cards = page(push(new SimpleCardsFragment()));
        await(() -> row(cards, 2) != null);
        tapRow(cards, 2);
        VerifyCardFragment verify = page(pushed(VerifyCardFragment.class));
        View getCode = row(verify, 4).findViewById(R.id.captcha_button);
        // A five-digit phone number is refused with a toast before any code is sent.
        fill(verify, NAME, ID, CARD, "12345");
        tap(getCode);
        assertEquals("手机号码错误", ShadowToast.getTextOfLatestToast());
        assertNull(Backend.server().lastSmsCode(BANK_PHONE));

        // CARD2 does not belong to this user: the code is still sent, but the server rejects the
        // card at submit, nothing is started and the old password stays.
        fill(verify, NAME, ID, CARD2, BANK_PHONE);
        tap(getCode);
        await(() -> Backend.server().lastSmsCode(BANK_PHONE) != null);
        type(verify, 4, Backend.server().lastSmsCode(BANK_PHONE));
        tap(row(verify, 6).findViewById(R.id.tt_button));
        await(() -> "银行卡信息不符".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started());
        assertEquals("111111", u.payPwd);
    }

    @Test
    public void choosesCardOrWalletForRepayments() {
        Backend.login(PHONE);
        ActivityController<NextActivity> account = push(new UserFragment());
        UserFragment user = page(account);
        assertEquals("零钱宝", text(row(user, 5), R.id.text_value));
        tapRow(user, 5);
        RedeemPosFragment pos = page(pushed(RedeemPosFragment.class));
        // Row 2 is the wallet choice and row 3 the card choice; the wallet starts ticked.
        assertTicked(pos, 2);
        // Without a card the server refuses payouts to a card.
        tapRow(pos, 3);
        await(() -> "请先绑定银行卡".equals(ShadowToast.getTextOfLatestToast()));
        assertTicked(pos, 2);

        withCards(CARD);
        tapRow(pos, 3);
        // A successful choice sets redeemPos to "1" for the card, both in the app's model and on
        // the server; the wallet is "0".
        await(() -> "1".equals(TTDataModel.user.redeemPos));
        assertEquals("1", user(PHONE).redeemPos);
        assertTicked(pos, 3);
        Dialog spinner = ShadowDialog.getLatestDialog();
        tapRow(pos, 3);
        // Tapping the choice that is already ticked shows no new dialog, so the newest dialog is
        // still the same object.
        assertSame(spinner, ShadowDialog.getLatestDialog());
        account.pause().resume();
        await(() -> "银行卡".equals(text(row(user, 5), R.id.text_value)));

        tapRow(pos, 2);
        await(() -> "0".equals(user(PHONE).redeemPos));
        assertTicked(pos, 2);
    }

    @Test
    public void repliesThatComeAfterTheScreenIsGoneShowNoDialog() {
        Backend.login(PHONE);
        State.User u = withCards(CARD, CARD2);
        u.payPwd = "123456";
        ActivityController<NextActivity> screen = push(new CardsFragment());
        askToUnbind(cardList(page(screen), 2), 1);
        // Confirmed, and the screen is left before the reply comes.
        find(dialog(), Button.class, "残忍解绑").performClick();
        screen.pause().stop().destroy();
        // Waits until the server has acted on the request and then idles, so the late reply is
        // handled after the screen is gone; no assertion follows, and the test fails only if
        // handling it throws.
        await(() -> u.cards.size() == 1);
        Backend.idle();

        SetPasswordFragment change = new SetPasswordFragment();
        // With changePassword set, the screen opens in change mode and asks for the old password
        // first.
        change.changePassword = true;
        ActivityController<NextActivity> pwd = push(change);
        enter(change, "123456");
        await(() -> "请输入新支付密码".equals(text(change.getView(), R.id.title)));
        enter(change, "246802");
        // The repeat, and the screen is left before the reply comes.
        ((GridPasswordView) change.getView().findViewById(R.id.password)).onCreateInputConnection(new EditorInfo()).commitText("246802", 1);
        pwd.pause().stop().destroy();
        await(() -> "246802".equals(u.payPwd));
        Backend.idle();
    }

    @Test
    public void theCodeScreensStopListeningForTheSmsWhenClosed() {
        Backend.login(PHONE);
        PushFragment code = new PushFragment();
        code.tip = "验证码已发送";
        VerifyCardFragment verify = new VerifyCardFragment();
        verify.card = new TTDataModel.BankCard();
        verify.card.cardNum = "6222****2223";
        // Each of the three code screens is shown and then torn down fully, through pause, stop
        // and destroy.
        for (Fragment f : new Fragment[] {new AddCardFragment(), code, verify}) {
            push(f).pause().stop().destroy();
        }
        // After all three screens are destroyed, no receiver is still registered for the SMS
        // broadcast.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("SECURITY.CODE.SMS_RECEIVED")).isEmpty());
    }

    /** Only this row of the two choices (list positions 2 and 3) carries the tick. */
    static void assertTicked(RedeemPosFragment f, int position) {
        for (int p = 2; p <= 3; p++) {
            ImageView tick = (ImageView) row(f, p).findViewById(R.id.icon_indicator);
            // Compares the drawable's source resource id, so the check does not depend on how the
            // image is drawn.
            int res = shadowOf(tick.getDrawable()).getCreatedFromResId();
            assertEquals(p == position ? R.drawable.icon_pay_selected : R.drawable.icon_pay_noselect, res);
        }
    }
}
