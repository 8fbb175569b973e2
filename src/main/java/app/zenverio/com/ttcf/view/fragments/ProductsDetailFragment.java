/*
 * Shows the detail page for one product passed in under the PRODUCT argument, then keeps it
 * current by requesting /products/pinfo on every resume and on either pull gesture. loadData
 * copies the response into the shared Product object and leftTime, and refreshView renders the
 * labels and picks the invest button's text and state from amt, total and type. The invest button
 * either sends a reservation through loadReserve, which reloads on success, or pushes an
 * InvestFragment, while row taps push WebViewFragments onto HomeActivity. For reserved products
 * with time left, a MyCount timer relabels the button each second until sale opens, and onDetach
 * cancels it.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.ProgressBarView;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.Product;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsDetailFragment extends TTFragment {
    /**
     * Argument key under which the caller passes a serializable Product; the same literal is used
     * when handing the product on to InvestFragment.
     */
    public final static String PRODUCT = "PRODUCT";
    private View rootView;
    private Button investButton;
    private TextView textViewSyl, textViewTotal, textViewRemain, textViewYeb, textViewYhhq;
    private TextView tipDays, tipMin, tipTn, detailCpxqTv,detailNewbandTxt,detailNewbandDesc;
    private ProgressBarView progressBar;
    private Product product;
    /**
     * Raw lefttime string from the last pinfo response; it stays empty until the first response,
     * so the first refreshView call from onCreateView sees no countdown.
     */
    private String leftTime = "";
    private ScrollSwipeRefreshLayout mRefreshLayout;
    private ScrollView mScrollView;
    private LinearLayout detailCpxqLl, detailBzfsLl, detailTzjlLl, detailProgrossLl,detailNewbandLl,detailNewbandClickLl;
    private TextView extraSyl;
    private PullToRefreshScrollView mPullRefreshScrollView;
    /**
     * Page name reported to MobclickAgent; it is built in onResume and reused in onPause so
     * onPageStart and onPageEnd receive the same string.
     */
    private String umString = "";

    public ProductsDetailFragment() {
        super();
        // Placeholder title until onCreateView replaces it with the product name.
        mTitle = "理财";
    }

    /**
     * Wires the swipe gesture to loadData; the pull-to-refresh scroll view set up in onCreateView
     * does the same, and loadData's callbacks stop both indicators.
     */
    private void initSwipRefresh() {
        mRefreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
        mScrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        mRefreshLayout.setViewGroup(mScrollView);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view and every listener set inside this block are kept across view
        // recreation, so finding views and reading arguments happen once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_detail, null);
            initSwipRefresh();
            extraSyl = (TextView) rootView.findViewById(R.id.extra_syl);
            detailNewbandDesc= (TextView) rootView.findViewById(R.id.detail_newband_desc);
            detailNewbandTxt= (TextView) rootView.findViewById(R.id.detail_newband_txt);
            detailProgrossLl= (LinearLayout) rootView.findViewById(R.id.detail_progross_ll);
            detailNewbandLl= (LinearLayout) rootView.findViewById(R.id.detail_newband_ll);
            detailNewbandClickLl= (LinearLayout) rootView.findViewById(R.id.detail_newband_click_ll);

            textViewSyl = (TextView) rootView.findViewById(R.id.syl);
            textViewTotal = (TextView) rootView.findViewById(R.id.total);
            textViewRemain = (TextView) rootView.findViewById(R.id.remain);
            textViewYeb = (TextView) rootView.findViewById(R.id.yeb);
            textViewYhhq = (TextView) rootView.findViewById(R.id.yhhq);

            tipDays = (TextView) rootView.findViewById(R.id.days);
            tipMin = (TextView) rootView.findViewById(R.id.min);
            tipTn = (TextView) rootView.findViewById(R.id.tn);
            progressBar = (ProgressBarView) rootView.findViewById(R.id.progressbar);
            investButton = (Button) rootView.findViewById(R.id.invest);
            // Stays disabled until refreshView decides the state from the product's type and
            // amounts.
            investButton.setEnabled(false);
            detailCpxqTv = (TextView) rootView.findViewById(R.id.detail_cpxq_tv);
            detailBzfsLl = (LinearLayout) rootView.findViewById(R.id.detail_bzfs_ll);
            detailTzjlLl = (LinearLayout) rootView.findViewById(R.id.detail_tzjl_ll);
            detailCpxqLl = (LinearLayout) rootView.findViewById(R.id.detail_cpxq_ll);

            mPullRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.pull_refresh_scrollview);
            mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    loadData();
                }
            });
            try {
                // Any failure reading the arguments, such as a missing bundle, falls through to an
                // empty Product below, so the rest of the method works with a non-null product.
                product = (Product) getArguments().getSerializable(PRODUCT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (product == null) {
                product = new Product();
            }
            mTitle = product.name;
            final HomeActivity h = (HomeActivity) getActivity();
            h.setTitleText(mTitle);
            // Renders the argument data at once; leftTime is still empty here, so no countdown can
            // start until loadData returns.
            refreshView();
            // Captured as a final local so the listener below builds its URL from the id as it was
            // at this point.
            final int productId = product.id;

            detailNewbandClickLl.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    WebViewFragment web = new WebViewFragment();
                    // The product id is appended as the id query value, e.g. id 42 ends the URL
                    // with tyj?id=42.
                    String  url=  "https://app.finance.example/category/cg/tyj?id="+productId;
                    web.setTitle("体验金说明");
                    final HomeActivity h = (HomeActivity) getActivity();
                    Bundle bundle = new Bundle();
                    bundle.putString("WEB_URL", url);
                    web.setArguments(bundle);
                    h.pushFragment(web);
                }
            });
            investButton.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    final HomeActivity h = (HomeActivity) getActivity();
                    // A userType of 0 sends the user to LoginActivity instead of investing.
                    if (TTDataModel.userType() == 0) {
                        TTTools.showToast(getActivity(), "请先登录");
                        Intent intent = new Intent(getActivity(),
                                LoginActivity.class);
                        startActivityForResult(intent, -1);
                    } else {
                        // For noreserve products the button is disabled before the reservation
                        // request; a successful reply reloads the product and refreshView sets the
                        // button again, while after an error or network failure it stays disabled
                        // until the next loadData.
                        if (product.type.compareTo("noreserve") == 0) {
                            investButton.setEnabled(false);
                            loadReserve();
                        } else {
                            InvestFragment invest = new InvestFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("PRODUCT", product);
                            invest.setArguments(bundle);
                            h.pushFragment(invest);
                        }

                    }
                }
            });

            detailBzfsLl.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    WebViewFragment web = new WebViewFragment();
                    String url = product.safe;
                    // TextUtils.isEmpty is true for both null and "", so a row with no URL does
                    // nothing on tap; the investment-record and detail rows below follow the same
                    // rule.
                    if (TextUtils.isEmpty(url))
                        return;

                    web.setTitle("保障方式");
                    final HomeActivity h = (HomeActivity) getActivity();
                    Bundle bundle = new Bundle();
                    bundle.putString("WEB_URL", url);
                    web.setArguments(bundle);
                    h.pushFragment(web);
                }
            });
            detailTzjlLl.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    WebViewFragment web = new WebViewFragment();
                    String url = product.purchase;
                    if (TextUtils.isEmpty(url))
                        return;
                    web.setTitle("投资记录");
                    Bundle bundle = new Bundle();
                    bundle.putString("WEB_URL", url);
                    web.setArguments(bundle);
                    final HomeActivity h = (HomeActivity) getActivity();
                    h.pushFragment(web);
                }
            });
            detailCpxqLl.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    WebViewFragment web = new WebViewFragment();
                    String url = product.dec;
                    if (TextUtils.isEmpty(url))
                        return;
                    Bundle bundle = new Bundle();
                    bundle.putString("WEB_URL", url);
                    web.setArguments(bundle);
                    // The title matches the row label set in refreshView: debtid 0 gives the
                    // agreement title, any other value the product-details title.
                    web.setTitle(product.debtid == 0 ? "用户协议" : "产品详情");
                    final HomeActivity h = (HomeActivity) getActivity();
                    h.pushFragment(web);
                }
            });
        }

        // These two listeners sit outside the cached block, so they are set again on the same
        // views on every onCreateView call.
        TextView tzxy = (TextView) rootView.findViewById(R.id.viewtzxy);
        tzxy.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                final HomeActivity h = (HomeActivity) getActivity();
                WebViewFragment web = new WebViewFragment();
                web.setTitle("用户协议");
                String url = "https://app.finance.example/category/cg/protocol";
                Bundle bundle = new Bundle();
                bundle.putString("WEB_URL", url);
                web.setArguments(bundle);
                h.pushFragment(web);
            }
        });
        TextView aqbz = (TextView) rootView.findViewById(R.id.viewaqbz);
        aqbz.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                final HomeActivity h = (HomeActivity) getActivity();
                WebViewFragment web = new WebViewFragment();
                web.setTitle("安全保障");
                String url = "https://app.finance.example/category/cg/securtity";
                Bundle bundle = new Bundle();
                bundle.putString("WEB_URL", url);
                web.setArguments(bundle);
                h.pushFragment(web);
            }
        });


        // Remove the rootView from its old parent:
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // Needed because rootView outlives each view creation: a view that still has a parent
        // cannot be added to the new container.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The countdown drives this page's button; it ends with the page.
        if (mc != null) {
            mc.cancel();
            mc = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the product, so returning from InvestFragment or a web page shows
        // current amounts.
        loadData();
        umString = "产品详情";
        if (product != null) {
            umString += product.name;
        }
        // Paired with onPageEnd in onPause under the same umString.
        MobclickAgent.onPageStart(umString);
    }

    /**
     * Turns the title bar's right text into a rate-coupon entry: logged-in users get a
     * VoucherFragment with type 1, others the login screen; onPause hides that text again.
     */
    private void initJiaXiQ() {
        final HomeActivity h = (HomeActivity) getActivity();
        h.getmTitleRightText().setText("加息券");
        h.getmTitleRightText().setVisibility(View.VISIBLE);
        h.getmTitleRightText().setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (TTDataModel.userType() == 0) {
                    TTTools.showToast(getActivity(), "请先登录");
                    Intent intent = new Intent(getActivity(),
                            LoginActivity.class);
                    startActivityForResult(intent, -1);
                } else {
                    VoucherFragment fragment = new VoucherFragment();
                    fragment.mTitle = "我的加息券";
                    fragment.type = 1;
                    h.pushFragment(fragment);

                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(umString);
        final HomeActivity h = (HomeActivity) getActivity();
        // Hides the right title text that initJiaXiQ makes visible.
        h.getmTitleRightText().setVisibility(View.GONE);
    }

    protected void refreshView() {
        // Rate as a percentage with one decimal, e.g. syl 0.085 gives "8.5%".
        String s = String.format("%.1f%%", product.syl * 100);

        if(product.plge> 0.0f){
            // The bonus rate is concatenated unformatted, e.g. plge 0.5 shows 额外追加50.0%.
            extraSyl.setText("额外追加"+(product.plge*100)+"%");
            extraSyl.setVisibility(View.VISIBLE);
        }else {
            extraSyl.setVisibility(View.GONE);
        }

        // index marks where the tail starts: one before a '+' if present, otherwise at the '%';
        // for "8.5%" there is no '+', index is 3 and the tail length passed is 4 - 3 = 1.
        int index = s.indexOf("+");
        if (index < 0) {
            index = s.indexOf("%");
        } else {
            index--;
        }
        textViewSyl.setText(TTStringTools.smallTailString(s, 70, 30, s.length() - index));
        textViewTotal.setText(TTStringTools.cent2Separa(product.total));
        // Remaining amount is total minus amt, e.g. 100000 and 25000 give 75000 before cent2Separa
        // formats it.
        textViewRemain.setText(TTStringTools.cent2Separa(product.total - product.amt));
        // yeb and yhhq are optional in the response; when null, the label keeps whatever text it
        // had.
        if (product.yeb != null) {
            textViewYeb.setText(TTStringTools.smallTailString(product.yeb + "倍", 40, 20));

        }
        if (product.yhhq != null) {
            textViewYhhq.setText(TTStringTools.smallTailString(product.yhhq + "倍", 40, 20));
        }
        detailCpxqTv.setText(product.debtid == 0 ? "用户协议" : "产品详情");
        tipDays.setText("期限" + product.days + "天");
        // A positive tradeamt selects the experience-fund case: the limit label shows factamt
        // instead of min, and the band below replaces the progress row.
        if(product.tradeamt>0){
            // Amounts are divided by 100 for display, e.g. factamt 100000 shows 限投1000元.
            tipMin.setText("限投"+(product.factamt)/100+"元");
        }else {
            tipMin.setText((product.min) / 100 + "元起投");
        }
        tipTn.setText("T+" + product.tpn + "计息");
        // Float division gives the sold fraction, e.g. amt 25000 of total 100000 is 0.25; a total
        // of 0 yields Infinity or NaN rather than throwing.
        progressBar.progress = 1f * product.amt / product.total;
        progressBar.invalidate();

        long mills = 0;
        // An empty leftTime skips parsing and leaves mills at 0; unparseable text also ends as 0.
        if (leftTime.length() > 0) {
            mills = getMillsFromString(leftTime);
        }

        if(product.tradeamt>0){
            detailProgrossLl.setVisibility(View.GONE);
            detailNewbandLl.setVisibility(View.VISIBLE);
            detailNewbandTxt.setText("投资"+(product.factamt)/100 +"元领取"+(product.tradeamt)/100 +"元体验金" );
            detailNewbandDesc.setText("您可获得"+(product.tradeamt)/100+"元的投资收益，体验金不可提现");
        }else {
            detailProgrossLl.setVisibility(View.VISIBLE);
            detailNewbandLl.setVisibility(View.GONE);
        }

        // Sold out is checked first: amt equal to total disables the button even for noreserve or
        // reserved products.
        if (product.amt == product.total || product.type.compareTo("saleout") == 0) {
            investButton.setText("已售罄");
            investButton.setEnabled(false);
        } else if (product.type.compareTo("noreserve") == 0) {
            investButton.setText("立即预约");
            investButton.setEnabled(true);
        } else if (product.type.compareTo("reserved") == 0) {
            investButton.setEnabled(false);
            if (mills > 0) {
                // leftTime is in seconds; count down until sale opens
                if (mc == null) {
                    // The null check keeps the refreshView run after each loadData from restarting
                    // a running timer; MyCount ticks every 1000 ms and mc is cleared in onFinish
                    // and onDetach.
                    mc = new MyCount(mills * 1000, 1000);
                    mc.start();
                }
            } else {
                // Reserved with no time left, e.g. lefttime "0", shows the reserved label and
                // leaves the button disabled.
                investButton.setText("已经预约");
            }
        } else {
            // Any other type, including values not listed here, enables investing.
            investButton.setText("立即投资");
            investButton.setEnabled(true);
        }
    }

    /**
     * Parses a decimal string and returns 0 for anything Long.parseLong rejects, e.g. "90" gives
     * 90 and "abc" gives 0; refreshView treats the result as seconds.
     */
    public static long getMillsFromString(String millsStr) {
        long mills = 0;
        try {
            mills = Long.parseLong(millsStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mills;
    }

    /**
     * Formats milliseconds as HH:MM:SS, e.g. 3725000 ms is 3725 s, giving h 1, m 2, s 5 and
     * "01:02:05"; hours are not wrapped, so 100 hours or more show three digits.
     */
    public static String getTimeStr(long mils) {
        StringBuffer sb = new StringBuffer();
        long ss = mils / 1000;
        int s = (int) ss % 60;
        int m = (int) (ss / 60) % 60;
        int h = (int) ss / 3600;
        sb.append(getFormatTime(h) + ":");
        sb.append(getFormatTime(m) + ":");
        sb.append(getFormatTime(s));
        return sb.toString();
    }

    private static String getFormatTime(int time) {
        // Pads values below 10 with one zero, e.g. 7 gives "07".
        return time < 10 ? "0" + time : "" + time;
    }

    /**
     * Registers a sale reminder for this product; success shows a toast and reloads so refreshView
     * picks up the new type.
     */
    protected void loadReserve() {
        String uri = "/products/salereminder";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("productid", "" + product.id);
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject j) {
                Toast.makeText(TTApplication.getAppContext(), "预约成功", Toast.LENGTH_SHORT).show();
                loadData();
            }

            // Network failures are ignored here, leaving the invest button as the click handler
            // set it.
            @Override
            public void onNetworkErr() {

            }

            @Override
            public void onError(String msg) {
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

        });
    }

    /**
     * Fetches the product by id and, on success, overwrites the shared Product fields and leftTime
     * before calling refreshView.
     */
    protected void loadData() {
        String uri = "/products/pinfo";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("productid", "" + product.id);
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject j) {
                // Both refresh indicators are stopped on each outcome, since either gesture may
                // have started the request.
                mPullRefreshScrollView.onRefreshComplete();

                mRefreshLayout.setRefreshing(false);
                try {
                    // getString, getDouble and getInt throw JSONException when a key is missing,
                    // so fields parsed before that key are already updated while refreshView is
                    // skipped; only yeb and yhhq are optional.
                    product.name = j.getString("name");
                    product.syl = (float) j.getDouble("nrate");
                    product.plge = (float) j.getDouble("plge");
                    product.days = j.getInt("days");
                    product.tpn = j.getInt("tpn");
                    product.min = j.getInt("min");
                    product.amt = j.getInt("amt");
                    product.total = j.getInt("total");
                    product.type = j.getString("type");
                    if (j.has("yeb"))
                        product.yeb = j.getString("yeb");
                    if (j.has("yhhq"))
                        product.yhhq = j.getString("yhhq");
                    leftTime = j.getString("lefttime");
                    product.safe = j.getString("safe");
                    product.purchase = j.getString("purchase");
                    product.dec = j.getString("dec");
                    product.debtid = j.getInt("debtid");
                    product.factamt=j.getInt("factamt");
                    product.tradeamt=j.getInt("tradeamt");
                    refreshView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A network error only stops the indicators and shows no message.
            @Override
            public void onNetworkErr() {
                mRefreshLayout.setRefreshing(false);
                mPullRefreshScrollView.onRefreshComplete();
            }

            @Override
            public void onError(String msg) {
                mRefreshLayout.setRefreshing(false);
                TTTools.showToast(TTApplication.getAppContext(), msg);
                mPullRefreshScrollView.onRefreshComplete();
            }

        });
    }


    /**
     * The running countdown, or null when none runs; shared by refreshView, onFinish and onDetach.
     */
    MyCount mc;

    /**
     * Inner class, so its callbacks can update investButton and clear mc on the fragment.
     */
    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends the button becomes the invest button, and mc is cleared so a
            // later reserved response with time left can start a new timer.
            investButton.setText("立即投资");
            investButton.setEnabled(true);
            if(mc!=null){
                mc.cancel();
                mc=null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick shows the time left, e.g. "00:05:00后开抢", and keeps the button disabled.
            investButton.setText(getTimeStr(millisUntilFinished) + "后开抢");
            investButton.setEnabled(false);
        }
    }

}
