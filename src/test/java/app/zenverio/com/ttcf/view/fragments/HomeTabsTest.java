/*
 * Drives the home, products and discovery tabs, the assets counter and the system messages against
 * the stub server, as a guest and as a logged-in user. Tests change the server state first
 * (products, trades, sale times, the wallet flag), then open a HomeActivity at a tab and wait
 * until the tab's views show what the server sent. Taps go through the shared tap helper, and each
 * expected navigation is checked through pushed or started. productsTab and item wait for and bind
 * RecyclerView rows, and icon reads which drawable a message row shows.
 */
package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.AssetsIncrease;
import app.zenverio.com.ttcf.model.Product;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.view.FundActivity;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;

import com.bigkoo.convenientbanner.ConvenientBanner;

import stubserver.State;

/**
 * The home, products and discovery tabs and the system messages, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    @Before
    public void reset() {
        // Resets the backend before every test so products, users and recorded starts begin from
        // the server's defaults.
        Backend.reset();
    }

    /** The products tab's list once the server's rows are in. */
    static RecyclerView productsTab() {
        RecyclerView list = tab(home(1), 1).getView().findViewById(R.id.pull_refresh_list);
        // With the default server data the products list has 8 entries; waiting for that count
        // means both products and funds have arrived.
        await(() -> list.getAdapter().getItemCount() == 8);
        return list;
    }

    static View item(RecyclerView list, int position) {
        // Scrolls first and idles, so the holder at that position is bound and laid out before
        // findViewHolderForAdapterPosition looks it up.
        list.scrollToPosition(position);
        Backend.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The read/unread icon of a message row. */
    static int icon(NewsListFragment f, int position) {
        ImageView icon = row(f, position).findViewById(R.id.image);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeTabShowsTheRecommendedProductAndItsButtonInvestsOrAsksToLogIn() {
        guest();
        HomeActivity guest = home(0);
        HomeFragment f = tab(guest, 0);
        // Polls until the wave view has been filled from the server, so the checks that follow
        // read loaded values.
        await(() -> f.waveView.productName.equals("稳盈90天"));
        assertEquals("9.0%", f.waveView.productSyl);
        assertEquals("定期90天", f.waveView.days);
        assertEquals("起投金额100元", text(f.getView(), R.id.min_invest));
        ConvenientBanner banner = guest.findViewById(R.id.convenientBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's pager has one page for each banner the server holds.
        assertEquals(state().banners.length(),
                ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        tap(guest.findViewById(R.id.invest));
        started(LoginActivity.class);

        Backend.login(PHONE);
        State.Trade bought = new State.Trade();
        bought.kind = "purchase";
        // A trade amount of 12345600 shows as "123,456元" in the total, which is the amount divided
        // by 100 with thousands separators.
        bought.amount = 12345600;
        user(PHONE).trades.add(bought);
        HomeActivity user = home(0);
        HomeFragment g = tab(user, 0);
        // One purchase trade on the server gives an investor count of "1人".
        await(() -> text(g.getView(), R.id.ptyhzs).equals("1人"));
        assertEquals("123,456元", text(g.getView(), R.id.pttzze));
        assertEquals(View.VISIBLE, user.findViewById(R.id.viewpager).getVisibility());
        assertEquals("立即投资", text(g.getView(), R.id.invest));
        tap(user.findViewById(R.id.invest));
        InvestFragment invest = (InvestFragment) pushed();
        // For a logged-in user the button opens the invest page for product 2, the product the
        // home tab recommends here.
        assertEquals(2, ((Product) invest.getArguments().getSerializable("PRODUCT")).id);
    }

    @Test
    public void theAssetsCounterShowsTodaysShareOfALargeDailyProfitToTheUnit() {
        // Each tick ends at the next frame: the counter then shows where it stands now.
        ValueAnimator.setDurationScale(0);
        ShadowChoreographer.setPaused(true);
        AssetsIncrease counter = new AssetsIncrease(app());
        // 0.10001 yuan a second, in units of 1/100000 yuan: some 8641 yuan a day.
        counter.setValues(0, 86400L * 10001);
        counter.startIncrease();
        // Advances the main looper by exactly one frame delay, so the counter runs a single tick.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        long shown = Long.parseLong(text(counter, R.id.title_text).replace(".", ""));
        // With the dot removed the digits must be a whole multiple of the per-second 10001, e.g.
        // 30003 passes and 30002 fails, so no unit of the rate is lost to rounding.
        assertEquals(0, shown % 10001);
        // Stops the counter so it does not keep posting frames after the test.
        counter.stopIncrease();
    }

    @Test
    public void homeButtonOpensTheDetailOfASoldOutProductAndDepositForTheWallet() {
        State s = state();
        // Setting each product's amt to its total makes them all sold out; the home button then
        // opens product 1's detail page instead of the invest page.
        for (State.Product p : s.products.values()) {
            p.amt = p.total;
        }
        Backend.login(PHONE);
        HomeActivity home = home(0);
        HomeFragment f = tab(home, 0);
        await(() -> f.waveView.productName.equals(s.product(1).name));
        tap(home.findViewById(R.id.invest));
        ProductsDetailFragment detail = (ProductsDetailFragment) pushed();
        assertEquals(1, ((Product) detail.getArguments().getSerializable("PRODUCT")).id);

        s.savingPot = "1";
        // After the wallet flag is set on the server, loadData refetches the home data, and the
        // tab switches to the wallet product with a top-up button.
        f.loadData();
        await(() -> f.waveView.productName.equals("零钱宝"));
        assertEquals("4.50%", f.waveView.productSyl);
        assertEquals("立即充值", text(f.getView(), R.id.invest));
        tap(home.findViewById(R.id.invest));
        assertTrue(pushed() instanceof DepoistFragment);
    }

    @Test
    public void productsTabShowsTheServersProductsAndFundsAndARowOpensItsDetail() {
        guest();
        RecyclerView list = productsTab();
        // Only the product and fund rows are checked: the wallet at 1, the products at 3 and 4,
        // the funds at 6 and 7.
        assertEquals("零钱宝", text(item(list, 1), R.id.product_name));
        assertEquals("4.50%", text(item(list, 1), R.id.product_syl));
        assertEquals("新手专享30天", text(item(list, 3), R.id.product_name));
        assertEquals("稳盈90天", text(item(list, 4), R.id.product_name));
        assertEquals("热卖", text(item(list, 4), R.id.status));
        assertEquals("成长混合", text(item(list, 6), R.id.product_name));
        assertEquals("代码:000002", text(item(list, 7), R.id.fund_code));

        tap(item(list, 4));
        ProductsDetailFragment detail = (ProductsDetailFragment) pushed();
        assertEquals(2, ((Product) detail.getArguments().getSerializable("PRODUCT")).id);
    }

    @Test
    public void presaleReservationAndFundsAskAGuestToLogInAndTheServerRefusesAProductOnSale() {
        State s = state();
        // A sale start one day ahead puts product 1 in presale, so its row offers a reservation.
        s.product(1).saleStart = s.now().plusDays(1);
        guest();
        RecyclerView list = productsTab();
        assertEquals("点击预约", text(item(list, 3), R.id.status));
        tap(item(list, 3).findViewById(R.id.statu_rl));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        started(LoginActivity.class);
        tap(item(list, 6));
        started(LoginActivity.class);

        Backend.login(PHONE);
        RecyclerView rows = productsTab();
        // The sale start moves to the past on the server only, so the row still offers a
        // reservation; the server refuses it, the row keeps its label and nothing is recorded.
        s.product(1).saleStart = s.now().minusMinutes(1);
        tap(item(rows, 3).findViewById(R.id.statu_rl));
        await(() -> "该产品已开售".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("点击预约", text(item(rows, 3), R.id.status));
        assertFalse(s.userByPhone(PHONE).reserved.contains(1));

        s.product(1).saleStart = s.now().plusDays(1);
        tap(item(rows, 3).findViewById(R.id.statu_rl));
        await(() -> "预约成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("预约成功", text(item(rows, 3), R.id.status));
        assertTrue(s.userByPhone(PHONE).reserved.contains(1));

        tap(item(rows, 6));
        Intent fund = started(FundActivity.class);
        // A logged-in tap on a fund row starts FundActivity with a URL that ends in that fund's
        // code.
        assertTrue(fund.getStringExtra("FUND_URL").endsWith("code=000001"));
    }

    @Test
    public void discoveryTabListsTheServersNewsAndATapOpensTheArticle() {
        guest();
        HomeActivity home = home(2);
        DiscoveryFragment d = tab(home, 2);
        // Finds the news list among the discovery tab's child fragments by type, since the tab
        // holds other children as well.
        NewsListFragment list = (NewsListFragment) d.getChildFragmentManager().getFragments().stream()
                .filter(child -> child instanceof NewsListFragment).findFirst().get();
        State s = state();
        await(() -> list.getListAdapter().getCount() == s.news.length());
        assertEquals("平台累计出借突破新高", text(row(list, 0), R.id.title));
        assertEquals("2016-02-01", text(row(list, 1), R.id.date));

        WebViewFragment web = (WebViewFragment) opens(list, 2);
        assertEquals("最新动态", web.mTitle);
        String url = web.getArguments().getString("WEB_URL");
        // A guest's article URL carries the news id with an empty Uid and Token.
        assertTrue(url, url.startsWith(s.base + "/news?id=2&Uid=&Token="));
    }

    @Test
    public void systemMessagesShowTheServersReadStateAndReadingOneCountsDown() throws Exception {
        Backend.login(PHONE);
        HomeActivity home = home(3);
        AccountFragment account = tab(home, 3);
        // The account tab's unread count comes from the server; the test waits for 2 before it
        // opens the messages.
        await(() -> TTDataModel.assets.unreadCount == 2);
        tap(account.getView().findViewById(R.id.action_bar_custom_right_btn));
        NewsListFragment messages = (NewsListFragment) pushed();
        assertEquals("系统消息", messages.mTitle);
        Backend.push(messages);
        await(() -> messages.getListAdapter().getCount() == 2);
        assertEquals("欢迎注册，新手红包已发放", text(row(messages, 0), R.id.title));
        assertEquals(R.drawable.icon_msg_unread, icon(messages, 0));

        WebViewFragment web = (WebViewFragment) opens(messages, 1);
        assertEquals("系统消息", web.mTitle);
        Backend.push(web);
        // Loading the message page in the web view returns 200 and makes the server record message
        // 1 as read.
        assertEquals(200, fetch(web.getView().findViewById(R.id.webView)).getResponseCode());
        assertTrue(user(PHONE).readMessages.contains(1));

        account = tab(home(3), 3);
        // A fresh account tab shows one unread message, and in the reloaded list row 0 carries the
        // read icon and row 1 the unread one.
        await(() -> TTDataModel.assets.unreadCount == 1);
        tap(account.getView().findViewById(R.id.action_bar_custom_right_btn));
        NewsListFragment again = (NewsListFragment) pushed();
        Backend.push(again);
        await(() -> again.getListAdapter().getCount() == 2);
        assertEquals(R.drawable.icon_msg_read, icon(again, 0));
        assertEquals(R.drawable.icon_msg_unread, icon(again, 1));
    }

    @Test
    public void homeInvestBeforeAnyProductArrivesSaysNoneIsForSale() throws Exception {
        Backend.login(PHONE);
        // Offline, no products have loaded, so the invest button only shows a toast and starts
        // nothing.
        Backend.offline(() -> {
            HomeActivity home = home(0);
            tap(home.findViewById(R.id.invest));
            assertEquals("暂无可售产品", ShadowToast.getTextOfLatestToast());
            assertNull(started());
        });
    }

    @Test
    public void productsTabBindsEachRowByItsEntryAndAReusedDonutKeepsNoOldTap() {
        // Removing products 2 and 5 leaves one product, so the list has 7 entries and the funds
        // sit at 5 and 6.
        state().products.remove(2);
        state().products.remove(5);
        guest();
        RecyclerView list = tab(home(1), 1).getView().findViewById(R.id.pull_refresh_list);
        // one product: the funds move up a row
        await(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("成长混合", text(item(list, 5), R.id.product_name));
        assertEquals("代码:000002", text(item(list, 6), R.id.fund_code));
        tap(item(list, 5));
        started(LoginActivity.class);

        // the first fund's holder, reused for product 1, which has no trial fund
        RecyclerView.ViewHolder fund = list.findViewHolderForAdapterPosition(5);
        // Rebinds the first fund's holder with the data at position 3, which is product 1, so the
        // holder is reused as another row type.
        list.getAdapter().bindViewHolder(fund, 3);
        assertEquals(state().product(1).name, text(fund.itemView, R.id.product_name));
        // After the rebind, tapping the donut starts nothing, so the click that the fund binding
        // opened with at 738 has not stayed on the reused holder.
        tap(fund.itemView.findViewById(R.id.donut_progress));
        assertNull(started());
    }
}
