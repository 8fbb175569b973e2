/*
 * Shows one asset's debt records as a list inside a swipe-to-refresh layout and opens a record's
 * page or its detail screen on tap. The `asset` field must be set by the host before `onResume`,
 * because `loadData` reads its product id and cycle, and `setEmptyView` reads its `reDays`.
 * `onResume` starts the first load when `records` is empty, and a swipe calls `loadData` again.
 * The network callback rebuilds `records` from the response's `rows` and notifies `ListAdapter`,
 * which reads the same list. `pindex` is kept across calls and picks the page to request.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.AssetsItem;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor sets the default title, which the host may overwrite with the product name.
 */
public class DebtFragment extends TTListFragment {
    public DebtFragment() {
        super();

        mTitle = "我的债权";
    }

    PullToRefreshListView listView;
    private ListAdapter adapter = null;
    private View rootView;
    /**
     * Page number sent as `pindex`. It starts at 1 and is raised only after a full page of 20
     * rows.
     */
    private int pindex = 1;
    /**
     * One row of the list, filled from the JSON keys read in `loadData`. `source` is what the row
     * shows as its name, and `url` decides which screen a tap opens.
     */
    public class DebtRecord {
        public String debtID;
        public String name;
        public long amount;
        public String time;
        public String url;
        public String source;
    }

