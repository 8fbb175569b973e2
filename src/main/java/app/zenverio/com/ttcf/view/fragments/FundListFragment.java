/*
 * Shows a paged list of funds fetched from the server and opens a tapped fund, or the login screen
 * for a user of type 0. loadData requests page 1 on resume, on a swipe-down and on the right
 * action-bar button, and requests the next page on a pull-up at the list end. Its listener
 * rebuilds or extends the shared records list and tells the adapter to redraw. The inner adapter
 * reads that same records list to build each row through a cached view holder. Refresh state is
 * split between the swipe layout at the top and the pull-to-refresh list at the bottom, and every
 * request outcome stops both indicators.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.DonutProgressView;
import app.zenverio.com.ttcf.controls.ThreeCornorView;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.FundActivity;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FundListFragment extends TTListFragment {
    private View rootView;
    /**
     * Raw list of TTDataModel.Fund objects shared by the fragment and its adapter; a first-page
     * load clears it and a load-more appends to it, so its size also drives the next page number.
     */
    private ArrayList records;
    private ListAdapter adapter = null;
    private PullToRefreshListView listView;
    private ScrollSwipeRefreshLayout refreshLayout;
    private static final int PAGE_SIZE_PRODUCTS = 20;
    /**
     * Set only by the one-argument constructor, and 1 otherwise.
     */
    private int cycle = 1;
    private String nhProfitStr = "0.000";
    private String lqbDes = "财富增值 活期就选零钱宝";

    public FundListFragment() {
        super();
        mTitle = "基金理财";
    }

    /**
     * Keeps cycle in a field rather than the arguments bundle, so a fragment recreated by the
     * system through the no-argument constructor gets cycle 1 again.
     */
    @SuppressLint("ValidFragment")
    public FundListFragment(int cycle) {
        super();
        this.cycle = cycle;
        mTitle = "基金理财";
    }

    /**
     * Must run after listView has been found, since the swipe layout is handed listView and the
     * scroll listener forwards list scrolls to that layout.
     */
    private void initSwipRefresh() {
        refreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
        refreshLayout.setViewGroup(listView);
        refreshLayout.setOnRefreshListener(refreshListener);
        listView.setOnScrollListener(new ScrollSwipeRefreshLayout.SwpipeListViewOnScrollListener(refreshLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Capacity of one page; the list grows past it as further pages are appended.
        records = new ArrayList(PAGE_SIZE_PRODUCTS);
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        // The inflated view is kept across calls to onCreateView; it is detached from any earlier
        // parent first, since Android refuses to add a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_divider, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Looked up on every call, and before initSwipRefresh and setRefreshList, which both use
        // it.
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);

        initSwipRefresh();
        setRefreshList();
        initActionBarBtn();

        return rootView;
    }

    /**
     * Hides the back arrow and shows mTitle; the right button goes through NoDoubleClickListener
     * before reaching onRightButtonClicked.
     */
    protected void initActionBarBtn() {
        ImageView mBackBtn = (ImageView) rootView.findViewById(R.id.action_bar_custom_backward_btn);
        ImageView mRightBtn = (ImageView) rootView.findViewById(R.id.action_bar_custom_right_btn);
        TextView mTitleText = (TextView) rootView.findViewById(R.id.action_bar_custom_title);

        mBackBtn.setVisibility(View.GONE);
        mTitleText.setText(mTitle);
        mRightBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onRightButtonClicked();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rapid repeated taps are ignored.
        if (!TTTools.isFastDoubleClick()) {
            // The record index is one less than the list position, so position 1 opens the fund at
            // index 0.
            TTDataModel.Fund fund = ((TTDataModel.Fund) records.get(position - 1));
            loadFund(fund.code);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume hides the title bar and installs the refresh icon on the host, which must be
        // a HomeActivity for the cast. It then reloads page 1, replacing whatever was listed.
        rootView.findViewById(R.id.activity_titleBar).setVisibility(View.GONE);
        setupRightButton();
        ((HomeActivity) getActivity()).setRightButton((getResources().getDrawable(R.drawable.ic_refresh)));

        loadData(false);
    }

    private void setRefreshList() {
        // Only the list end is pullable here; pulling down from the top is left to the swipe
        // layout.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }
        });
    }

    /**
     * Turns off pulling entirely once the last page has arrived; a page-1 reload sets
     * PULL_FROM_END again.
     */
    private void removeLoadMore() {
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    protected void loadData(final boolean loadMore) {
        String uri = "/products/fundlist";
        final HashMap<String, String> map = new HashMap<>();

        if (loadMore) {
            // The next page number is the count of whole pages held plus one: with 40 records the
            // request asks for page 3.
            map.put("page", (records.size() / PAGE_SIZE_PRODUCTS + 1) + "");
        } else {
            map.put("page", "1");
        }
        map.put("size", PAGE_SIZE_PRODUCTS + "");
        // Each of the three callbacks first ends both refresh indicators and the right-button
        // state, so no spinner is left running whatever the outcome.
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                listView.onRefreshComplete();
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
                try {
                    // A page-1 load replaces the list; a load-more keeps it and appends.
                    if (!loadMore) {
                        records.clear();
                    }
                    // Each fund needs all six string keys; getString throws on a missing one,
                    // which jumps to the catch with the earlier funds already added.
                    JSONArray funds = response.getJSONArray("hotfunds");
                    for (int i = 0; i < funds.length(); i++) {
                        JSONObject jsonFund = funds.getJSONObject(i);
                        TTDataModel.Fund fund = new TTDataModel.Fund();
                        fund.code = jsonFund.getString("code");
                        fund.name = jsonFund.getString("name");
                        fund.syl = jsonFund.getString("syl");
                        fund.syldes = jsonFund.getString("syldes");
                        fund.funddes = jsonFund.getString("funddes");
                        fund.type = jsonFund.getString("type");
                        records.add(fund);
                    }
                    // A short page, such as 12 funds against a page size of 20, marks the end of
                    // the data and turns off load-more.
                    if (funds.length() < PAGE_SIZE_PRODUCTS) {
                        removeLoadMore();
                    }
                    // A result with no fund leaves the list empty.
                    if (records.size() < 1) {
                        records.clear();
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // A missing key ends parsing; the funds kept so far must still reach the list.
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                listView.onRefreshComplete();
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
                // Server errors show their message as a toast; network failures below stop without
                // a message.
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {
                listView.onRefreshComplete();
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
            }
        });
    }

    /**
     * Used by swipe-down and, after a delay, by the right button; it restores PULL_FROM_END
     * because removeLoadMore may have disabled pulling.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            loadData(false);
        }
    };

    @Override
    protected void onRightButtonClicked() {
        super.onRightButtonClicked();

        // Shows the spinner and scrolls to the top first; the 500 ms delay gives the scroll time
        // before page 1 is requested.
        refreshLayout.setRefreshing(true);
        listView.getRefreshableView().smoothScrollToPosition(0);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshListener.onRefresh();
            }
        }, 500);
    }

    private void loadFund(String code) {
        // A user type of 0 goes to the login screen, and the negative request code means no result
        // is delivered back to this fragment. Any other type opens FundActivity with a purchase
        // URL carrying the fund code.
        if (TTDataModel.userType() == 0) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, -1);
        } else {
            Intent intent = new Intent(getActivity(), FundActivity.class);
            intent.putExtra("FUND_URL", "https://app.example/hmjj/gobuy?code=" + code);
            startActivity(intent);
        }
    }

    /**
     * Rows come straight from the outer records list, so getCount and getItem follow its current
     * size. The list must be redrawn with notifyDataSetChanged after each change.
     */
    class ListAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_0 = 0;
        private static final int VIEW_TYPE_1 = 1;
        private LayoutInflater mInflater;
        private int[] viewType;

        public ListAdapter(Context context) {
            super();
            viewType = new int[]{VIEW_TYPE_0, VIEW_TYPE_1};
            mInflater = null;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Indexed from 0 here, without the one-row offset applied in onListItemClick.
            TTDataModel.Fund fund = (TTDataModel.Fund) records.get(position);
            ViewHolderFund holderFund;
            // A new row inflates the layout once and caches its child views in a holder set as the
            // tag; a recycled row reuses that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_product, null);
                holderFund = new ViewHolderFund();
                holderFund.stateRl = (RelativeLayout) convertView.findViewById(R.id.statu_rl);
                holderFund.statusImg = (ImageView) convertView.findViewById(R.id.status_img);
                holderFund.productName = (TextView) convertView.findViewById(R.id.product_name);
                holderFund.statusText = (TextView) convertView.findViewById(R.id.status);
                holderFund.productSyl = (TextView) convertView.findViewById(R.id.product_syl);
                holderFund.productDays = (TextView) convertView.findViewById(R.id.product_days);
                holderFund.donutProgress = (DonutProgressView) convertView.findViewById(R.id.donut_progress);
                holderFund.daysTitle = (TextView) convertView.findViewById(R.id.days_title);
                holderFund.nhTitle = (TextView) convertView.findViewById(R.id.product_nhnh);
                holderFund.cornorView = (ThreeCornorView) convertView.findViewById(R.id.item_product_cornorView);
                holderFund.guideImg = (ImageView) convertView.findViewById(R.id.item_product_guideImg);
                holderFund.guideLl = (LinearLayout) convertView.findViewById(R.id.item_product_guideLl);
                holderFund.guideText = (TextView) convertView.findViewById(R.id.item_product_guideText);
                holderFund.bottom = convertView.findViewById(R.id.item_product_bottom);
                holderFund.fundCode = (TextView) convertView.findViewById(R.id.fund_code);
                convertView.setTag(holderFund);
            } else {
                holderFund = (ViewHolderFund) convertView.getTag();
            }

            // Every field is set on each bind because a recycled row still shows the previous
            // fund's text, colours and visibility.
            holderFund.daysTitle.setText("基金类别");
            holderFund.nhTitle.setText(fund.syldes);
            holderFund.productName.setText(fund.name);
            holderFund.statusText.setVisibility(View.VISIBLE);
            holderFund.statusImg.setVisibility(View.GONE);
            holderFund.stateRl.setVisibility(View.GONE);
            holderFund.productDays.setText(fund.type);
            holderFund.fundCode.setVisibility(View.VISIBLE);
            holderFund.fundCode.setText("代码:" + fund.code);
            holderFund.guideImg.setImageResource(R.drawable.list_desc_jj);
            holderFund.cornorView.setColor(Color.parseColor("#fdece4"));
            holderFund.guideLl.setBackgroundColor(Color.parseColor("#fdece4"));
            // The rate text is formatted through TTStringTools.smallTailString for display, while
            // the sign test below reads the raw fund.syl.
            holderFund.productSyl.setText(TTStringTools.smallTailString(fund.syl, 26, 15, 1));
            // Any minus sign in the rate text, as in "-1.2%", selects the first colour; every
            // other value gets the second.
            if (fund.syl.contains("-")) {
                holderFund.productSyl.setTextColor(Color.parseColor("#8DC94B"));
            } else {
                holderFund.productSyl.setTextColor(Color.parseColor("#FF5A3C"));
            }
            holderFund.guideText.setText(fund.funddes);
            holderFund.bottom.setVisibility(View.GONE);
            holderFund.donutProgress.textType = 1;

            // A fresh listener on each bind captures this row's fund, so a recycled row never
            // opens the fund it showed before.
            holderFund.donutProgress.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    loadFund(fund.code);
                }
            });
            return convertView;
        }

        /**
         * Holds the child views of one row so getView does not search for them again on reuse.
         */
        class ViewHolderFund {
            TextView productName;
            TextView statusText;
            RelativeLayout stateRl;
            ImageView statusImg;
            TextView productSyl;
            TextView productDays;
            DonutProgressView donutProgress;
            TextView daysTitle;
            TextView nhTitle;
            ThreeCornorView cornorView;
            ImageView guideImg;
            LinearLayout guideLl;
            TextView guideText;
            View bottom;
            TextView fundCode;
        }
    }
}
