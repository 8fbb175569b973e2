package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.Screens;
import app.zenverio.com.ttcf.model.Product;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.view.NextActivity;

import stubserver.State;

/**
 * Products (J9, J10), investing from the wallet (J11) and vouchers (J12) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough for every row of these screens
public class ProductsTest {
    static final String PHONE = "13800138005";
    static final String PWD = "123456";

    @Before
    public void reset() {
        Backend.reset();
    }

    /**
     * A logged-in user with an active card and the pay password PWD, both made through the app's
     * own calls (as AddCardFragment and SetPasswordFragment send them); the balance is put into
     * the server's state, since topping up is J15's own test.
     */
    static State.User investor(long balanceCents) throws JSONException {
        Backend.login(PHONE);
        HashMap<String, String> card = map("name", "张三", "idnum", "110101199001011234", "cardnum", "6222020200112233445", "phone", PHONE);
        card.put("ticket", send(l -> TTDataModel.request("/user/bindbank", card, l)).getString("ticket"));
        card.put("vcode", Backend.server().lastSmsCode(PHONE));
        assertEquals("绑卡成功", send(l -> TTDataModel.request("/user/bindbank", card, l)).getString("retMsg"));
        assertFalse(send("/user/paypwdset", "paypwd", PWD).has("error"));
        State.User u = user(PHONE);
        u.balance = balanceCents;
        send(TTDataModel::getUserInfo); // the card, the pay password's length and the balance
        return u;
    }

    /** The detail screen as a row opens it, with a product that holds only its id. */
    static ProductsDetailFragment detail(int id) {
        Product p = new Product();
        p.id = id;
        p.type = "";
        ProductsDetailFragment f = new ProductsDetailFragment();
        f.setArguments(new android.os.Bundle());
        f.getArguments().putSerializable("PRODUCT", p);
        return f;
    }

    /** The view the list shows at this (list, not adapter) position. */
    static View row(ListView l, int position) {
        Backend.idle();
        return child(l, position);
    }

    static void tap(View v) {
        Screens.tap(v);
        Backend.idle();
    }

    /** Types into the EditText of a list row, as the keyboard does. */
    static void type(ListView l, int position, String s) {
        TextView t = row(l, position).findViewById(R.id.text_input);
        t.setText(s);
        Backend.idle();
    }

    static Button button(ListView l, int position) {
        return row(l, position).findViewById(R.id.tt_button);
    }

    static String dialogText() {
        return text(dialog());
    }

    /** Presses the latest dialog's button with this label. */
    static void press(String label) {
        tap(find(dialog(), Button.class, label));
    }

    @Test
    public void theListShowsTheServersProductsAndARowOpensItsDetail() {
        ProductsListFragment f = new ProductsListFragment();
        push(f);
        ListView l = f.getListView();
        await(() -> l.getAdapter().getCount() > 1);
        // cycle 1: the fixed-term products 1, 2 and 5, with their sale state as tags
        assertEquals(3 + 1, l.getAdapter().getCount());
        assertTrue(text(row(l, 1)).matches(state().product(1).name + "\\|新手.*30天.*"));
        assertTrue(text(row(l, 2)).matches(state().product(2).name + "\\|热卖.*"));
        assertTrue(text(row(l, 3)).matches(state().product(5).name + "\\|点击预约.*"));

        tapRow(l, 2);
        ProductsDetailFragment detail = pushed();
        NextActivity a = push(detail).get();
        Button invest = a.findViewById(R.id.invest);
        await(() -> invest.isEnabled());
        assertEquals("立即投资", text(invest));
        assertEquals("T+1计息", text(a.findViewById(R.id.tn)));
        assertEquals("期限90天", text(a.findViewById(R.id.days)));
        // 9% against the wallet's 4.5% and a bank's 0.35%
        assertEquals("2.0倍", text(a.findViewById(R.id.yeb)));
        assertEquals("25.7倍", text(a.findViewById(R.id.yhhq)));
    }

    @Test
    public void aProductIsReservedBeforeItsSale() {
        Backend.login(PHONE);
        NextActivity a = push(detail(5)).get();
        Button invest = a.findViewById(R.id.invest);
        await(() -> invest.isEnabled());
        assertEquals("立即预约", text(invest));

        tap(invest);
        await(() -> "预约成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(user(PHONE).reserved.contains(5));
        // reloaded as reserved: a countdown to the opening, no investing yet
        await(() -> text(invest).endsWith("后开抢"));
        assertFalse(invest.isEnabled());
    }

    static ActivityController<NextActivity> investing;

    /** Opens product id's detail and, from its button, the invest screen once the user's card is in. */
    static InvestFragment investScreen(int id) {
        NextActivity d = push(detail(id)).get();
        Button b = d.findViewById(R.id.invest);
        await(() -> b.isEnabled());
        tap(b);
        InvestFragment f = pushed();
        investing = push(f);
        await(() -> text(row(f.getListView(), 4)).contains("工商银行"));
        return f;
    }

    @Test
    public void investsFromTheWalletWithThePayPassword() throws Exception {
        State.User u = investor(200000);
        long sold = state().product(2).amt;
        ListView l = investScreen(2).getListView();

        type(l, 0, "50");
        assertEquals("最低投资额100元", text(button(l, 8)));
        assertFalse(button(l, 8).isEnabled());
        type(l, 0, "3000");
        assertEquals("零钱宝可用余额不足", text(button(l, 8)));
        assertFalse(button(l, 8).isEnabled());
        type(l, 0, "500");
        assertEquals("支付500元", text(button(l, 8)));

        tap(button(l, 8));
        assertEquals("￥500", text(dialog(), R.id.pay_amount));
        keyIn(PWD);
        await(() -> dialogText().contains("投资成功"));
        assertEquals(150000, u.balance);
        assertEquals(50000, u.holdings.get(0).principal);
        assertEquals(2, u.holdings.get(0).product.id);
        assertEquals(sold + 50000, state().product(2).amt);
        assertEquals("purchase", u.trades.get(0).kind);
        press("确定");
        assertTrue(investing.get().isFinishing());
    }

    @Test
    public void aChosenVoucherLowersWhatIsPaid() throws Exception {
        State.User u = investor(200000);
        // A second voucher, put into the server's state: the seed gives a new user only one.
        State.Voucher v = new State.Voucher();
        v.id = "V50";
        v.name = "50元红包";
        v.scope = "定期产品可用";
        v.amount = 50;
        v.limitAmt = 500;
        v.minDays = 1;
        v.expires = state().today().plusDays(30);
        u.vouchers.add(v);
        VoucherFragment.selectID = "";
        ListView l = investScreen(2).getListView();
        type(l, 0, "1000");
        // the first voucher (10 yuan from 1000) until another is chosen
        assertEquals("支付990元", text(button(l, 8)));

        tapRow(l, 6);
        VoucherFragment vf = pushed();
        investing.pause().stop();
        ActivityController<NextActivity> vc = push(vf);
        ListView vl = vf.getListView();
        await(() -> vl.getAdapter().getCount() == 1 + 3);
        assertTrue(text(row(vl, 3)).contains("¥50"));
        tapRow(vl, 3);
        assertEquals("V50", VoucherFragment.selectID);
        vc.pause().stop().destroy();
        investing.restart().resume();
        await(() -> "支付950元".equals(text(button(l, 8))));
        assertTrue(text(row(l, 6)).contains("50元红包"));

        tap(button(l, 8));
        keyIn(PWD);
        await(() -> dialogText().contains("投资成功"));
        assertEquals(200000 - 95000, u.balance);
        assertTrue(v.used);
        assertFalse(u.vouchers.get(0).used);
        assertEquals(100000, u.holdings.get(0).principal);
        assertTrue(u.trades.get(0).formatAmt.contains("含红包50.00元"));
    }

    /** What the server said: its refusal, or else its message. */
    static String said(JSONObject reply) {
        return reply.optString("error", reply.optString("retMsg"));
    }

    /** A wallet purchase with the pay password, as InvestFragment sends it. */
    static String buy(String amount, int product) {
        return said(send("/debt/yepurchase", "amount", amount, "paypwd", PWD, "productid", "" + product));
    }

    @Test
    public void anInvestmentOutsideTheRulesIsRefused() throws Exception {
        State.User u = investor(200000);
        ListView l = investScreen(2).getListView();
        type(l, 0, "150");
        tap(button(l, 8));
        assertEquals("投资金额必须是100的整数倍!", ShadowToast.getTextOfLatestToast());
        type(l, 0, "500");
        tap(button(l, 8));
        keyIn("654321");
        await(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(200000, u.balance);

        // Product 1 sold out, set in the server's state.
        State.Product p = state().product(1);
        p.amt = p.total;
        Button b = push(detail(1)).get().findViewById(R.id.invest);
        await(() -> "已售罄".equals(text(b)));
        assertFalse(b.isEnabled());
    }

    @Test
    public void aPreSaleProductOpensWhenTheServersDayComes() throws Exception {
        send(l -> TTDataModel.login("", "", l)); // a guest, as the splash leaves the app
        Button guest = push(detail(5)).get().findViewById(R.id.invest);
        await(() -> guest.isEnabled());
        tap(guest);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        started(app.zenverio.com.ttcf.view.LoginActivity.class);

        investor(200000);
        state().advanceDay();
        state().advanceDay(); // the sale opens 36 hours after the seed
        Button b = push(detail(5)).get().findViewById(R.id.invest);
        await(() -> "立即投资".equals(text(b)));
    }

    @Test
    public void anAmountWithADecimalPointIsNoInvestment() throws Exception {
        investor(200000);
        ListView l = investScreen(2).getListView();
        type(l, 0, "0.");
        assertFalse(button(l, 8).isEnabled());
        type(l, 0, "100.5");
        assertFalse(button(l, 8).isEnabled());
    }

    @Test
    public void theCouponListsBannerOpensTheCouponShop() {
        Backend.login(PHONE);
        VoucherFragment coupons = new VoucherFragment();
        coupons.type = 1;
        tap(push(coupons).get().findViewById(R.id.fragment_voucher_buy));
        WebViewFragment shop = pushed();
        assertTrue(shop.getArguments().getString("WEB_URL").endsWith("/eb/mall/interest"));
    }

    @Test
    public void aSingleProductOfACycleIsListed() {
        state().products.remove(2);
        state().products.remove(5);
        ProductsListFragment f = new ProductsListFragment();
        push(f);
        ListView l = f.getListView();
        await(() -> l.getAdapter().getCount() == 1 + 1);
        assertTrue(text(row(l, 1)).startsWith(state().product(1).name));
    }

    @Test
    public void aRecycledProductRowTakesNoTapForItsEarlierProduct() {
        Backend.login(PHONE);
        state().product(1).factamt = 100000;
        state().product(1).tradeamt = 2000; // a trial-fund product: its donut invests
        ProductsListFragment f = new ProductsListFragment();
        push(f);
        ListView l = f.getListView();
        await(() -> l.getAdapter().getCount() == 3 + 1);

        // product 5's row ("点击预约"), scrolled away and reused for product 2
        View v = Screens.row(f, 2);
        f.getListAdapter().getView(1, v, l);
        tap(v.findViewById(R.id.statu_rl));
        Backend.idle();
        assertFalse(user(PHONE).reserved.contains(5));

        // product 1's row, reused for product 2, which has no trial fund
        v = Screens.row(f, 0);
        f.getListAdapter().getView(1, v, l);
        tap(v.findViewById(R.id.donut_progress));
        assertNull(started());
    }

    @Test
    public void aReservationAnsweredAfterThePageIsLeftIsStillConfirmed() {
        Backend.login(PHONE);
        ActivityController<NextActivity> c = push(detail(5));
        Button invest = c.get().findViewById(R.id.invest);
        await(() -> invest.isEnabled());
        Screens.tap(invest);
        c.pause().stop().destroy();
        await(() -> "预约成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(user(PHONE).reserved.contains(5));
    }
}