    /**
     * Raw list holding only `DebtRecord` items. Both the adapter and the click handler cast its
     * elements back to that type.
     */
    private ArrayList records;
    public AssetsItem asset;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            loadData();
        }
    };
    private ScrollSwipeRefreshLayout refreshLayout;
    /**
     * Must run after `listView` is found, since the swipe layout is bound to it as its scrolling
     * child. The scroll listener lets the list's scroll position decide when a pull-down may start
     * a refresh.
     */
    private void initSwipRefresh(){
        refreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);

        // 设置下拉加载的view
        refreshLayout.setViewGroup(listView);
        refreshLayout.setOnRefreshListener(refreshListener);


        // 设置swiperefreshListView的滑动监听
        listView.setOnScrollListener(new ScrollSwipeRefreshLayout.SwpipeListViewOnScrollListener(refreshLayout));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter and `records` are created here, so they exist before any view asks the
        // adapter for its count.
        adapter = new ListAdapter(this.getActivity());
        setListAdapter(adapter);
        records = new ArrayList<DebtFragment.DebtRecord>(20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused when the fragment's view is created again. Only the
        // list and refresh bindings are looked up again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_nodivider, null);
        }
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        // The list's own pull-to-refresh is turned off, so refreshing comes only from the
        // surrounding swipe layout.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        initSwipRefresh();

        // A reused `rootView` may still sit in the container it was added to before. It is
        // detached here so it can be returned and attached again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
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
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Repeated taps in quick succession are ignored, so one screen is pushed per tap.
        if (TTTools.isFastDoubleClick()) {
            return;
        }
        HomeActivity h = (HomeActivity)getActivity();
        // position counts the list's header row
        DebtRecord r = (DebtRecord)records.get(position - 1);
        // A record with a non-empty `url` opens a web page at that path appended to the fixed
        // host. Any other record opens `DebtDetailFragment` with the record itself.
        if (r.url.length() > 0) {
            WebViewFragment w = new WebViewFragment();
            w.setTitle("我的债权");

            String url = "https://app.lender.example" + r.url;
            Bundle bundle = new Bundle();
            bundle.putString("WEB_URL", url);//想要传递的数据
            w.setArguments(bundle);

            if(!TextUtils.isEmpty(r.url)){
                h.pushFragment(w);
            }


        }else {
            DebtDetailFragment dd = new DebtDetailFragment();
            dd.debtRecord = r;

            h.pushFragment(dd);
        }
    }

    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return records.size();
        }

        /**
         * Always returns null. Taps read the record straight from `records` instead.
         */
        public Object getItem(int pos) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // Row views are recycled, so every field below is set again on each bind.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.list_item_debtrecord, null);
            } else {
                v = convertView;
            }

            DebtRecord r = (DebtRecord)records.get(position);
            if (r != null) {


                TextView t = (TextView)v.findViewById(R.id.type);
                // The tag's background must be a `GradientDrawable` for this cast. Its color is
                // set on every bind.
                GradientDrawable myGrad = (GradientDrawable)t.getBackground();
                 myGrad.setColor(getResources().getColor(R.color.ttorange));
                TextView v_name = (TextView) v.findViewById(R.id.text_name);
                v_name.setText(r.source);

                TextView v_amount = (TextView) v.findViewById(R.id.text_amount);
                // `amount` is an integer value, formatted for display by
                // `TTStringTools.cent2Yuan`.
                v_amount.setText(TTStringTools.cent2Yuan(r.amount));

                TextView v_time = (TextView) v.findViewById(R.id.text_time);
                v_time.setText(r.time);

                // The short divider is hidden only under the last row. For example, with 3
                // records, position 2 hides it and positions 0 and 1 show it.
                if (position == records.size() - 1) {
                    v.findViewById(R.id.short_divider).setVisibility(View.INVISIBLE);
                } else {
                    v.findViewById(R.id.short_divider).setVisibility(View.VISIBLE);
                }
            }

            return v;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is loaded only when nothing is loaded yet, so coming back to the fragment keeps the
        // rows already shown.
        if (records.size() <= 0) {
            loadData();
        }
    }

    protected void loadData() {

        String uri = "/debt/queryinvestlist";


        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pindex", "" + pindex);
        map.put("productid", "" + asset.productID);
        map.put("cycle", ""+asset.cycle);


        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                // The spinner is stopped in every callback, whether the request succeeded, got a
                // server error or failed on the network.
                refreshLayout.setRefreshing(false);
                try {
                    JSONArray arr = response.getJSONArray("rows");
                    // A non-empty response replaces the whole list, not appends to it. An empty
                    // response leaves the previous rows in place.
                    if (arr.length() > 0) {
                        records.clear();
                    }

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject j = arr.getJSONObject(i);

                        DebtRecord t = new DebtRecord();
                        t.debtID = j.getString("userDebtID");
                        t.name = j.getString("borrower");
                        t.amount = j.getLong("amount");
                        t.time = j.getString("investDate");
                        t.url = j.getString("url");
                        t.source = j.getString("source");

                        records.add(t);
                    }

                    // A full page of 20 moves `pindex` on, so the next refresh asks for the
                    // following page. For example, 20 rows on page 1 set `pindex` to 2. If page 2
                    // then returns 5 rows, those 5 replace the list, `pindex` stays 2 and the "no
                    // more records" toast is shown.
                    if (arr.length() >= 20) {
                        pindex ++;
                    } else {
                        if (pindex > 1) {
                            Toast.makeText(getActivity(), "没有更多记录了", Toast.LENGTH_SHORT).show();
                        }
                    }

                    adapter.notifyDataSetChanged();

                    // The empty view is set up only when the response had no rows.
                    if (arr.length() < 1) {
                        setEmptyView();
                    }
                } catch (JSONException e) {
                    // If a field is missing, parsing stops. Rows added up to that point stay in
                    // `records`, and the adapter is told of them.
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                refreshLayout.setRefreshing(false);
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Binds the list's empty view and sets its texts. By default it shows the redeeming message
     * and its follow-up line. When `asset.reDays` is positive, it shows the distribution message
     * instead and clears the second line. The button pushes `TradeRecordsFragment` and ignores
     * double taps.
     */
    private void setEmptyView(){
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        TextView t = (TextView)rootView.findViewById(R.id.title1);
        Button btn = (Button)rootView.findViewById(R.id.button);
        TextView t2 = (TextView)rootView.findViewById(R.id.title2);
        t2.setText("赎回进度可在赎回当日12点查看");
        t.setText("该债权正在赎回中");

        if(asset.reDays > 0){
            t.setText("相关债权正在分配中");
            t2.setText("");
        }

        btn.setText("查看交易记录");
        btn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                HomeActivity h = (HomeActivity)getActivity();

                h.pushFragment(new TradeRecordsFragment());

            }
        });
    }
}
