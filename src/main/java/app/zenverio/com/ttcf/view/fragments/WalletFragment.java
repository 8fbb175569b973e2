/*
 * Shows the wallet's balance, profit figures and a chart of up to seven recent entries, all read
 * from `TTDataModel.assets`. `onResume` first draws the cached assets through `setValue` and
 * starts `loadData`, whose reply draws them again; a swipe layout and a pull-to-refresh scroll
 * view both call the same `loadData`. The deposit, withdraw, promotion and profit areas share one
 * `NoDoubleClickListener`, which sends anonymous users to `LoginActivity` and otherwise pushes the
 * matching screen onto `HomeActivity`.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.AssetsItem;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;
import app.zenverio.com.ttcf.view.RatingGraph;
import app.zenverio.com.ttcf.view.TTApplication;

import com.Line;
import com.LinePoint;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.json.JSONObject;

/**
 * 零钱宝
 */
public class WalletFragment extends TTFragment {
    private View rootView;
    private ScrollSwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;
    private RatingGraph sevenIncomeLv;
    /**
     * Each text view shows one field of `TTDataModel.assets`; they are bound once when the cached
     * view is first inflated.
     */
    private TextView tvAmount, tvWfProfi, tvPreProfit, tvSumProfit, tvYue;
    private LinearLayout llTssy;
    private PullToRefreshScrollView pullToRefreshScrollView;

