/*
 * Shows the user's asset summary and a breakdown by product, using the shared TTDataModel.assets
 * object, where every amount is a whole number of cents printed as yuan with two decimals.
 * onCreateView builds the view once and shows the cached figures straight away. onResume and a
 * pull-to-refresh both call loadData, which fetches fresh assets and redraws. One click listener
 * sends taps on the product rows and the deposit and withdraw controls to
 * HomeActivity.pushFragment, or opens FundActivity for funds.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.FundActivity;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import org.json.JSONObject;

public class MyAssetFragment extends TTFragment {

    /**
     * Inflated and wired once, then reused by later onCreateView calls so listeners and view
     * lookups are not repeated.
     */
    private View mRootView;

    private TextView valueAllAsset;
    private TextView valueAllProfi;
    private TextView valueYestProfi;
    private TextView itemAllAsset;
    private TextView itemAllProfi;
    private TextView itemAllLingqian;
    private TextView itemAllProfiLingqian;
    private TextView itemAllJijin;
    private TextView itemAllProfiJijin;
    private ScrollSwipeRefreshLayout mRefreshLayout;

    private void initSwipRefresh(ViewGroup view) {
        mRefreshLayout = (ScrollSwipeRefreshLayout)mRootView.findViewById(R.id.SwipeRefresh);
        // Hands the scrollable content to the refresh layout, and a pull gesture runs loadData.
        mRefreshLayout.setViewGroup(view);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mTitle is a TTFragment field, set before any view is built.
        mTitle = "我的资产";
    }

    /**
     * Shared by the five clickable views, and it picks the action by view id. The cast needs the
     * fragment to be hosted by HomeActivity, or it throws ClassCastException.
     */
    private NoDoubleClickListener noDoubleClickListener =  new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            HomeActivity h = (HomeActivity)getActivity();
            switch (v.getId()) {
                case R.id.line_dingqi:
                {
                    AssetListFragment alf = new AssetListFragment();
                    alf.typeFromWhere = 1;
                    alf.setTitle("我的资产");
                    h.pushFragment(alf);
                }
                    break;
                case R.id.line_lingqian:
                    h.pushFragment(new WalletFragment());
                    break;
                case R.id.line_jijin:
                    Intent intent = new Intent(getActivity(), FundActivity.class);
                    startActivity(intent);
                    break;
                case R.id.myasset_invest:
                    h.pushFragment(new DepoistFragment());
                    break;
                case R.id.myasset_drag:
                    // Withdrawal opens only when the wallet amount in cents is above zero;
                    // otherwise a toast is shown and nothing is pushed.
                    if(TTDataModel.assets.amount > 0) {
                        WithdrawFragment withdraw = new WithdrawFragment();
                        h.pushFragment(withdraw);
                    }else {
                        Toast.makeText(getActivity(), "无可提现资产", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // View lookups and listener wiring happen only on first inflation, and later calls reuse
        // these fields.
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_myasset,null);
            valueAllAsset = (TextView) mRootView.findViewById(R.id.value_allasset);
            valueAllProfi = (TextView) mRootView.findViewById(R.id.all_profi);
            valueYestProfi = (TextView) mRootView.findViewById(R.id.yet_profi);
            itemAllAsset = (TextView) mRootView.findViewById(R.id.asset_item_allasset);
            itemAllProfi = (TextView) mRootView.findViewById(R.id.asset_item_allprofi);
            itemAllLingqian = (TextView) mRootView.findViewById(R.id.asset_item_allLingqian);
            itemAllProfiLingqian = (TextView) mRootView.findViewById(R.id.asset_item_allLingqianProfi);
            itemAllJijin = (TextView) mRootView.findViewById(R.id.asset_item_allJijin);
            itemAllProfiJijin = (TextView) mRootView.findViewById(R.id.asset_item_allJijinProfi);

            mRootView.findViewById(R.id.line_dingqi).setOnClickListener(noDoubleClickListener);
            mRootView.findViewById(R.id.line_lingqian).setOnClickListener(noDoubleClickListener);
            mRootView.findViewById(R.id.line_jijin).setOnClickListener(noDoubleClickListener);
            mRootView.findViewById(R.id.myasset_drag).setOnClickListener(noDoubleClickListener);
            mRootView.findViewById(R.id.myasset_invest).setOnClickListener(noDoubleClickListener);

            NestedScrollView scrollView = (NestedScrollView)mRootView.findViewById(R.id.fragment_myasset_scrollView);
            initSwipRefresh(scrollView);
        }
        // Runs on every view creation so the last cached figures show before loadData returns.
        setViewData();
        // A reused root must be detached from its previous parent before being returned, because a
        // View can have only one parent.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    private void setViewData() {
        TTDataModel.Assets assets = TTDataModel.assets;
        // Total assets are the sum of invested principal, wallet amount, current profit and fund
        // amount in cents. Example: a sum of 123456 gives 1234 and 56, shown "1234.56"; a sum of 5
        // shows "0.05".
        valueAllAsset.setText(String.format("%d.%02d", ((assets.pInvestAm + assets.amount + assets.pCurProfit + assets.fAmt)/100), ((assets.pInvestAm + assets.amount + assets.pCurProfit + assets.fAmt) % 100)));
        // Wallet profit fields are strings and are parsed with Long.parseLong, which throws
        // NumberFormatException on text that is not a whole number; the same holds for the
        // yesterday line below.
        valueAllProfi.setText("累计收益(元)" + "\n" + String.format("%d.%02d", ((assets.pSumProfit + Long.parseLong(assets.wSumProfit)) / 100), ((assets.pSumProfit + Long.parseLong(assets.wSumProfit)) % 100)));
        valueYestProfi.setText("昨日收益(元)" + "\n" + String.format("%d.%02d", ((assets.pPreProfit + Long.parseLong(assets.wPreProfit)) / 100), ((assets.pPreProfit + Long.parseLong(assets.wPreProfit)) % 100)));

        itemAllAsset.setText(String.format("%d.%02d", ((assets.pInvestAm + assets.pCurProfit) / 100), ((assets.pInvestAm + assets.pCurProfit) % 100)));
        itemAllProfi.setText(String.format("%d.%02d", (assets.pSumProfit / 100), (assets.pSumProfit % 100)));
        itemAllLingqian.setText(String.format("%d.%02d", (assets.amount / 100), (assets.amount % 100)));
        // The wallet cumulative profit string is parsed again here, for the wallet row alone.
        itemAllProfiLingqian.setText(String.format("%d.%02d", (Integer.parseInt(TTDataModel.assets.wSumProfit)/100), (Integer.parseInt(TTDataModel.assets.wSumProfit)%100)));
        itemAllJijin.setText(String.format("%d.%02d", (assets.fAmt / 100), (assets.fAmt % 100)));
        // Example: fSumProfit -1234 gives abs(-12)=12 and abs(-34)=34, so "12.34" is set first and
        // the block below turns it into "-12.34".
        itemAllProfiJijin.setText(String.format("%d.%02d", Math.abs(assets.fSumProfit/100), Math.abs(assets.fSumProfit%100)));
        // the shown value is the absolute fund total profit, so its sign decides the prefix
        if(assets.fSumProfit<0) {
            itemAllProfiJijin.setTextColor(Color.parseColor("#8DC94B"));
            itemAllProfiJijin.setText("-" + itemAllProfiJijin.getText());
        }
        else {
            // Zero or positive fund profit shows in this color without a prefix, and a loss shows
            // in the green set above.
            itemAllProfiJijin.setTextColor(Color.parseColor("#FF5A3C"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the spinner before the request, and each of loadData's three callbacks turns it
        // off.
        mRefreshLayout.setRefreshing(true);
        loadData();
    }

    private void loadData() {
        // On success it redraws from TTDataModel.assets, not from the response object, so new
        // figures appear only if that shared object has been updated.
        TTDataModel.getAsset(true, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                setViewData();
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String error) {
                // Uses the application context, so the toast does not depend on this fragment's
                // activity.
                TTTools.showToast(TTApplication.getAppContext(), error);
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onNetworkErr() {
                mRefreshLayout.setRefreshing(false);
            }
        });
    }
}
