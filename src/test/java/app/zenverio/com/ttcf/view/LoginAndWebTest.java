/*
 * Drives LoginActivity, WebActivity and the duobao page against the stub server. Login tests find
 * the form's widgets by list row: row 2 holds the phone, row 3 the code field and its send button,
 * row 5 submit, row 6 the tip, and row 0 the exit button. The web tests fetch the game page over
 * HTTP to get the order it hands the JS bridge, call the bridge on its own thread, type the pay
 * password into the dialog, and then check the stub server's user record. State that persists
 * between tests is cleared by Backend.reset before each one.
 */
package app.zenverio.com.ttcf.view;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.password.PasswordDialog;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.view.fragments.DuobaoFragment;
import app.zenverio.com.ttcf.view.fragments.WebViewFragment;

import stubserver.State;

/**
 * Logging in with the code the server sent (typed or taken from the SMS), and the web pages: their
 * session headers, the JS bridge's payment and the duobao page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndWebTest {

    /**
     * Runs before every test, so static session fields and server records from one test cannot
     * leak into the next.
     */
    @Before
    public void reset() {
        Backend.reset();
    }

    /** The login screen as the re-login dialog opens it. */
    static LoginActivity loginScreen() {
        // The "result" extra names the screen to open after a successful login, and
        // logsInWithTheCodeTheServerSent checks that HomeActivity is started.
        Intent intent = new Intent(app(), LoginActivity.class).putExtra("result", "HomeActivity");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Lets the work queued during setup finish, so the list rows exist before callers look
        // them up.
        Backend.idle();
        return activity;
    }

    /** A view of the login list's row at this position. */
    static <T extends View> T row(LoginActivity activity, int position, int id) {
        // child subtracts the first visible position, so the row must be on screen; otherwise
        // findViewById is called on null.
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
        return child(list, position).findViewById(id);
    }

    /** Types the phone and asks for a code; returns the code the server sent to the phone. */
    static String askCode(LoginActivity activity) {
        phoneField(activity).setText(PHONE);
        // The code's send button sits in the same row as the code field.
        tap(row(activity, 3, R.id.captcha_button));
        // The request reaches the server asynchronously, so the test polls the server's record
        // rather than reading it straight away.
        Backend.await(() -> Backend.server().lastSmsCode(PHONE) != null);
        return Backend.server().lastSmsCode(PHONE);
    }

    static EditText phoneField(LoginActivity activity) {
        return row(activity, 2, R.id.text_input);
    }

    @Test
    public void logsInWithTheCodeTheServerSent() {
        LoginActivity activity = loginScreen();
        String sent = askCode(activity);
        Backend.await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        Button again = row(activity, 3, R.id.captcha_button);
        // After a send, the button stays disabled and shows a 60-second countdown.
        assertFalse(again.isEnabled());
        assertEquals("60秒后重发", again.getText().toString());

        EditText code = row(activity, 3, R.id.text_input);
        code.setText(sent);
        Button submit = row(activity, 5, R.id.tt_button);
        // Submit becomes enabled once a code of full length is in the field.
        assertTrue(submit.isEnabled());
        tap(submit);
        // The activity finishes only after the server's reply is handled, so the test waits for
        // that.
        Backend.await(activity::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, TTDataModel.getValue("phone"));
        // A user logged in by phone has type 1; StartTest shows type 0 once the session ends.
        assertEquals(1, TTDataModel.userType());
        assertEquals(user(PHONE).uid, TTRequest.uid);
        started(HomeActivity.class);
    }

    @Test
    public void anInvalidPhoneAShortCodeAndAWrongCodeAreRefused() {
        LoginActivity activity = loginScreen();
        EditText phone = phoneField(activity);
        EditText code = row(activity, 3, R.id.text_input);
        Button submit = row(activity, 5, R.id.tt_button);

        // An eleven-digit number is still refused by the mobile check, and a six-digit code alone
        // is enough to enable submit.
        phone.setText("12345678901");
        code.setText("123456");
        assertTrue(submit.isEnabled());
        tap(submit);
        assertEquals("请输入合法手机号码", ShadowToast.getTextOfLatestToast());

        phone.setText(PHONE);
        // A five-digit code leaves submit disabled.
        code.setText("12345");
        assertFalse(submit.isEnabled());
        // The check behind the button refuses it as well.
        tap(submit);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        Backend.idle();
        // None of the refused attempts created an account on the server.
        assertNull(user(PHONE));

        String sent = askCode(activity);
        // Picks a six-digit code that is guaranteed to differ from the one the server sent.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        tap(submit);
        Backend.await(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses the code, the button is enabled again and no session or phone
        // number is stored.
        assertTrue(submit.isEnabled());
        assertFalse(activity.isFinishing());
        assertFalse(TTDataModel.logined());
        assertEquals("", TTDataModel.getValue("phone"));
    }

    @Test
    public void theCodeInAnIncomingSmsFillsTheCodeField() {
        LoginActivity activity = loginScreen();
        String sent = askCode(activity);
        EditText code = row(activity, 3, R.id.text_input);

        // This body contains digits but the field stays empty, so not just any run of digits is
        // copied.
        receiveSms("客服热线4008001234");
        assertEquals("", code.getText().toString());
        receiveSms("您的验证码是" + sent + "，5分钟内有效");
        assertEquals(sent, code.getText().toString());
        assertTrue(((Button) row(activity, 5, R.id.tt_button)).isEnabled());

        // The tip under the form shows whole, and its link asks for the code by a voice call.
        TextView tip = row(activity, 6, R.id.text_title);
        // The view is at least as tall as its text layout plus top and bottom padding, so no line
        // is clipped.
        assertTrue(tip.getHeight() >= tip.getLayout().getHeight() + tip.getTotalPaddingTop() + tip.getTotalPaddingBottom());
        // getSpans(at, at, ...) returns the spans that cover that offset; indexing [0] fails if
        // the link text carries no span.
        int at = tip.getText().toString().indexOf("接听电话");
        ((Spanned) tip.getText()).getSpans(at, at, ClickableSpan.class)[0].onClick(tip);
        Backend.await(() -> "请注意接听语音来电".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aClosedLoginScreenNoLongerListensForTheSms() {
        // Takes the screen through its whole lifecycle up to destroy.
        Robolectric.buildActivity(LoginActivity.class, new Intent(app(), LoginActivity.class)).setup().pause().stop().destroy();
        // No receiver for the screen's SMS action may remain registered once the screen is
        // destroyed.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("SECURITY.CODE.SMS_RECEIVED")).isEmpty());
    }

    static WebActivity web(String url) {
        // The page to load goes in the WEB_URL extra.
        Intent intent = new Intent(app(), WebActivity.class).putExtra(WebActivity.WEB_URL, url);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        Backend.idle();
        return activity;
    }

    /** What the game page, fetched as the web view does, passes to lj.addMoney. */
    static String gameOrder(WebView view) throws Exception {
        // fetch repeats the web view's last load together with its extra headers, so the server
        // sees the same session the page would.
        String html = new String(fetch(view).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The pattern takes the object literal assigned to P; .* does not cross line breaks, so
        // the object must sit on one line, and the page is printed if it is not found.
        Matcher m = Pattern.compile("var P = (\\{.*\\});").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    /** Opens the game page and calls lj.addMoney with its order; returns the page. */
    static ShadowWebView payOnTheGamePage(String password) throws Exception {
        // The game page's path on the stub server.
        String url = Backend.server().baseUrl() + "/eb/start/game";
        WebView view = web(url).findViewById(R.id.webView);
        ShadowWebView page = shadowOf(view);
        assertEquals(url, page.getLastLoadedUrl());
        String order = gameOrder(view);
        WebViewFragment.AndroidJavaScript lj = (WebViewFragment.AndroidJavaScript) page.getJavascriptInterface("lj");
        Thread bridge = new Thread(() -> lj.addMoney(order)); // the page's calls come in on the bridge's thread
        bridge.start();
        // join makes sure addMoney has returned before idle runs whatever it queued for the main
        // thread.
        bridge.join();
        Backend.idle();

        PasswordDialog dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the order's money field after the currency sign.
        assertEquals("￥" + new JSONObject(order).getString("money"), text(dialog(), R.id.pay_amount));
        keyIn(password);
        // Typing all six digits closes the dialog, whether or not the password is right.
        assertFalse(dialog.isShowing());
        return page;
    }

    static State.User payer() {
        Backend.login(PHONE);
        // No screen of these jobs sets the pay password or tops the wallet up.
        State.User user = user(PHONE);
        // These values are written straight into the server's user record, since no screen in
        // these tests sets them.
        user.payPwd = "123456";
        user.balance = 50000;
        return user;
    }

    @Test
    public void aWebPageCarriesTheSessionAndPaysThroughTheBridge() throws Exception {
        State.User user = payer();
        ShadowWebView page = payOnTheGamePage("123456");
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        // The page was loaded with the static session values as Uid and Token headers.
        assertEquals(TTRequest.uid, headers.get("Uid"));
        assertEquals(TTRequest.token, headers.get("Token"));

        // The result goes back to the page as a javascript:afterpay(...) load.
        Backend.await(() -> page.getLastLoadedUrl().startsWith("javascript:afterpay("));
        assertTrue(page.getLastLoadedUrl().contains("支付成功"));
        // The game order cost 100, so 50000 becomes 49900, and the first trade recorded is of kind
        // duobao.
        assertEquals(50000 - 100, user.balance);
        assertEquals("duobao", user.trades.get(0).kind);
    }

    @Test
    public void aWrongPayPasswordAndAnEmptyAddressAreToasted() throws Exception {
        State.User user = payer();
        ShadowWebView page = payOnTheGamePage("654321");
        Backend.await(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong password no callback is loaded into the page and the balance stays at
        // 50000.
        assertFalse(page.getLastLoadedUrl().startsWith("javascript:"));
        assertEquals(50000, user.balance);

        // An empty URL is not loaded; an error toast is shown.
        web("");
        assertEquals("出错，稍后再试", ShadowToast.getTextOfLatestToast());
    }

    static void assertPullsWithItsPage(Activity activity) {
        ScrollSwipeRefreshLayout refresh = activity.findViewById(R.id.SwipeRefresh);
        // The swipe-refresh layout's tracked view is this activity's web view.
        assertEquals(activity.findViewById(R.id.webView), refresh.getViewGroup());
    }

    @Test
    public void aLinkToAnOutsideSiteOpensInTheBrowserAndOneOnTheSiteAsAWebPage() {
        WebActivity activity = web(Backend.server().baseUrl() + "/category/cg/aqbz");
        assertPullsWithItsPage(activity);
        WebView view = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A return of true means the client handled the link itself: an outside host becomes an
        // ACTION_VIEW intent carrying that URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://outside.example/news"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://outside.example/news", browser.getDataString());

        String own = Backend.server().baseUrl() + "/category/cg/about";
        // A link on the server's own site opens a new WebActivity, passing the URL in WEB_URL.
        assertTrue(client.shouldOverrideUrlLoading(view, own));
        assertEquals(own, started(WebActivity.class).getStringExtra(WebActivity.WEB_URL));
    }

    @Test
    public void theDuobaoPagesCloseTextClosesIt() {
        WebView view = web(Backend.server().baseUrl() + "/category/cg/aqbz").findViewById(R.id.webView);
        // A link to this duobao URL is opened as a NextActivity rather than a WebActivity.
        assertTrue(shadowOf(view).getWebViewClient()
                .shouldOverrideUrlLoading(view, "https://duobao.finance-portal.example/eb/start/game"));
        Intent next = started(NextActivity.class);
        // The page to show is passed through the static NextActivity.fragment, not through the
        // intent.
        assertTrue(NextActivity.fragment instanceof DuobaoFragment);

        // Built from the same intent, the activity hosts the fragment set above.
        NextActivity duobao = Robolectric.buildActivity(NextActivity.class, next).setup().get();
        Backend.idle();
        assertPullsWithItsPage(duobao);
        TextView close = duobao.findViewById(R.id.action_bar_custom_right_txt);
        assertEquals("关闭", close.getText().toString());
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(close);
        // Tapping the close text finishes the activity.
        assertTrue(duobao.isFinishing());
    }
}
