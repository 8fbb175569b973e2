/*
 * Covers my assets, holdings, debts, trade records and funds under Robolectric against the stub
 * server. topUp logs in, writes a card and pay password into State, and sends /debt/depoist twice.
 * The first call returns a ticket; the second confirms it with the SMS code the server last sent
 * to the phone. buy spends the wallet through /debt/yepurchase. Tests advance the server's day
 * where interest or debts matter, push a fragment, await its adapter count or a text, and compare
 * rows with figures read back from State, formatted by yuan. Later tests cover empty lists, pages
 * of twenty, an unknown debt, guest redirects, the fund web view, and reloads where a row lacks a
 * field.
 */
package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.AssetsItem;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.view.FundActivity;
import app.zenverio.com.ttcf.view.LoginActivity;
import app.zenverio.com.ttcf.view.NextActivity;

import stubserver.State;

/**
 * My assets, holdings, debts, trade records and funds (J18, J19, J20, J22, J29) against the stub
 * server. A bank card and the pay password are put in the server's state, as if bound and set on
 * their own screens; money then moves through the app's own requests (/debt/depoist, then
 * /debt/yepurchase), as DepoistFragment and InvestFragment send them.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    /**
     * This field shadows the PHONE brought in by the static import of Backend, so every login and
     * lookup in this class uses this number.
     */
    static final String PHONE = "13900139006";

    @Before
    public void reset() {
        Backend.reset();
    }

    /** Sends a request as the screens do; the server must not refuse it. */
    static JSONObject call(String uri, String... kv) {
        // send returns the server's JSON reply. Any reply with an "error" key fails the calling
        // test at once.
        JSONObject reply = send(uri, kv);
        assertFalse(reply.has("error"));
        return reply;
    }

    /** Logs in and tops the wallet up by card with the code the phone received. */
    static State.User topUp(String yuan) throws Exception {
        Backend.login(PHONE);
        State.User u = user(PHONE);
        State.Card c = new State.Card();
        c.id = "C1";
        c.number = "6222020000000006";
        c.phone = PHONE;
        c.bankName = "工商银行";
        // The card limits are large enough for every top-up used here, the largest being 2100
        // yuan.
        c.singleMax = 5000000;
        c.dayMax = 10000000;
        c.active = true;
        u.cards.add(c);
        u.payPwd = "123456";
        // The first call returns a ticket. The second repeats the amount and card with that ticket
        // and the SMS code to complete the top-up.
        String ticket = call("/debt/depoist", "amount", yuan, "cardid", "C1").getString("ticket");
        call("/debt/depoist", "amount", yuan, "cardid", "C1", "ticket", ticket, "vcode", Backend.server().lastSmsCode(PHONE));
        return u;
    }

    /** Buys a product from the wallet. */
    static void buy(int productId, String yuan) {
        // Every purchase pays with the pay password "123456" that topUp stored.
        call("/debt/yepurchase", "productid", "" + productId, "amount", yuan, "paypwd", "123456");
    }

    /**
     * Formats hundredths of a yuan as a two-decimal string. For example, 100250 gives "1002.50"
     * and 250 gives "2.50".
     */
    static String yuan(long cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    /**
     * This reads the adapter. shown, further down, reads the list view instead, so a test can tell
     * whether the view was told of a change.
     */
    static int count(ListFragment f) {
        return f.getListAdapter().getCount();
    }

    /** Opens the page a tap pushed, as the started NextActivity does. */
    static Fragment follow() {
        // pushed returns the fragment a tap handed to NextActivity, and pushing it here opens it
        // the way NextActivity would.
        Fragment f = pushed();
        Backend.push(f);
        return f;
    }

    @Test
    public void summaryShowsTheTotalsTheServerComputes() throws Exception {
        State.User u = topUp("1000");
        buy(1, "100");
        state().advanceDay();
        state().advanceDay(); // interest runs from the day after the purchase
        State.Holding h = u.holdings.get(0);
        // The second day passed, so the holding has earned interest.
        assertTrue(h.curProfit > 0);
        long profits = 0;
        for (State.Profit p : u.profits) profits += p.amount;

        MyAssetFragment f = new MyAssetFragment();
        Backend.push(f);
        View v = f.getView();
        // The total is balance + principal + current profit. After a 1000 top-up and a 100
        // purchase, that is 90000 + 10000 + profit in hundredths.
        await(() -> text(v, R.id.value_allasset).equals(yuan(u.balance + h.principal + h.curProfit)));
        // Cumulative profit is the sum of every profit record the server keeps for the user.
        assertEquals("累计收益(元)\n" + yuan(profits), text(v, R.id.all_profi));
        assertEquals(yuan(h.principal + h.curProfit), text(v, R.id.asset_item_allasset));
        assertEquals(yuan(u.balance), text(v, R.id.asset_item_allLingqian));

        // The fixed line opens the fixed holdings.
        tap(v.findViewById(R.id.line_dingqi));
        // The fixed line opens the holdings list with typeFromWhere 1, the value the next test
        // uses for fixed holdings.
        assertEquals(1, ((AssetListFragment) follow()).typeFromWhere);
    }

    @Test
    public void holdingsListShowsEachHoldingBoughtAndOpensItsDetail() throws Exception {
        State.User u = topUp("1000");
        buy(1, "100");
        buy(2, "300");
        buy(3, "200"); // a demand product: not among the fixed holdings
        state().advanceDay();

        AssetListFragment f = new AssetListFragment();
        f.typeFromWhere = 1;
        Backend.push(f);
        // Three rows: the cumulative-profit separator plus the two fixed holdings. The demand
        // product 3 is left out.
        await(() -> count(f) == 3);
        assertTrue(text(row(f, 0), R.id.textSeparator).startsWith("定期累计收益(元)："));
        for (int i = 0; i < 2; i++) {
            State.Holding h = u.holdings.get(i);
            // Holding i sits at adapter row i + 1, below the separator.
            View r = row(f, i + 1);
            assertEquals(h.product.name, text(r, R.id.name));
            assertEquals(yuan(h.principal), text(r, R.id.ztje));
            assertEquals(yuan(h.curProfit), text(r, R.id.yhsy));
        }

        // Tapping list position 3 opens the second holding, product 2, a 90-day product titled
        // 稳盈90天.
        tapRow(f, 3);
        DebtIncomeFragment di = (DebtIncomeFragment) follow();
        AssetsItem asset = (AssetsItem) di.getArguments().getSerializable(DebtIncomeFragment.ASSET);
        assertEquals(2, asset.productID);
        assertEquals(90, asset.cycle);
        assertEquals("稳盈90天", di.mTitle);
    }

    /**
     * Builds the AssetsItem the holdings list hands over, from the last holding of the given
     * product, and opens DebtIncomeFragment with it. The debts list is one of its child fragments,
     * found after the push. If there is no such holding, h stays null.
     */
    static DebtFragment debts(int productId) {
        State.Holding h = null;
        for (State.Holding x : user(PHONE).holdings) if (x.product.id == productId) h = x;
        AssetsItem asset = new AssetsItem();
        asset.productID = productId;
        asset.productName = h.product.name;
        asset.cycle = h.product.days;
        asset.reDays = h.reDays;
        Bundle args = new Bundle();
        args.putSerializable(DebtIncomeFragment.ASSET, asset);
        DebtIncomeFragment di = new DebtIncomeFragment();
        di.setArguments(args);
        Backend.push(di);
        for (Fragment c : di.getChildFragmentManager().getFragments())
            if (c instanceof DebtFragment) return (DebtFragment) c;
        throw new AssertionError("no debts tab");
    }

    @Test
    public void debtsBehindAHoldingAndOneDebtsDetail() throws Exception {
        State.User u = topUp("1000");
        buy(2, "100");
        buy(2, "250");
        state().advanceDay();
        // Both purchases of product 2 land in the same holding, and each one adds one debt to it.
        List<State.Debt> made = u.holdings.get(0).debts;
        assertEquals(2, made.size());

        DebtFragment f = debts(2);
        await(() -> count(f) == 2);
        // Adapter rows follow the order of the holding's debts list.
        for (int i = 0; i < 2; i++) {
            View r = row(f, i);
            State.Debt d = made.get(i);
            assertEquals(d.source, text(r, R.id.text_name));
            assertEquals(yuan(d.amount) + "元", text(r, R.id.text_amount));
            assertEquals(d.investDate.toString(), text(r, R.id.text_time));
        }

        // Tapping position 2 opens the second debt, the one worth 250, whose detail the following
        // lines check.
        tapRow(f, 2);
        DebtDetailFragment dd = (DebtDetailFragment) follow();
        State.Debt d = made.get(1);
        await(() -> text(row(dd, 2), R.id.text_value).equals("250.00元"));
        assertEquals(d.borrower, text(row(dd, 0), R.id.text_value));
        assertEquals(d.borrIdnum, text(row(dd, 1), R.id.text_value));
        assertEquals("" + d.borrDays, text(row(dd, 3), R.id.text_value));
        assertEquals(d.repayDate.toString(), text(row(dd, 4), R.id.text_value));
    }

    /** Picks choice p of the trade-type popup under the title. */
    static void pickType(NextActivity a, int p) {
        // A tap on the title opens the type popup, and idling lets the dialog show. The grid in
        // the dialog is then clicked at position p with id p.
        tap(a.titleContentView());
        Backend.idle();
        AdapterView<?> grid = find(dialog(), AdapterView.class, null);
        grid.performItemClick(grid, p, p);
    }

    static String name(TradeRecordsFragment f, int i) {
        return text(row(f, i), R.id.text_name);
    }

    @Test
    public void tradeRecordsFilteredByType() throws Exception {
        State.User u = topUp("1000");
        buy(1, "100");
        // Trades are kept newest first: the purchase, then the top-up charge.
        assertEquals("purchase", u.trades.get(0).kind);
        assertEquals("charge", u.trades.get(1).kind);
        String day = u.trades.get(0).time;
        // The header is built from the leading "yyyy-MM-dd" of the trade time as year 年, month 月
        // and day 日.
        String header = day.substring(0, 4) + "年" + day.substring(5, 7) + "月" + day.substring(8, 10) + "日";

        TradeRecordsFragment f = new TradeRecordsFragment();
        NextActivity a = Backend.push(f).get();
        // Three rows: one date header, since both trades share the day, plus the purchase and the
        // charge.
        await(() -> count(f) == 3);
        assertEquals(header, name(f, 0));
        assertEquals("申购  新手专享30天", name(f, 1));
        // Purchases show as negative amounts and top-ups as positive ones, as the +1000.00 below
        // shows.
        assertEquals("-100.00", text(row(f, 1), R.id.text_amount));
        assertTrue(name(f, 2).startsWith("充值  "));

        pickType(a, 0); // 充值
        await(() -> count(f) == 2);
        assertEquals(header, name(f, 0));
        assertTrue(name(f, 1).startsWith("充值  "));
        assertEquals("+1000.00", text(row(f, 1), R.id.text_amount));

        pickType(a, 1); // 申购
        await(() -> count(f) == 2 && name(f, 1).startsWith("申购"));
        assertEquals("申购  新手专享30天", name(f, 1));

        // No refunds: once rows were seen, the empty view leaves out the invest prompt.
        pickType(a, 2);
        View empty = f.getView().findViewById(R.id.empty);
        // The test waits for both the empty adapter and the visible empty view, because both
        // follow the reply.
        await(() -> count(f) == 0 && empty.getVisibility() == View.VISIBLE);
        assertEquals("您还没有相关的记录", text(empty, R.id.title1));
        assertEquals(View.GONE, empty.findViewById(R.id.button).getVisibility());
    }

    @Test
    public void fundRowOpensTheFundsPage() {
        Backend.login(PHONE);
        FundListFragment f = new FundListFragment();
        Backend.push(f);
        // The server lists three funds. The fund code 000002 sits on adapter row 1, which tapping
        // list position 2 opens.
        await(() -> count(f) == 3);
        assertEquals("成长混合", text(row(f, 0), R.id.product_name));
        assertEquals("代码:000002", text(row(f, 1), R.id.fund_code));

        tapRow(f, 2);
        Intent i = started(FundActivity.class);
        String url = i.getStringExtra("FUND_URL");
        assertTrue(url.endsWith("/hmjj/gobuy?code=000002"));

        FundActivity fa = Robolectric.buildActivity(FundActivity.class, i).setup().get();
        ShadowWebView web = shadowOf((WebView) fa.findViewById(R.id.webView));
        assertEquals(url, web.getLastLoadedUrl());
        // The fund page is loaded with the session's uid and token as extra Uid and Token headers.
        assertEquals(TTRequest.uid, web.getLastAdditionalHttpHeaders().get("Uid"));
        assertEquals(TTRequest.token, web.getLastAdditionalHttpHeaders().get("Token"));
    }

    // ---- rules and error paths ----

    @Test
    public void nothingToWithdrawAndRaisingHoldingsDoNotOpen() throws Exception {
        // The wallet was topped up but nothing was bought, so the fixed list shows its empty view
        // with the invest prompt and button.
        topUp("100");
        AssetListFragment list = new AssetListFragment();
        list.typeFromWhere = 1;
        Backend.push(list);
        View empty = list.getView().findViewById(R.id.empty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("您还没有相关的投资记录", text(empty, R.id.title1));
        assertEquals("我要投资", text(empty, R.id.button));

        buy(1, "100"); // the whole wallet, into a product still raising money
        MyAssetFragment summary = new MyAssetFragment();
        Backend.push(summary);
        // The fixed total now holds the 100 yuan and the wallet shows 0.00. Tapping the withdraw
        // control therefore shows a toast and starts nothing.
        await(() -> text(summary.getView(), R.id.asset_item_allasset).equals("100.00"));
        assertEquals("0.00", text(summary.getView(), R.id.asset_item_allLingqian));
        tap(summary.getView().findViewById(R.id.myasset_drag));
        assertEquals("无可提现资产", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        // The list was pushed before the purchase, so it is reloaded by hand. It then has two
        // rows, the separator and the raising holding, and tapping that holding opens nothing.
        list.loadData();
        await(() -> count(list) == 2);
        assertEquals("募集中", text(row(list, 1), R.id.status));
        tapRow(list, 2);
        assertNull(started());
    }

    @Test
    public void debtsPageByTwentyAndAnUnknownDebtIsRefused() throws Exception {
        topUp("2100");
        // The 2100 top-up pays for 21 purchases of 100 each, which make 21 debts behind one
        // holding.
        for (int i = 0; i < 21; i++) buy(2, "100");

        DebtFragment f = debts(2);
        await(() -> count(f) == 20);
        f.loadData(); // a refresh after a full page asks for the next one
        // Page two holds the one remaining debt. The adapter now holds only that page, and the
        // toast says there are no more records.
        await(() -> count(f) == 1);
        assertEquals("没有更多记录了", ShadowToast.getTextOfLatestToast());

        DebtDetailFragment dd = new DebtDetailFragment();
        // DebtRecord is an inner class, so it needs the list fragment as its outer instance. The
        // id "D0" is unknown to the server, which refuses it, and the amount row stays at "0.00元".
        dd.debtRecord = f.new DebtRecord();
        dd.debtRecord.debtID = "D0";
        Backend.push(dd);
        await(() -> "债权不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0.00元", text(row(dd, 2), R.id.text_value));
    }

    @Test
    public void tradesPageOnUnderTheSameDate() throws Exception {
        State.User u = topUp("2100");
        for (int i = 0; i < 21; i++) buy(1, "100");
        // 22 trades: one charge plus 21 purchases.
        assertEquals(22, u.trades.size());

        TradeRecordsFragment f = new TradeRecordsFragment();
        Backend.push(f);
        await(() -> count(f) == 21); // one date header and the first 20 rows
        f.loadData(false); // pull-up: page 2 goes on under the same date
        // 23 rows = the first 21 plus page two's last purchase and the charge, with no new date
        // header. The charge ends up at index 22.
        await(() -> count(f) == 23);
        assertTrue(name(f, 22).startsWith("充值  "));
    }

    @Test
    public void aGuestIsSentToLoginAndTheFundHomeWalksItsHistoryOnBack() {
        guest(); // as the app's start does
        FundListFragment list = new FundListFragment();
        Backend.push(list);
        await(() -> count(list) == 3);
        // Tapping a fund as a guest leads to LoginActivity instead of the fund page.
        tapRow(list, 1);
        started(LoginActivity.class);

        // My assets' fund line opens the fund shop's home page.
        MyAssetFragment summary = new MyAssetFragment();
        Backend.push(summary);
        tap(summary.getView().findViewById(R.id.line_jijin));
        Intent i = started();
        // With no FUND_URL extra, FundActivity loads the fund shop's home page.
        assertNull(i.getStringExtra("FUND_URL"));
        FundActivity fa = Robolectric.buildActivity(FundActivity.class, i).setup().get();
        WebView web = fa.findViewById(R.id.webView);
        // The home page carries the session headers: it is asked for over https.
        assertEquals("https://www.fund.example/", shadowOf(web).getLastLoadedUrl());
        ScrollSwipeRefreshLayout refresh = fa.findViewById(R.id.SwipeRefresh);
        // The refresh layout is bound to the web view it wraps.
        assertEquals(web, refresh.getViewGroup());

        // OK on the page's prompt hands it a value (its default), not the null of a cancel.
        JsPromptResult answer = new JsPromptResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "", "份额", "100", answer);
        tap(find(dialog(), Button.class, "确定"));
        assertEquals("100", answer.getStringResult());

        // A link on the page opens in the same view; the shadow keeps no history of its own.
        String link = "https://app.fund.example/hmjj/detail?code=000001";
        // The web view client loads the link in the same view. History is pushed by hand so back
        // has an entry to return to.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://www.fund.example/");
        shadowOf(web).pushEntryToHistory(link);
        // With two entries, the first back goes back once and keeps the activity open. The second
        // finds nothing to go back to and finishes it.
        fa.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(!fa.isFinishing());
        fa.onBackPressed();
        assertTrue(fa.isFinishing());
    }

    /** The rows the list view itself holds (its header aside): what the adapter last told it. */
    static int shown(ListFragment f) {
        // The list view's count minus its header views, which shows whether the view was actually
        // told of the adapter's latest change.
        return f.getListView().getCount() - f.getListView().getHeaderViewsCount();
    }

    @Test
    public void aReloadWithARowMissingAFieldStillReachesTheList() throws Exception {
        State.User u = topUp("1000");
        buy(2, "100");
        buy(2, "250");
        DebtFragment debts = debts(2);
        await(() -> shown(debts) == 2);
        // After the second debt's source is cleared, the reload gives one row in both adapter and
        // view, so the list stays in step with its data.
        u.holdings.get(0).debts.get(1).source = null;
        debts.loadData();
        await(() -> count(debts) == 1 && shown(debts) == 1);

        FundListFragment funds = new FundListFragment();
        Backend.push(funds);
        await(() -> shown(funds) == 3);
        // With "type" removed from the second fund, the reload shows only the first fund, in both
        // adapter and view.
        state().funds.getJSONObject(1).remove("type");
        funds.loadData(false);
        await(() -> count(funds) == 1 && shown(funds) == 1);
        assertEquals("成长混合", text(row(funds, 0), R.id.product_name));
    }

    @Test
    public void tradesRefreshedToNoRowsOrARowMissingAFieldStayInStep() throws Exception {
        State.User u = topUp("2100");
        for (int i = 0; i < 21; i++) buy(1, "100");
        TradeRecordsFragment f = new TradeRecordsFragment();
        NextActivity a = Backend.push(f).get();
        await(() -> count(f) == 21);

        // The refunds filter is empty, so the page of 21 rows gives way to the empty view.
        pickType(a, 2); // no refunds, with a full page shown
        View empty = f.getView().findViewById(R.id.empty);
        await(() -> count(f) == 0 && empty.getVisibility() == View.VISIBLE);
        assertEquals("您还没有相关的记录", text(empty, R.id.title1));

        pickType(a, 5); // all
        await(() -> shown(f) == 21);
        // After "all" is reloaded with the second trade lacking its product name, the adapter and
        // the view agree on two rows: the date header and one trade.
        u.trades.get(1).productName = null;
        f.loadData(true);
        await(() -> count(f) == 2 && shown(f) == 2);
    }
}
