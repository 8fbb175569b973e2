/*
 * Drives the wallet screens and their top-up, withdrawal and profit screens against the stub
 * server's State, which the tests edit directly to set balances and advance days. Each flow starts
 * from investor() (ProductsTest), which binds a card and sets the pay password through the app's
 * own requests. The flows then type amounts into list rows, tap the row buttons and answer the
 * pay-password or SMS-code step. Amounts in State are in cents, while the screens show yuan. A
 * test that pushes a second screen over a first pauses and stops the first, so its resume code
 * runs as it would on a device.
 */
package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static app.zenverio.com.ttcf.view.fragments.ProductsTest.*;
import static app.zenverio.com.ttcf.view.fragments.ProductsTest.PHONE;
import static app.zenverio.com.ttcf.view.fragments.ProductsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.Line;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.view.NextActivity;
import app.zenverio.com.ttcf.view.RatingGraph;

import stubserver.State;

/**
 * The wallet (J14), topping it up (J15), withdrawing (J16) and profit records (J21) against the
 * stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WalletTest {
    @Before
    public void reset() {
        Backend.reset();
    }

    static String shown(NextActivity a, int id) {
        // Reads the text of the view with this id in the activity.
        return text(a.findViewById(id));
    }

    /** Opens the wallet and, from its button id, the screen it pushes. */
    static <T extends android.support.v4.app.Fragment> T fromWallet(int id) {
        // The wallet screen is only a way in: it is not kept, and the caller pushes the returned
        // fragment itself.
        NextActivity w = push(new WalletFragment()).get();
        tap(w.findViewById(id));
        return pushed();
    }

    @Test
    public void theWalletShowsBalanceAndYields() throws Exception {
        State.User u = investor(100000);
        state().advanceDay(); // a day's interest: floor(1000 yuan × 4.5% / 365) = 0.12 yuan
        NextActivity a = push(new WalletFragment()).get();
        await(() -> "1000.12".equals(shown(a, R.id.wallet_zje)));
        // State keeps cents, so 1000.12 yuan on screen is 100012 here.
        assertEquals(100012, u.balance);
        assertEquals("0.12", shown(a, R.id.wallet_pre));
        assertEquals("累计收益0.12元", shown(a, R.id.wallet_allProfit));
        assertEquals(state().wfProfit, shown(a, R.id.wallet_wfsy));
        // the last seven days' yields, the day just ended last
        Line line = ((RatingGraph) a.findViewById(R.id.wallet_chart)).getLines().get(0);
        // The chart holds seven points, the newest at index 6.
        assertEquals(7, line.getSize());
        // walletHistory keeps the newest day first, so its entry 0 matches the chart's last point.
        assertEquals(Float.parseFloat(state().walletHistory.get(0).getString("nhProfit")), line.getPoint(6).getY(), 0);
        // An ISO date "yyyy-MM-dd" with its first five characters cut off leaves "MM-dd", the
        // chart's label form.
        assertEquals(state().today().minusDays(1).toString().substring(5), line.getPoint(6).getDateString());
    }

    @Test
    public void aTopUpFromTheActiveCardGoesThroughTheSmsCode() throws Exception {
        State.User u = investor(0);
        DepoistFragment d = fromWallet(R.id.wallet_cz);
        ActivityController<NextActivity> dc = push(d);
        ListView l = d.getListView();
        await(() -> text(row(l, 2)).contains("工商银行"));
        // Money topped up today starts earning the next day.
        assertEquals("预计起息日：" + state().today().plusDays(1), text(row(l, 1)));
        type(l, 0, "100");
        assertEquals("充值100元", text(button(l, 4)));

        tap(button(l, 4));
        PushFragment p = pushed();
        // Backgrounds the top-up screen while the code screen is in front, as real navigation
        // would.
        dc.pause().stop();
        ActivityController<NextActivity> pc = push(p);
        ListView pl = p.getListView();
        assertEquals("验证码已发送至138****8005", text(row(pl, 0)));
        // Entering the code the server last sent is the step that completes the top-up.
        type(pl, 1, Backend.server().lastSmsCode(PHONE));
        tap(button(pl, 3));
        await(() -> dialogText().contains("充值成功"));
        // 100 yuan is 10000 cents.
        assertEquals(10000, u.balance);
        assertEquals("charge", u.trades.get(0).kind);
        // confirmed: the code screen and the top-up screen under it both close
        press("确定");
        assertTrue(pc.get().isFinishing());
        // The top-up screen notices the success only when it comes back to the front, and then
        // closes itself.
        dc.restart().resume();
        assertTrue(dc.get().isFinishing());
    }

    @Test
    public void aWithdrawalTakesThePayPasswordAndNoMoreThanTheBalance() throws Exception {
        State.User u = investor(100000);
        WithdrawFragment w = fromWallet(R.id.wallet_tx);
        ActivityController<NextActivity> c = push(w);
        ListView l = w.getListView();
        await(() -> text(row(l, 3)).contains("工商银行"));
        assertEquals("当前可提现总额：1000.00元", text(row(l, 0)));

        // 2000 yuan is more than the 1000-yuan balance. The refusal arrives only after the pay
        // password, and the balance is left untouched.
        type(l, 1, "2000");
        tap(button(l, 5));
        keyIn(PWD);
        await(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100000, u.balance);

        type(l, 1, "300");
        assertEquals("提现300元", text(button(l, 5)));
        tap(button(l, 5));
        assertEquals("￥300", text(dialog(), R.id.pay_amount));
        keyIn(PWD);
        await(() -> dialogText().contains("提现申请成功"));
        // 100000 minus 300 yuan (30000 cents) leaves 70000.
        assertEquals(70000, u.balance);
        assertEquals("cash", u.trades.get(0).kind);
        assertEquals(30000, u.trades.get(0).amount);
        press("确定");
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void profitRecordsAreListed() throws Exception {
        State.User u = investor(100000);
        for (int i = 0; i < 3; i++) state().advanceDay();
        ProfitFragment p = fromWallet(R.id.wallet_profit_ll);
        push(p);
        ListView l = p.getListView();
        // Three advanced days give three profit rows, plus the list's first row.
        await(() -> l.getAdapter().getCount() == 1 + 3);
        // Profits are kept newest first, so entry 0 is yesterday's.
        State.Profit last = u.profits.get(0);
        assertEquals(state().today().minusDays(1), last.date);
        String row = text(row(l, 1));
        // The row shows cents as yuan with two decimals: 12 cents gives 0 + "." + "12" + "元", that
        // is "0.12元".
        assertTrue(row, row.contains((last.amount / 100) + "." + String.format("%02d", last.amount % 100) + "元")
                && row.contains(last.date.toString()));
    }

    @Test
    public void aTopUpOutsideTheRulesIsRefused() throws Exception {
        Backend.login(PHONE); // no card yet
        DepoistFragment d = fromWallet(R.id.wallet_cz);
        push(d);
        type(d.getListView(), 0, "100");
        tap(button(d.getListView(), 4));
        // With no bound card, the top-up stops at a dialog before any code is sent.
        assertTrue(dialogText().contains("请先绑定银行卡!"));

        State.User u = investor(0);
        DepoistFragment d2 = new DepoistFragment();
        push(d2);
        ListView l = d2.getListView();
        type(l, 0, "60000");
        assertEquals("单笔最大充值金额50000元", ShadowToast.getTextOfLatestToast());
        // Typing past the 50000-yuan single top-up limit raises a toast, and the input loses the
        // digit that overflowed, keeping "6000".
        assertEquals("6000", text(row(l, 0).findViewById(R.id.text_input)));
        type(l, 0, "1");
        assertFalse(button(l, 4).isEnabled());
        type(l, 0, "100");
        tap(button(l, 4));
        PushFragment p = pushed();
        ActivityController<NextActivity> pc = push(p);
        String code = Backend.server().lastSmsCode(PHONE);
        // Picks a code that cannot match the one sent: "000000", or "111111" if "000000" was sent.
        type(p.getListView(), 1, code.equals("000000") ? "111111" : "000000");
        tap(button(p.getListView(), 3));
        await(() -> dialogText().contains("验证码错误"));
        press("确定");
        // After a wrong code the code screen closes, and the balance stays 0.
        assertTrue(pc.get().isFinishing());
        assertEquals(0, u.balance);
    }

    @Test
    public void aWithdrawalOutsideTheRulesIsRefused() throws Exception {
        Backend.login(PHONE); // no pay password, nothing in the wallet
        NextActivity wallet = push(new WalletFragment()).get();
        tap(wallet.findViewById(R.id.wallet_tx));
        // With nothing in the wallet, the wallet button only shows a toast, so the test opens the
        // withdrawal screen itself.
        assertEquals("无可提现资产", ShadowToast.getTextOfLatestToast());
        WithdrawFragment w = new WithdrawFragment();
        push(w);
        type(w.getListView(), 1, "10");
        tap(button(w.getListView(), 5));
        // Without a pay password, no password dialog opens. A prompt to set one appears instead.
        assertTrue(dialogText().contains("您还未设置支付密码，请先设置支付密码"));

        // 20000000 cents is 200000 yuan, well above the 100 asked for, so only the wrong password
        // can cause the refusal.
        State.User u = investor(20000000);
        w = new WithdrawFragment();
        push(w);
        type(w.getListView(), 1, "100");
        tap(button(w.getListView(), 5));
        keyIn("654321");
        await(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20000000, u.balance);
    }

    @Test
    public void aWithdrawalWithoutACardAsksForOne() throws Exception {
        Backend.login(PHONE);
        State.User u = user(PHONE);
        // The password and balance are set in State directly, without binding a card.
        u.payPwd = PWD;
        u.balance = 10000;
        // Refreshes the user info so the app knows a pay password is set.
        send(TTDataModel::getUserInfo); // the pay password's length
        WithdrawFragment w = new WithdrawFragment();
        push(w);
        type(w.getListView(), 1, "50");
        tap(button(w.getListView(), 5));
        // The missing card is caught before any request reaches the server, and the balance is
        // unchanged.
        assertEquals("请先绑定银行卡", ShadowToast.getTextOfLatestToast());
        assertEquals(10000, u.balance);
    }

    @Test
    public void profitRecordsAreKeptApartAndTheirAbsenceSaid() throws Exception {
        State.User u = investor(100000);
        ProfitFragment none = new ProfitFragment();
        NextActivity a = push(none).get();
        // A new investor has no days advanced, so the profit list is empty and its empty-state
        // view is shown.
        await(() -> a.findViewById(R.id.empty).getVisibility() == android.view.View.VISIBLE);
        assertTrue(shown(a, R.id.empty).startsWith("您还没有相关的投资收益记录"));

        // Buys through the purchase request directly, bypassing the invest screen.
        assertEquals("投资成功", buy("500", 2));
        for (int i = 0; i < 2; i++) state().advanceDay(); // interest starts the day after (T+1)
        // Two days give three records in all. The fixed-term holding contributes one of them,
        // since it earns from the day after purchase.
        assertEquals(3, u.profits.size());
        ProfitFragment fixed = new ProfitFragment(); // the holdings' "more": fixed-term profits only
        fixed.asset = new app.zenverio.com.ttcf.model.AssetsItem();
        fixed.asset.cycle = -1;
        push(fixed);
        // The fixed-term list shows just that one record under its first row.
        await(() -> fixed.getListView().getAdapter().getCount() == 1 + 1);
        // The row's second "|"-separated field is its date, here yesterday's.
        assertEquals(state().today().minusDays(1).toString(), text(row(fixed.getListView(), 1)).split("\\|")[1]);
    }
}
