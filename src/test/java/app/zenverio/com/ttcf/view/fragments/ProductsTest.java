package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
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

    static State state() {
        return Backend.server().state();
    }

    /** Sends a request as the screens do: the reply, or {"error": retMsg} when the server refuses. */
    static JSONObject send(String uri, String... kv) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        JSONObject[] heard = new JSONObject[1];
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject j) {
                heard[0] = j;
            }

            @Override
            public void onError(String msg) {
                try {
                    heard[0] = new JSONObject().put("error", msg);
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onNetworkErr() {
                throw new AssertionError("network");
            }
        });
        await(() -> heard[0] != null);
        return heard[0];
    }

    /**
     * A logged-in user with an active card and the pay password PWD, both made through the app's
     * own calls (as AddCardFragment and SetPasswordFragment send them); the balance is put into
     * the server's state, since topping up is J15's own test.
     */
    static State.User investor(long balanceCents) throws JSONException {
        Backend.login(PHONE);
        String[] card = {"name", "张三", "idnum", "110101199001011234", "cardnum", "6222020200112233445", "phone", PHONE};
        String ticket = send("/user/bindbank", concat(card, "ticket", "")).getString("ticket");
        String code = Backend.server().lastSmsCode(PHONE);
        assertEquals("绑卡成功", send("/user/bindbank", concat(card, "ticket", ticket, "vcode", code)).getString("retMsg"));
        assertFalse(send("/user/paypwdset", "paypwd", PWD).has("error"));
        State.User u = state().userByPhone(PHONE);
        u.balance = balanceCents;
        boolean[] done = new boolean[2];
        TTDataModel.getUserInfo(listener(done, 0));
        TTDataModel.getAsset(true, listener(done, 1));
        await(() -> done[0] && done[1]);
        return u;
    }

    static String[] concat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static TTDataModel.TTRequestListener listener(boolean[] done, int i) {
        return new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject j) {
                done[i] = true;
            }

            @Override
            public void onError(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onNetworkErr() {
                throw new AssertionError("network");
            }
        };
    }

    /** Shows the fragment as HomeActivity.pushFragment does, keeping the controller to come back to it. */
    static ActivityController<NextActivity> open(Fragment f) {
        NextActivity.fragment = f;
        ActivityController<NextActivity> c = Robolectric.buildActivity(NextActivity.class).setup();
        Backend.idle();
        return c;
    }

    /** The fragment the last tap pushed (a NextActivity was started for it). */
    static <T extends Fragment> T pushed(Class<T> type) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing pushed", i);
        assertEquals(NextActivity.class.getName(), i.getComponent().getClassName());
        return type.cast(NextActivity.fragment);
    }

    static Product product(int id) {
        Product p = new Product();
        p.id = id;
        p.type = "";
        return p;
    }

    static Fragment withProduct(Fragment f, Product p) {
        android.os.Bundle b = new android.os.Bundle();
        b.putSerializable("PRODUCT", p);
        f.setArguments(b);
        return f;
    }

    /** All the text a view shows, its children's joined by "|". */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE)
                    sb.append(text(((ViewGroup) v).getChildAt(i))).append('|');
        return sb.toString();
    }

    /** The view the list shows at this (list, not adapter) position. */
    static View row(ListView l, int position) {
        Backend.idle();
        return l.getChildAt(position - l.getFirstVisiblePosition());
    }

    static void click(ListView l, int position) {
        Backend.later();
        l.performItemClick(row(l, position), position, position);
        Backend.idle();
    }

    static void tap(View v) {
        Backend.later();
        v.performClick();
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

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's button with this label. */
    static void press(String label) {
        tap(find(dialog().getWindow().getDecorView(), label));
    }

    static View find(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    /** Types the pay password on the PasswordDialog's keypad (keys 1-9 at 0-8, 0 at 10). */
    static void keyIn(String pwd) {
        AdapterView<?> grid = dialog().findViewById(R.id.gridview);
        for (char c : pwd.toCharArray()) {
            int pos = c == '0' ? 10 : c - '1';
            grid.performItemClick(null, pos, pos);
        }
    }

    @Test
    public void theListShowsTheServersProductsAndARowOpensItsDetail() {
        ProductsListFragment f = new ProductsListFragment();
        open(f);
        ListView l = f.getListView();
        await(() -> l.getAdapter().getCount() > 1);
        // cycle 1: the fixed-term products 1, 2 and 5, with their sale state as tags
        assertEquals(3 + 1, l.getAdapter().getCount());
        String first = text(row(l, 1)), third = text(row(l, 3));
        assertTrue(first, first.contains(state().product(1).name) && first.contains("新手") && first.contains("30天"));
        assertTrue(text(row(l, 2)), text(row(l, 2)).contains("热卖"));
        assertTrue(third, third.contains(state().product(5).name) && third.contains("点击预约"));

        click(l, 2);
        ProductsDetailFragment detail = pushed(ProductsDetailFragment.class);
        NextActivity a = open(detail).get();
        Button invest = a.findViewById(R.id.invest);
        await(() -> invest.isEnabled());
        assertEquals("立即投资", invest.getText().toString());
        assertEquals("T+1计息", ((TextView) a.findViewById(R.id.tn)).getText().toString());
        assertEquals("期限90天", ((TextView) a.findViewById(R.id.days)).getText().toString());
    }

    @Test
    public void aProductIsReservedBeforeItsSale() {
        Backend.login(PHONE);
        NextActivity a = open(withProduct(new ProductsDetailFragment(), product(5))).get();
        Button invest = a.findViewById(R.id.invest);
        await(() -> invest.isEnabled());
        assertEquals("立即预约", invest.getText().toString());

        tap(invest);
        await(() -> "预约成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(state().userByPhone(PHONE).reserved.contains(5));
        // reloaded as reserved: a countdown to the opening, no investing yet
        await(() -> invest.getText().toString().endsWith("后开抢"));
        assertFalse(invest.isEnabled());
    }

    /** Opens product id's detail and, from its button, the invest screen once the user's card is in. */
    static InvestFragment investScreen(int id, ActivityController<NextActivity>[] keep) {
        NextActivity d = open(withProduct(new ProductsDetailFragment(), product(id))).get();
        Button b = d.findViewById(R.id.invest);
        await(() -> b.isEnabled());
        tap(b);
        InvestFragment f = pushed(InvestFragment.class);
        keep[0] = open(f);
        await(() -> text(row(f.getListView(), 4)).contains("工商银行"));
        return f;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void investsFromTheWalletWithThePayPassword() throws Exception {
        State.User u = investor(200000);
        long sold = state().product(2).amt;
        ActivityController<NextActivity>[] c = new ActivityController[1];
        ListView l = investScreen(2, c).getListView();

        type(l, 0, "50");
        assertEquals("最低投资额100元", button(l, 8).getText().toString());
        assertFalse(button(l, 8).isEnabled());
        type(l, 0, "3000");
        assertEquals("零钱宝可用余额不足", button(l, 8).getText().toString());
        assertFalse(button(l, 8).isEnabled());
        type(l, 0, "500");
        assertEquals("支付500元", button(l, 8).getText().toString());

        tap(button(l, 8));
        assertEquals("￥500", ((TextView) dialog().findViewById(R.id.pay_amount)).getText().toString());
        keyIn(PWD);
        await(() -> text(dialog().getWindow().getDecorView()).contains("投资成功"));
        assertEquals(150000, u.balance);
        assertEquals(50000, u.holdings.get(0).principal);
        assertEquals(2, u.holdings.get(0).product.id);
        assertEquals(sold + 50000, state().product(2).amt);
        assertEquals("purchase", u.trades.get(0).kind);
        press("确定");
        assertTrue(c[0].get().isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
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
        ActivityController<NextActivity>[] c = new ActivityController[1];
        ListView l = investScreen(2, c).getListView();
        type(l, 0, "1000");
        // the first voucher (10 yuan from 1000) until another is chosen
        assertEquals("支付990元", button(l, 8).getText().toString());

        click(l, 6);
        VoucherFragment vf = pushed(VoucherFragment.class);
        c[0].pause().stop();
        ActivityController<NextActivity> vc = open(vf);
        ListView vl = vf.getListView();
        await(() -> vl.getAdapter().getCount() == 1 + 3);
        assertTrue(text(row(vl, 3)).contains("¥50"));
        click(vl, 3);
        assertEquals("V50", VoucherFragment.selectID);
        vc.pause().stop().destroy();
        c[0].restart().resume();
        await(() -> "支付950元".equals(button(l, 8).getText().toString()));
        assertTrue(text(row(l, 6)).contains("50元红包"));

        tap(button(l, 8));
        keyIn(PWD);
        await(() -> text(dialog().getWindow().getDecorView()).contains("投资成功"));
        assertEquals(200000 - 95000, u.balance);
        assertTrue(v.used);
        assertFalse(u.vouchers.get(0).used);
        assertEquals(100000, u.holdings.get(0).principal);
        assertTrue(u.trades.get(0).formatAmt.contains("含红包50.00元"));
    }
}