    public WalletFragment() {
        this.mTitle = "零钱宝";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views and listeners are looked up and wired only on the first inflation, so later calls
        // reuse the same instances.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_wallet,null);
            refreshLayout = (ScrollSwipeRefreshLayout) rootView
                    .findViewById(R.id.SwipeRefresh);
            scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
            refreshLayout.setViewGroup(scrollView);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
                @Override
                public void onRefresh() {
                    loadData();
                }
            });

            sevenIncomeLv = (RatingGraph) rootView.findViewById(R.id.wallet_chart);
            tvAmount = (TextView) rootView.findViewById(R.id.wallet_zje);
            tvWfProfi = (TextView) rootView.findViewById(R.id.wallet_wfsy);
            tvPreProfit =  (TextView) rootView.findViewById(R.id.wallet_pre);
            tvSumProfit =  (TextView) rootView.findViewById(R.id.wallet_allProfit);
            llTssy = (LinearLayout) rootView.findViewById(R.id.wallet_tssy);
            // All four tappable areas share one listener, which tells them apart by view id.
            llTssy.setOnClickListener(noDoubleClickListener);
            rootView.findViewById(R.id.wallet_cz).setOnClickListener(noDoubleClickListener);
            rootView.findViewById(R.id.wallet_tx).setOnClickListener(noDoubleClickListener);
            rootView.findViewById(R.id.wallet_profit_ll).setOnClickListener(noDoubleClickListener);
            // A second refresh control, which also calls `loadData`; each reply has to stop both
            // spinners.
            pullToRefreshScrollView = (PullToRefreshScrollView)rootView.findViewById(R.id.wallet_scroll);
            pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    loadData();
                }
            });
        }
        // The cached view may still be attached to its previous container; a view can have only
        // one parent, so it is detached before being returned.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // `setValue` runs right away with the cached assets, so the screen shows earlier values
        // before the network reply redraws it.
        loadData();
        setValue();
        this.setupRightButton();
        ((HomeActivity) this.getActivity())
                .setRightButton(this.getResources().getDrawable(
                        R.drawable.icon_help));
    }

    @Override
    protected void onRightButtonClicked() {
        super.onRightButtonClicked();
        // The help button opens a web page in a `WebViewFragment` pushed onto the activity's
        // stack.
        WebViewFragment frag = new WebViewFragment();
        String url = "https://app.mall.example/category/cg/more?k=cqg ";
        Bundle bundle = new Bundle();
        bundle.putString("WEB_URL", url);
        frag.setArguments(bundle);
        frag.setTitle("零钱宝说明");
        ((HomeActivity) this.getActivity()).pushFragment(frag);
    }

    private void setValue() {
        // Money fields are integer cents rendered as yuan with two decimals: 12345 becomes
        // "123.45", and 5 becomes "0.05" because of the `%02d` padding. The string fields go
        // through `Integer.parseInt`, which throws on non-numeric input.
        tvPreProfit.setText(String.format("%d.%02d", Integer.parseInt(TTDataModel.assets.wPreProfit)/100,Integer.parseInt(TTDataModel.assets.wPreProfit)%100));
        tvAmount.setText(String.format("%d.%02d", TTDataModel.assets.amount/100, TTDataModel.assets.amount%100));
        // This value is shown as received, without the cents conversion.
        tvWfProfi.setText(TTDataModel.assets.wfProfit);
        tvSumProfit.setText("累计收益"+String.format("%d.%02d", Integer.parseInt(TTDataModel.assets.wSumProfit)/100,Integer.parseInt(TTDataModel.assets.wSumProfit)%100)+"元");
        initViewGraph();
    }

    private void loadData() {
        // Every callback stops both refresh indicators, so neither spinner is left running
        // whatever the outcome.
        TTDataModel.getAsset(true, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject jsonObject) {
                refreshLayout.setRefreshing(false);
                pullToRefreshScrollView.onRefreshComplete();
                setValue();
            }

            @Override
            public void onNetworkErr() {
                refreshLayout.setRefreshing(false);
                pullToRefreshScrollView.onRefreshComplete();
            }

            @Override
            public void onError(String errorCode) {
                refreshLayout.setRefreshing(false);
                pullToRefreshScrollView.onRefreshComplete();
                TTTools.showToast(TTApplication.getAppContext(),
                        errorCode);
            }
        });
    }

    private void initViewGraph() {
        // With no entries the chart is neither redrawn nor made visible, so any earlier chart
        // stays as it was.
        if (TTDataModel.assets.curretnTrade.size() < 1)
            return;
        Line l = new Line();
        // plot at most the seven most recent entries (indices 6..0)
        for (int i = Math.min(6, TTDataModel.assets.curretnTrade.size() - 1); i < TTDataModel.assets.curretnTrade.size() && i > -1; i--) {
            LinePoint p = new LinePoint();
            // X runs opposite to the index, so entry 0 is always the rightmost point at x = 7.
            // With three entries, indices 2, 1 and 0 land at x = 5, 6 and 7.
            p.setX(7 - i);
            p.setY(Float.parseFloat(TTDataModel.assets.curretnTrade.get(i).nhProfit));
            // The label drops the first five characters of the entry's date string.
            p.setDateString(TTDataModel.assets.curretnTrade.get(i).date.substring(5));
            l.addPoint(p);
        }
        l.setColor(Color.parseColor("#FDA011"));
        // Old lines are cleared first, so repeated loads do not stack lines on the chart.
        sevenIncomeLv.removeAllLines();
        sevenIncomeLv.addLine(l);
        sevenIncomeLv.setBackgroundColor(Color.WHITE);
        sevenIncomeLv.setLineToFill(0);
        sevenIncomeLv.setVisibility(View.VISIBLE);
    }

    /**
     * Field initializer shared by every clickable area; the per-area action is chosen by view id.
     */
    private NoDoubleClickListener noDoubleClickListener = new NoDoubleClickListener() {

        @Override
        public void onNoDoubleClick(View view) {
            HomeActivity homeActivity = (HomeActivity) getActivity();
            // A user type of 0 is sent to the login screen before any other action is taken.
            if (TTDataModel.userType() == 0) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(intent, -1);
            } else {
                switch (view.getId()) {
                    case R.id.wallet_cz: {
                        DepoistFragment frag = new DepoistFragment();
                        frag.setTitle("零钱宝充值");
                        homeActivity.pushFragment(frag);
                        break;
                    }
                    case R.id.wallet_tx:
                        // Withdrawal opens only while the balance in cents is positive; otherwise
                        // a short toast is shown.
                        if (TTDataModel.assets.amount > 0) {
                            WithdrawFragment frag = new WithdrawFragment();
                            frag.setTitle("零钱宝提现");
                            homeActivity.pushFragment(frag);
                        } else {
                            Toast.makeText(getActivity(), "无可提现资产",
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.wallet_tssy:
                        // Clears the fragment stack, then switches to tab index 1.
                        homeActivity.popToRootFragment();
                        homeActivity.setSelectedTabIndex(1);
                        break;
                    case R.id.wallet_profit_ll: {
                        // Without a product id the profit screen is not opened.
                        if (TextUtils.isEmpty(TTDataModel.assets.productID))
                            return;
                        ProfitFragment profitFragment = new ProfitFragment();

                        AssetsItem assetsItem = new AssetsItem();
                        // The asset id comes from the string `productID`, and cycle 0 is passed
                        // along with it.
                        assetsItem.productID = Integer
                                .parseInt(TTDataModel.assets.productID);
                        assetsItem.cycle = 0;
                        profitFragment.asset = assetsItem;
                        profitFragment.setTitle("零钱宝收益");
                        ((HomeActivity) getActivity())
                                .pushFragment(profitFragment);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };
}
