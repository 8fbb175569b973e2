/*
 * Holds the app's network calls and its cached account state as static members. init() creates the
 * single Volley queue and empty UserInfo and Assets objects, and it must run before any request.
 * request and LJRequest append a path to TTCF_HOST, send it through TTRequest and route the reply
 * by its retCode. login, getUserInfo and getAsset wrap request and copy the JSON fields into user
 * and assets before passing the response on. Session credentials live in TTRequest's static uid,
 * token and usertype; login writes them, logout clears them and logined() reads them.
 */
package app.zenverio.com.ttcf.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import app.zenverio.com.ttcf.model.update.SdCardTools;
import app.zenverio.com.ttcf.view.TTApplication;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTDataModel {
    static final String TAG = "TTNETWORK";
    /**
     * Read once from the "ttcf.host" system property, with a fixed fallback. Each request path is
     * appended directly, so a uri must start with "/" (for example "/home/login").
     */
    public static final String TTCF_HOST = System.getProperty("ttcf.host", "https://service.example");
    public static final String click_notificaiton = "Click_Notification";
    public static final String smstype_bindbank = "bindbank";
    public static final String smstype_login = "login";

    public static final String smsmethod_voice = "voice";
    public static final String smsmethod_sms = "sms";

    public static final String NOTIFY_PRE_SALE = "presale";
    public static final String NOTIFY_URL = "url";
    public static final String NOTIFY_PRODUCT_ID = "productID";

    public static final String NOTIFY_MSG = "message";
    public static final String NOTIFY_TYPE = "type";
    public static final String INVITE = "invite";

    /**
     * Null until init() runs. logout replaces both objects, so a caller that kept a reference to
     * the old one keeps reading the old values.
     */
    public static Assets assets;
    public static UserInfo user;
    /**
     * Created only in init(); request and LJRequest add to it without a null check.
     */
    static RequestQueue queue;
    /**
     * Starts true, and init() sets it to false when a gesture value is stored; needUnlock reads it
     * and setUnlock overwrites it.
     */
    private static boolean unlocked = true;
    /**
     * These four update fields are filled only from the "ver" object of a login response.
     */
    public static String updateUrl = ""; // 更新地址
    public static String updateDes = ""; // 更新内容
    public static String updateVersion = "";
    public static int forceUpdate = 0; // 1:强制更新
    /**
     * getUserInfo sets this to false as soon as a successful response arrives, before any field is
     * parsed.
     */
    public static boolean needUpdateCards = true;

    /**
     * Used by request: onRecv for retCode 0, onError with retMsg for any other code, and
     * onNetworkErr when Volley reports a failure.
     */
    public interface TTRequestListener {
        void onRecv(JSONObject jobj);

        void onError(String msg);

        void onNetworkErr();
    }

    /**
     * Used by LJRequest, which hands every parsed reply and its retCode to onRecv, so the caller
     * decides what a nonzero code means.
     */
    public interface LJRequestListner {
        void onRecv(JSONObject jobj, int retCode);

        void onNetworkErr();
    }

    /**
     * Stores a null value as "" so that device queries returning null become empty parameters. For
     * example, put("mac", null) stores "mac" -> "".
     */
    public static class MyMap extends HashMap<String, String> {

        @Override
        public String put(String key, String value) {
            if (value == null)
                return super.put(key, "");
            else
                return super.put(key, value);
        }

    }

    /**
     * Filled by login and getUserInfo. amount is kept as a string; getUserInfo parses it into
     * assets.amount, and getAsset writes assets.amount back here.
     */
    public static class UserInfo {
        public String name = "";
        public String phone = "";
        public String idnum = "";
        public int lenPwd = 0;
        public int usertype = 0;
        public float plge = 0;
        public String redeemPos = "0";
        public ArrayList<BankCard> bankCards = new ArrayList<>();
        public ArrayList<Banner> banners = new ArrayList<>();
        public ArrayList<Voucher> vouchers = new ArrayList<>();
        public String amount; // 可用余额
        public String date; // 预计到账日期
    }

    /**
     * limitAmout comes from "cashAm", limitSingle from "singleMax" and limitDay from "dayMax". A
     * nonzero isLastUse marks a card that getActiveCard can return.
     */
    public static class BankCard {
        public String bankName;// 银行名称
        public String cardId;// 卡ID
        public String cardNum;// 卡号
        public String iconUrl;// 银行图标
        public long limitAmout;// 该次可取金额限制
        public long limitSingle;
        public long limitDay; // 每天提现上限
        public int isLastUse;// 是否上次使用
    }

    public static class Banner {
        public String title;
        public String url;
        public String image;
    }

    public static class Voucher {
        public String amount; // 金额
        public String name; // 名称
        public String etime; // 有效期
        public String limitAmt; // 投资限额
        public String plgeID; // 券的id
        public String scope; // 适用范围
    }

    public static class Fund {
        public String name;
        public String type;
        public String code;
        public String syl;
        public String syldes;
        public String funddes;
    }

    /**
     * One entry of the "profits" array from /user/queryassets.
     */
    public static class ProfiTrade {
        public String name = "";
        public String date = "";
        public String wfProfit = "0";
        public String nhProfit = "0";
    }

    /**
     * Filled mainly by getAsset. getUserInfo also sets amount from the user's string amount.
     */
    public static class Assets {
        public int unreadCount = 0; // 未读消息
        public long amount; // 可用余额
        public String nhProfit = ""; // 牛havestar昨日收益
        public String savingPot = ""; // hold星账户
        public long investAm;
        public String wEptProfit = "0"; // 我发的预期收益
        public String productID = ""; // hold星产品ID
        public String wfProfit = ""; // 我发收益
        public String wPreProfit = "0"; // 我发昨日收益
        public String wSumProfit = "0"; // 我发累计收益
        public long pSumProfit;
        public ArrayList<AssetsItem> currentAssets = new ArrayList<>(); // 随鑫宝列表
        public ArrayList<Product> recProducts = new ArrayList<>(); // 推荐产品

        public ArrayList<ProfiTrade> curretnTrade = new ArrayList<>(); // 交易历史

        public long investAmount; // 累计出借
        public long userCount; // 出借人数
        public long profitAmount; // 为TA的家人赚到

        public long profitCur; // 当前收益
        public long profitPre; // 昨日收益
        public long profitSum; // 累计收益

        public long pCurProfit; // HOLD星当前收益
        public long pReProfit; // HOLD星的累计收益
        public long pPreProfit; // HOLD星昨日收益
        public long pInvestAm; // HOLD投资金额

        public long fAmt; // 我发投资金额
        public long fPreProfit; // 我发拥有的昨日收益
        public long fCurProfit; // 我发拥有的当日收益
        public long fSumProfit; // 我发累计总收益

        public long npInvestAm; // 牛havestar投资金额
        public long npCurProfit; // 牛havestar当前收益

        public long eptProfit; // 受盈金

    }

    /**
     * The queue == null guard makes repeat calls do nothing, so user and assets are not reset
     * after the first call.
     */
    public static void init() {
        if (queue == null) {
            queue = Volley.newRequestQueue(TTApplication.getAppContext());
            user = new UserInfo();
            assets = new Assets();
            // A stored gesture means the app starts locked until setUnlock(true) is called.
            if (getValue("gesture").length() > 0) {
                unlocked = false;
            }
        }
    }

    /**
     * Errors at the protocol level (retCode not 0) and network failures follow separate paths. A
     * reply without retCode or retMsg throws JSONException, which is only printed, and the
     * listener is not called at all.
     */
    public static void request(String uri, HashMap<String, String> params,
                               final TTRequestListener listener) {
        TTRequest req = new TTRequest(TTCF_HOST + uri, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Both reads throw if the key is absent, so a reply with retCode 0 but
                            // no retMsg never reaches onRecv.
                            int retCode = response.getInt("retCode");
                            String retMsg = response.getString("retMsg");
                            if (retCode == 0) {
                                if (listener != null) {
                                    listener.onRecv(response);
                                }
                            } else {
                                // With no listener, the server's message is shown as a toast
                                // instead of being dropped.
                                if (listener != null) {
                                    listener.onError(retMsg);
                                } else {
                                    Toast.makeText(TTApplication.getAppContext(), retMsg,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast is shown whether or not a listener is set. The error text is then
                // written to "VolleyError.txt" through SdCardTools before the listener is told.
                Toast.makeText(
                        TTApplication.getAppContext(),
                        VolleyErrorHelper.getMessage(error,
                                TTApplication.getAppContext()),
                        Toast.LENGTH_SHORT).show();
                SdCardTools.writeFileSdcardFile("VolleyError.txt",
                        error.toString());
                if (listener != null) {
                    listener.onNetworkErr();
                }
            }
        });

        // init() must have run first, because queue is null until then.
        queue.add(req);
    }

    /**
     * 请求接口, 任何 retCode 都交给 listener 处理
     */
    public static void LJRequest(String uri, HashMap<String, String> params,
                                 final LJRequestListner listener) {
        // Unlike request, the listener gets every reply, including nonzero retCodes. A toast is
        // shown only when there is no listener and retCode is not 0.
        TTRequest req = new TTRequest(TTCF_HOST + uri, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int retCode = response.getInt("retCode");
                            String retMsg = response.getString("retMsg");
                            if (listener != null) {
                                listener.onRecv(response, retCode);
                            } else {
                                if (retCode != 0) {
                                    Toast.makeText(TTApplication.getAppContext(),
                                            retMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(
                        TTApplication.getAppContext(),
                        VolleyErrorHelper.getMessage(error,
                                TTApplication.getAppContext()),
                        Toast.LENGTH_SHORT).show();
                SdCardTools.writeFileSdcardFile("VolleyError.txt",
                        error.toString());
                // As in request, the toast and the file write above happen before onNetworkErr.
                if (listener != null) {
                    listener.onNetworkErr();
                }
            }
        });

        queue.add(req);
    }

    /**
     * Replaces the cached user and assets, clears the stored phone and ends the session, so
     * logined() is false and later requests go as a guest.
     */
    public static void logout() {
        TTRequest.uid = "";
        TTRequest.token = "";
        // Set to "0" rather than "" so that userType() can still parse it after logout.
        TTRequest.usertype = "0";
        user = new UserInfo();
        assets = new Assets();
        TTDataModel.saveValue("phone", "");
    }

    /**
     * Sends the device package from createLoginPackage to /home/login. On success the session
     * fields are set, then getAsset is queued, then the user fields, banners and update info are
     * copied. A missing key throws and skips everything after it, including saving the phone, but
     * listener.onRecv still runs.
     */
    public static void login(final String phone, String vcode,
                             final TTRequestListener listener) {
        HashMap params = createLoginPackage(phone, vcode);
        request("/home/login", params, new TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                try {
                    // The credentials are stored before getAsset is queued on the next line.
                    TTRequest.uid = response.getString("uid");
                    TTRequest.token = response.getString("token");
                    TTRequest.usertype = response.getString("userType");
                    // No listener is passed, so a failed asset load only shows a toast.
                    TTDataModel.getAsset(false, null);
                    TTDataModel.user.idnum = response.getString("idnum");
                    TTDataModel.user.phone = response.getString("phone");
                    TTDataModel.user.name = response.getString("name");
                    TTDataModel.user.lenPwd = response.getInt("lenpaypwd");
                    TTDataModel.user.usertype = response.getInt("userType");
                    TTDataModel.user.plge = (float) response.getDouble("plge");
                    TTDataModel.user.redeemPos = response.getString("redeemPos");
                    // An empty phone argument leaves the stored "phone" value unchanged.
                    if (phone.length() > 0) {
                        TTDataModel.saveValue("phone", phone);
                    }

                    if (response.has("banner")) {
                        // The old banners are cleared only when the reply has a "banner" key;
                        // without it, the previous list stays.
                        TTDataModel.user.banners.clear();
                        JSONArray arr = response.getJSONArray("banner");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jobj = arr.getJSONObject(i);
                            Banner b = new Banner();
                            b.title = jobj.getString("title");
                            b.url = jobj.getString("url");
                            b.image = jobj.getString("image");
                            TTDataModel.user.banners.add(b);
                        }
                    }

                    if (response.has("ver")) {
                        JSONObject j = response.getJSONObject("ver");
                        TTDataModel.updateDes = j.getString("des");
                        TTDataModel.updateUrl = j.getString("url");
                        TTDataModel.forceUpdate = j.getInt("force");
                        TTDataModel.updateVersion = j.getString("version");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even when parsing stopped early, so the caller may see a partly updated
                // user.
                if (listener != null) {
                    listener.onRecv(response);
                }
            }

            @Override
            public void onError(String msg) {
                if (listener != null) {
                    listener.onError(msg);
                } else {
                    TTTools.showToast(TTApplication.getAppContext(), msg);
                }
            }

            @Override
            public void onNetworkErr() {
                if (listener != null) {
                    listener.onNetworkErr();
                }
            }
        });
    }

    /**
     * Posts phone, type and method to /sms/get. A successful reply toasts its retMsg and is then
     * forwarded to the listener.
     */
    public static void smsget(String phone, String type, String method, final TTRequestListener listener) {
        HashMap<String, String> params = new HashMap<>();

        params.put("phone", phone);
        params.put("type", type);
        params.put("method", method);
        request("/sms/get", params, new TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                try {
                    Toast.makeText(TTApplication.getAppContext(), response.getString("retMsg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                listener.onRecv(response);
            }

            @Override
            public void onError(String msg) {
                if (listener != null) {
                    listener.onError(msg);
                } else {
                    TTTools.showToast(TTApplication.getAppContext(), msg);
                }
            }

            @Override
            public void onNetworkErr() {
                listener.onNetworkErr();
            }
        });
    }

    public static void getUserInfo(final TTRequestListener listener) {
        // Sends no extra parameters.
        getUserInfo(null, listener);
    }

    public static void getUserInfo(HashMap<String, String> params,
                                   final TTRequestListener listener) {
        // Posts to /user/queryinfo and refreshes balance, bank cards, identity fields and
        // vouchers. Error messages are shown as a toast and are not passed to the listener.
        request("/user/queryinfo", params, new TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                try {
                    needUpdateCards = false;
                    TTDataModel.user.amount = response.getString("amount");
                    TTDataModel.user.date = response.getString("date");
                    TTDataModel.user.redeemPos = response.getString("redeemPos");
                    JSONArray arr = response.getJSONArray("banks");
                    // Runs after "banks" has been read, so a reply without that key keeps the old
                    // cards. Otherwise the list is rebuilt from scratch.
                    TTDataModel.user.bankCards.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        TTDataModel.BankCard card = new TTDataModel.BankCard();
                        JSONObject jobj = arr.getJSONObject(i);
                        card.bankName = jobj.getString("bankName");
                        card.cardId = jobj.getString("cardID");
                        card.cardNum = jobj.getString("cardnum");
                        card.limitAmout = jobj.getLong("cashAm");
                        card.iconUrl = jobj.getString("icon");
                        card.isLastUse = jobj.getInt("isLastUse");
                        card.limitDay = jobj.getLong("dayMax");
                        card.limitSingle = jobj.getLong("singleMax");
                        TTDataModel.user.bankCards.add(card);
                    }

                    TTDataModel.user.idnum = response.getString("idnum");
                    TTDataModel.user.phone = response.getString("phone");
                    TTDataModel.user.name = response.getString("name");
                    TTDataModel.user.lenPwd = response.getInt("lenpaypwd");
                    TTDataModel.user.plge = (float) response.getDouble("plge");
                    // 代金列表的更新
                    assets.amount = Long.parseLong(TTDataModel.user.amount);
                    JSONArray jsonArray = response.getJSONArray("vouchers");
                    // The vouchers are replaced in full each time. They are cleared only after
                    // "vouchers" has been read, so if that key is missing the old list is kept.
                    TTDataModel.user.vouchers.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Voucher voucher = new Voucher();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        voucher.amount = jsonObject.getString("amount");
                        voucher.name = jsonObject.getString("name");
                        voucher.etime = jsonObject.getString("etime");
                        voucher.limitAmt = jsonObject.getString("limitAmt");
                        voucher.plgeID = jsonObject.getString("plgeID");
                        voucher.scope = jsonObject.getString("scope");
                        TTDataModel.user.vouchers.add(voucher);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onRecv(response);
            }

            @Override
            public void onError(String msg) {
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {
                listener.onNetworkErr();
            }
        });
    }

    /**
     * When needDetail is true, "type=unfixed" is added to the request. The unfixed list is parsed
     * only if the reply has an "unfixed" key. Each optional group is guarded by has() or a length
     * check, so missing data keeps the previous values.
     */
    public static void getAsset(boolean needDetail,
                                final TTRequestListener listener) {
        HashMap<String, String> param = new HashMap<String, String>();
        if (needDetail) {
            param.put("type", "unfixed");
        }
        request("/user/queryassets", param, new TTRequestListener() {

            @Override
            public void onRecv(JSONObject response) {
                try {
                    if (response.has("nCount")) {
                        assets.unreadCount = response.getInt("nCount"); // 未读消息
                    }
                    JSONArray arr = response.getJSONArray("recProducts");
                    // Only the first recommended product is kept. An empty array leaves the
                    // earlier recommendation in place.
                    if (arr.length() > 0) {
                        assets.recProducts.clear();
                        JSONObject j = arr.getJSONObject(0);
                        Product p = new Product();
                        p.id = j.getInt("id"); // 产品ID
                        p.name = j.getString("name"); // 产品名称
                        p.syl = (float) j.getDouble("nrate"); // 收益率
                        p.plge = (float) j.getDouble("plge"); // 起投金额
                        p.days = j.getInt("days"); // 产品期限
                        p.tpn = j.getInt("tpn"); // 投资笔数
                        p.min = j.getInt("min"); // 持有天数
                        p.amt = j.getLong("amt"); // 总金额
                        p.total = j.getLong("total"); // 总份数
                        p.saletime = j.getString("saletime");
                        p.type = j.getString("type"); // 产品类别
                        p.factamt = j.getInt("factamt");
                        p.tradeamt = j.getInt("tradeamt");
                        assets.recProducts.add(p);
                    }

                    // The four w/product fields are read together, keyed on "wPreProfit" alone.
                    if (response.has("wPreProfit")) {
                        assets.wPreProfit = response.getString("wPreProfit"); // 我发昨日收益
                        assets.wSumProfit = response.getString("wSumProfit"); // 我发累计收益
                        assets.wEptProfit = response.getString("wEptProfit"); // 我发的预期收益
                        assets.productID = response.getString("productID"); // HOLD星产品ID
                    }

                    assets.savingPot = response.getString("savingPot"); // hold星账户
                    assets.nhProfit = response.getString("nhProfit"); // 牛havestar昨日收益
                    assets.wfProfit = response.getString("wfProfit"); // 我发收益
                    JSONArray profits = response.getJSONArray("profits");
                    // The trade history is replaced only when the new array is non-empty.
                    if (profits.length() > 0) {
                        assets.curretnTrade.clear();
                        for (int i = 0; i < profits.length(); i++) {
                            JSONObject obj = profits.getJSONObject(i);
                            ProfiTrade trade = new ProfiTrade();
                            trade.date = obj.getString("date");
                            trade.name = obj.getString("name");
                            trade.nhProfit = obj.getString("nhProfit");
                            trade.wfProfit = obj.getString("wfProfit");
                            assets.curretnTrade.add(trade);
                        }
                    }
                    assets.investAmount = response.getLong("investAmount"); // 累计出借
                    assets.userCount = response.getLong("userCount"); // 出借人数
                    assets.profitAmount = response.getLong("profitAmount"); // 为TA的家人赚到

                    // hold星账户属性
                    if (response.has("investAm")) {
                        assets.investAm = response.getLong("investAm");
                        assets.profitCur = response.getLong("profitCur");
                        assets.profitPre = response.getLong("profitPre");
                        assets.profitSum = response.getLong("profitSum");
                        assets.pPreProfit = response.getLong("pPreProfit");

                        assets.fAmt = response.getLong("fAmt");
                        assets.fCurProfit = response.getLong("fCurProfit");
                        assets.fPreProfit = response.getLong("fPreProfit");
                        assets.fSumProfit = response.getLong("fSumProfit");
                        try {
                            // Read as a string and parsed. Any failure leaves the previous
                            // pSumProfit and lets parsing continue.
                            assets.pSumProfit = Long.parseLong(response
                                    .getString("pSumProfit"));
                        } catch (Exception e) {

                        }

                        assets.eptProfit = response.getLong("eptProfit");

                        assets.npCurProfit = response.getLong("npCurProfit");
                        assets.npInvestAm = response.getLong("npInvestAm");

                        assets.pCurProfit = response.getLong("pCurProfit");
                        assets.pInvestAm = response.getLong("pInvestAm");
                        assets.pReProfit = response.getLong("pReProfit");

                        assets.amount = response.getLong("amount");
                        // Keeps user.amount in step with the numeric balance. For example, 2000
                        // becomes "2000".
                        user.amount = "" + assets.amount;
                    }

                    if (response.has("unfixed")) {
                        JSONArray array = response.getJSONArray("unfixed");
                        // Cleared only when "unfixed" is present, then rebuilt from every entry.
                        assets.currentAssets.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            AssetsItem item = new AssetsItem();
                            item.productID = obj.getInt("productID");
                            item.productName = obj.getString("productName");
                            item.investAm = obj.getLong("investAm");
                            item.curProfit = obj.getLong("curProfit");
                            item.cycle = obj.getInt("cycle");
                            assets.currentAssets.add(item);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onRecv(response);
                }
            }

            @Override
            public void onError(String msg) {
                if (listener != null) {
                    listener.onError(msg);
                } else {
                    TTTools.showToast(TTApplication.getAppContext(), msg);
                }
            }

            @Override
            public void onNetworkErr() {
                if (listener != null) {
                    listener.onNetworkErr();
                }
            }
        });
    }

    /**
     * Gathers login credentials and device details into a MyMap, so any null value is sent as "".
     */
    public static HashMap createLoginPackage(String phone, String vcode) {
        TelephonyManager tm = (TelephonyManager) TTApplication
                .getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifi = (WifiManager) TTApplication.getAppContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        ConnectivityManager manager = (ConnectivityManager) TTApplication
                .getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network, the mobile network's info is used so that nettype still has a
        // value. A device without a mobile radio has none, and nettype is sent empty.
        if (networkInfo == null)
            networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        DisplayMetrics dm = TTApplication.getAppContext().getResources()
                .getDisplayMetrics();

        String isroot;
        if (TTTools.isRoot()) {
            isroot = "1";
        } else {
            isroot = "0";
        }

        MyMap param = new MyMap();
        param.put("phone", phone);
        param.put("vcode", vcode);
        param.put("channel", TTApplication.getChannel());
        param.put("platform", "android");
        param.put("device", android.os.Build.DEVICE);
        // If getDeviceId throws (for example a SecurityException when the phone-state permission
        // is missing), Build.SERIAL is sent instead.
        try {
            param.put("deviceid", tm.getDeviceId());
        } catch (Exception e) {
            param.put("deviceid", android.os.Build.SERIAL);
        }
        param.put("mac", info.getMacAddress());
        param.put("version", getVersion());
        param.put("osversion", android.os.Build.VERSION.RELEASE);
        param.put("nettype", networkInfo == null ? "" : networkInfo.getTypeName());
        // Width times height in pixels, for example "1080*1920".
        param.put("pixel", dm.widthPixels + "*" + dm.heightPixels);
        param.put("cracktype", isroot);// 是否 ROOT
        param.put("devicename", android.os.Build.PRODUCT);
        // The push client id is sent as "token". It is null before the push service has
        // registered, and "" is sent in that case.
        String clientId = PushManager.getInstance().getClientid(
                TTApplication.getAppContext());
        if (clientId == null)
            clientId = "";
        param.put("token", clientId);

        return param;
    }

    /**
     * Both conditions are needed: clearing the stored gesture turns this off even while unlocked
     * is still false.
     */
    public static boolean needUnlock() {
        return !unlocked && TTDataModel.getValue("gesture").length() > 0;
    }

    /**
     * true -- need
     *
     * @return true
     */
    public static boolean needTutorial() {
        // On first run the saved value is "", which differs from any version name, so the tutorial
        // is shown. afterTutorial stores the current name so that it is not shown again until the
        // version changes.
        String savedVersion = getValue("version");
        String currentVersion = getVersion();
        if (savedVersion.compareTo(currentVersion) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static void afterTutorial() {
        // Stores the value that needTutorial compares against.
        saveValue("version", getVersion());
    }

    public static void setUnlock(boolean unlock) {
        unlocked = unlock;
    }

    /**
     * Returns the package's versionName. On failure it returns a fixed marker string, which
     * needTutorial then compares like any other name.
     */
    public static String getVersion() {
        String versionName;
        try {
            // ---get the package info---
            PackageManager manager = TTApplication.getAppContext()
                    .getPackageManager();
            PackageInfo info = manager.getPackageInfo(TTApplication
                    .getAppContext().getPackageName(), 0);
            versionName = info.versionName;

        } catch (Exception e) {
            e.printStackTrace();
            versionName = "can_not_find_version_name";
        }

        return versionName;
    }

    /**
     * Returns -1 when the package info cannot be read.
     */
    public static int getVersionCode() {
        int versionCode;
        try {
            // get the package info
            PackageManager manager = TTApplication.getAppContext()
                    .getPackageManager();
            PackageInfo info = manager.getPackageInfo(TTApplication
                    .getAppContext().getPackageName(), 0);
            versionCode = info.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
            versionCode = -1;
        }

        return versionCode;
    }

    /**
     * Returns the first card with a nonzero isLastUse. It returns null when the list is empty or
     * no card is marked.
     */
    public static BankCard getActiveCard() {
        BankCard card;
        for (int i = 0; i < user.bankCards.size(); i++) {
            card = user.bankCards.get(i);
            if (card.isLastUse != 0) {
                return card;
            }
        }

        return null;
    }

    /**
     * Marks with 1 every card whose cardId equals cardID and clears all other cards to 0. For
     * example, with cards A and B, setActiveCard("B") gives A=0 and B=1. An unknown id clears all
     * cards, so getActiveCard then returns null.
     */
    public static void setActiveCard(String cardID) {
        for (int i = 0; i < user.bankCards.size(); i++) {
            BankCard c = user.bankCards.get(i);
            if (c.cardId.compareTo(cardID) == 0) {
                c.isLastUse = 1;
            } else {
                c.isLastUse = 0;
            }
        }
    }

    /**
     * 保存配置信息
     */
    public static void saveValue(String key, String value) {
        // Uses the same private "config" file as getValue.
        SharedPreferences sharedPre = TTApplication.getAppContext()
                .getSharedPreferences("config", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPre.edit();

        editor.putString(key, value);
        // commit() writes synchronously, so the value is on disk before this returns.
        editor.commit();
    }

    public static String getValue(String key) {
        SharedPreferences sharedPre = TTApplication.getAppContext()
                .getSharedPreferences("config", Context.MODE_PRIVATE);

        // A missing key reads as "", so callers test length() > 0 rather than null.
        String s = sharedPre.getString(key, "");
        if (s == null)
            s = "";
        return s;
    }

    public static boolean logined() {
        // Both uid and token must be non-empty; login sets them and logout clears them.
        return TTRequest.uid.length() > 0 && TTRequest.token.length() > 0;
    }

    public static int userType() {
        // Parses the string stored from the login reply's userType. logout sets it to "0".
        return Integer.parseInt(TTRequest.usertype);
    }
}
