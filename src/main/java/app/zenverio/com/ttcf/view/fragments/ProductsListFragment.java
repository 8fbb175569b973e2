/*
 * Shows a paged list of products for one cycle value and opens the detail, invest or login screens
 * from its rows. loadData posts a page number and the cycle to /products/plist, parses the reply
 * rows into Product objects in records, and tells ListAdapter to redraw; the adapter and the click
 * handler read records directly. A swipe from the top, the refresh button and each onResume reload
 * page 1 and replace records. Pulling up past the last row appends the next page until a short
 * page turns pulling off. loadReserve asks the server for a sale reminder and, on success, flips
 * the matching record to the reserved state.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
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
import app.zenverio.com.ttcf.model.Product;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTDataModel.TTRequestListener;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * records is the one list that the network callbacks fill and that the adapter and onListItemClick
 * read, so every change to it is followed by adapter.notifyDataSetChanged().
 */
public class ProductsListFragment extends TTListFragment {

    /**
     * Rows per server page: it sizes the initial records capacity, gives the page number to
     * request, and a reply with fewer rows marks the last page.
     */
    private static final int PAGE_SIZE_PRODUCTS = 20;
    private View rootView;
    private PullToRefreshListView listView;
    /**
     * Products in server order; cleared by a page-1 reply and appended to by later pages, so its
     * size is the count of rows loaded so far.
     */
    private ArrayList records;
    private ListAdapter adapter = null;
    /**
     * Sent as the cycle parameter of every list request; stays 1 unless the second constructor
     * sets it.
     */
    private int cycle = 1;
    /**
     * Overwritten from nhProfit and lqbDes in each parsed list reply; these initial strings hold
     * until then.
     */
    private String nhProfitStr = "0.000";
    private String lqbDes = "财富增值 活期就选零钱宝";
    private ScrollSwipeRefreshLayout refreshLayout;

    public ProductsListFragment() {
        mTitle = "稳健理财";
    }

    /**
     * Lets a caller choose the cycle sent with each request; the annotation silences lint's check
     * on fragments with a non-default constructor.
     */
    @SuppressLint("ValidFragment")
    public ProductsListFragment(int cycle) {
        this.cycle = cycle;
        mTitle = "稳健理财";
    }

    /**
     * Needs listView already looked up, so onCreateView calls it after findViewById; a swipe on
     * the layout then runs refreshListener, which reloads page 1.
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
        // The number is only the starting capacity; the list begins empty.
        this.records = new ArrayList(PAGE_SIZE_PRODUCTS);

        // Built once per fragment instance; it reads records on each draw, so later loads only
        // need a notify, not a new adapter.
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The inflated view is kept across onCreateView calls, so the list, its mode and its rows
        // survive when the fragment's view is rebuilt.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_divider, container, false);
        }

        // A view can have only one parent; the kept view may still sit in the old container, and
        // returning it without removing it first would make the framework reject it when it is
        // added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        listView = (PullToRefreshListView)rootView.findViewById(
            R.id.pull_refresh_list);
        initSwipRefresh();
        setRefreshList();

        initActionBarBtn();

        return rootView;
    }

    /**
     * Sets up the custom bar inside rootView: no back button, the fragment title, and a right
     * button whose taps pass through NoDoubleClickListener to onRightButtonClicked.
     */
    protected void initActionBarBtn(){
        ImageView mBackBtn = (ImageView) rootView.findViewById(R.id.action_bar_custom_backward_btn);
        ImageView mRightBtn = (ImageView) rootView.findViewById(R.id.action_bar_custom_right_btn);
        TextView mTitleText =  (TextView) rootView.findViewById(R.id.action_bar_custom_title);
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
    public void onListItemClick(ListView l, View v, int position, long id){
        // Drops a second tap that comes too soon, so one tap pushes one detail page.
        if (TTTools.isFastDoubleClick()) return;
        HomeActivity h = (HomeActivity)getActivity();
        try {
            ProductsDetailFragment detail = new ProductsDetailFragment();
            // Click positions run one ahead of records indexes, hence position - 1; a tap at
            // position 0 makes get throw, and the catch below drops it like any other failure in
            // this block.
            Product pdt = (Product)records.get(position -1);
            detail.setTitle(pdt.name);
            Bundle bundle = new Bundle();
            // The chosen Product goes into the arguments under the key PRODUCT; the invest page
            // below receives its product under the same key.
            bundle.putSerializable(
            		"PRODUCT",
                pdt);
            detail.setArguments(bundle);
            h.pushFragment(detail);
        } catch (Exception e){
            return;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Hides the title bar that the shared layout contains; this fragment uses the activity's
        // right button instead.
        rootView.findViewById(R.id.activity_titleBar).setVisibility(View.GONE);
        this.setupRightButton();
        ((HomeActivity) this.getActivity()).setRightButton(
            this.getResources().getDrawable(R.drawable.ic_refresh));
        // Runs on every resume, so coming back from the detail, invest or login screens reloads
        // page 1 and replaces records.
        loadData(false);
    }

    @Override
    protected void onRightButtonClicked() {
        super.onRightButtonClicked();
        refreshLayout.setRefreshing(true);
        listView.getRefreshableView().smoothScrollToPosition(0);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshListener.onRefresh();
            }
        }, 500);
    }

    /**
     * Shared by the swipe gesture and the delayed refresh-button run. It turns pulling from the
     * end back on first, because a previous short page may have set the mode to DISABLED, then
     * reloads page 1.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            listView.setMode(Mode.PULL_FROM_END);
            loadData(false);
        }
    };
    /**
     * Only the end of the list is pullable: pulling up past the last row asks for the next page.
     * onPullDownToRefresh reloads page 1 and sets the end mode again if the mode ever allows
     * pulling from the start.
     */
    private void setRefreshList(){
        listView.setMode(Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
                listView.setMode(Mode.PULL_FROM_END);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }
        });
    }

    /**
     * Turns off both pull directions once the server has no more rows; refreshListener turns
     * pulling from the end back on.
     */
    private void removeLoadMore() {
        listView.setMode(Mode.DISABLED);
    }

    /**
     * For loadMore the page is records.size() / PAGE_SIZE_PRODUCTS + 1: with 40 rows loaded it
     * asks for page 3, and with 45 rows also page 3, since integer division drops the remainder.
     * Without loadMore it asks for page 1, and the reply replaces records instead of adding to
     * them.
     */
    protected void loadData(final boolean loadMore){
        final String uri = "/products/plist";
        HashMap<String, String> map = new HashMap<String, String>();
        if (loadMore) {
            map.put("page", "" + (records.size() / PAGE_SIZE_PRODUCTS + 1));
        } else {
            map.put("page", "1");
        }
        // Every request carries the cycle, so the server filters both first and later pages by it.
        map.put("cycle", cycle + "");

        TTDataModel.request(uri, map, new TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                // All three outcomes stop both the pull spinner and the swipe spinner and reset
                // the right button, so neither gesture stays stuck after a reply, an error or a
                // network failure.
                listView.onRefreshComplete();
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
                try {
                    // Clearing happens before any parsing, so a page-1 reply that fails partway
                    // leaves only the rows read before the failure.
                    if (!loadMore) records.clear();

                    // getString and the other getters throw on a missing key, which skips every
                    // later step here; the catch still notifies the adapter.
                    nhProfitStr = response.getString("nhProfit");
                    lqbDes = response.getString("lqbDes");
                    JSONArray arr = response.getJSONArray("rows");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject j = arr.getJSONObject(i);
                        Product t = new Product();
                        t.id = j.getInt("id");
                        t.name = j.getString("name");
                        t.syl = (float)j.getDouble("nrate");
                        t.plge   = (float)j.getDouble("plge");
                        t.days   = j.getInt("days");
                        t.tpn    = j.getInt("tpn");
                        t.min    = j.getInt("min");
                        t.amt    = j.getLong("amt");
                        t.total  = j.getLong("total");
                        t.hot    = j.getString("hot");
                        t.saletime = j.getString("saletime");
                        t.type = j.getString("type");
                        t.factamt = j.getInt("factamt");
                        t.tradeamt = j.getInt("tradeamt");
                        t.ptype = j.getString("ptype");
                        t.des = j.getString("des");
                        records.add(t);
                    }

                    // A short page means the end of the data: 12 rows turn pulling up off, while
                    // exactly 20 leave it on, and the next pull may then return no rows and turn
                    // it off.
                    if (arr.length() < PAGE_SIZE_PRODUCTS) {
                        removeLoadMore();
                    }

                    // No records end as an empty list.
                    if (records.size() < 1) {
                        records.clear();
                    }
                    // Also covers an empty first page: records stays empty and the list redraws
                    // with no rows.
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    // The rows kept so far must reach the list, or it no longer matches records.
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                listView.onRefreshComplete();
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
                TTTools.showToast(
                    TTApplication.getAppContext() , msg);
            }

            @Override
            public void onNetworkErr(){
                listView.onRefreshComplete();
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
            }
        });
    }

    /**
     * Sends productid to /products/salereminder. On success it shows a confirmation toast and sets
     * type to reserved on each record with that id, then redraws, so the row changes from the
     * tap-to-reserve state to the reserved state without reloading the list. A server error shows
     * its text; a network failure does nothing.
     */
    protected void loadReserve(final int productId) {
        final String uri = "/products/salereminder";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("productid", "" + productId);

        TTDataModel.request(uri, map, new TTRequestListener() {
            @Override
            public void onRecv(JSONObject json) {

                TTTools.showToast(TTApplication.getAppContext(), "预约成功");

                for (Object record : records) {
                    // A record that is not a Product throws on the cast, and the empty catch skips
                    // it so the loop continues.
                    try {
                        if (productId == ((Product)record).id) {
                            ((Product)record).type = "reserved";
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                    }
                }

            }

            @Override
            public void onError(String error) {
                TTTools.showToast(
                        TTApplication.getAppContext(), error);
            }

			@Override
			public void onNetworkErr() {
			}
            
        });

    }

    /**
     * Draws records as rows. getItem returns null and getItemId returns the position, so callers
     * read a row's data from records themselves, as onListItemClick does.
     */
    class ListAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_0 = 0;    //Separator
        private static final int VIEW_TYPE_1 = 1;    //Product

        private LayoutInflater mInflater = null;
        /**
         * Its length is the view type count reported to the list, and every value getItemViewType
         * returns must be below that count.
         */
        private int[] viewType = {VIEW_TYPE_0, VIEW_TYPE_1};

        public ListAdapter(Context context){
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount(){
            //至少得2个
            return viewType.length;
        }

        @Override
        public int getItemViewType(int position) {
            return position == -1 ? VIEW_TYPE_0 : VIEW_TYPE_1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            SeparatorHolder separatorHolder = null;
            ProductHolder productHolder = null;
            int type = this.getItemViewType(position);

            if (v == null) {
                switch (type) {
                    case VIEW_TYPE_0:
                        // Inflated with no parent, so the row is built without layout params from
                        // the list; the list supplies them when it adds the row.
                        v = mInflater.inflate(R.layout.list_item_separator, null);
                        separatorHolder = new SeparatorHolder();
                        separatorHolder.txt = (TextView) v.findViewById(R.id.textSeparator);
                        v.setTag(separatorHolder);
                        break;
                    case VIEW_TYPE_1:
                        v = mInflater.inflate(R.layout.list_item_product, null);
                        productHolder = new ProductHolder();
                        productHolder.stateRl = (RelativeLayout) v.findViewById(R.id.statu_rl);
                        productHolder.tiImg = (ImageView) v.findViewById(R.id.status_img);
                        productHolder.tn = (TextView) v.findViewById(R.id.product_name);
                        productHolder.ti = (TextView) v.findViewById(R.id.status);
                        productHolder.ts = (TextView) v.findViewById(R.id.product_syl);
                        productHolder.td = (TextView) v.findViewById(R.id.product_days);
                        productHolder.dount = (DonutProgressView) v.findViewById(R.id.donut_progress);
                        productHolder.daysTitle = (TextView) v.findViewById(R.id.days_title);
                        productHolder.nhTitle = (TextView)v.findViewById(R.id.product_nhnh);
                        productHolder.cornorView = (ThreeCornorView)v.findViewById(R.id.item_product_cornorView);
                        productHolder.guideImg = (ImageView)v.findViewById(R.id.item_product_guideImg);
                        productHolder.guideLl = (LinearLayout)v.findViewById(R.id.item_product_guideLl);
                        productHolder.guideText = (TextView)v.findViewById(R.id.item_product_guideText);
                        productHolder.bottom = v.findViewById(R.id.item_product_bottom);
                        v.setTag(productHolder);
                        break;
                }
            } else {
                switch (type) {      //重用已有的View  避免重复ID取值
                    case VIEW_TYPE_0:
                        try {
                            separatorHolder = (SeparatorHolder) v.getTag();
                        } catch (ClassCastException e) {
                            separatorHolder = new SeparatorHolder();
                            separatorHolder.txt = (TextView) v.findViewById(R.id.textSeparator);
                            v.setTag(separatorHolder);
                        }
                        break;
                    case VIEW_TYPE_1:
                        try {
                            productHolder = (ProductHolder) v.getTag();
                        } catch (ClassCastException e) {
                            productHolder = new ProductHolder();
                            productHolder.stateRl = (RelativeLayout) v.findViewById(R.id.statu_rl);
                            productHolder.tiImg = (ImageView) v.findViewById(R.id.status_img);
                            productHolder.tn = (TextView) v.findViewById(R.id.product_name);
                            productHolder.ti = (TextView) v.findViewById(R.id.status);
                            productHolder.ts = (TextView) v.findViewById(R.id.product_syl);
                            productHolder.td = (TextView) v.findViewById(R.id.product_days);
                            productHolder.dount = (DonutProgressView) v.findViewById(R.id.donut_progress);
                            productHolder.daysTitle = (TextView) v.findViewById(R.id.days_title);
                            productHolder.nhTitle = (TextView)v.findViewById(R.id.product_nhnh);
                            productHolder.cornorView = (ThreeCornorView)v.findViewById(R.id.item_product_cornorView);
                            productHolder.guideImg = (ImageView)v.findViewById(R.id.item_product_guideImg);
                            productHolder.guideLl = (LinearLayout)v.findViewById(R.id.item_product_guideLl);
                            productHolder.guideText = (TextView)v.findViewById(R.id.item_product_guideText);
                            productHolder.bottom = v.findViewById(R.id.item_product_bottom);
                            v.setTag(productHolder);
                        }
                        break;
                }
            }

            switch (type) {
                case VIEW_TYPE_0:
                    separatorHolder.txt.setText(records.get(position).toString());
                    separatorHolder.txt.setPadding(0, 0, 0, 0);
                    break;
                case VIEW_TYPE_1:
                    // Final so the reserve and invest listeners below keep the product this row
                    // was bound to.
                    final Product p = (Product)records.get(position);
                    productHolder.daysTitle.setText("投资期限");
                    productHolder.nhTitle.setText("年化收益");
                    productHolder.tn.setText(p.name);
                    // Resets the flag text, flag image and state area, since a recycled row may
                    // still carry another product's shown or hidden state.
                    productHolder.ti.setVisibility(View.VISIBLE);
                    productHolder.tiImg.setVisibility(View.GONE);
                    productHolder.stateRl.setVisibility(View.VISIBLE);
                    productHolder.guideText.setText(p.des);
                    productHolder.bottom.setVisibility(View.VISIBLE);
                    // ptype, compared ignoring case, picks the guide image and the tint of the
                    // corner view and guide strip. Each of xl, zx and yx has a sold-out look in
                    // the shared gray and an on-sale look in its own tint; the three checks are
                    // separate ifs, and at most one can match a given ptype.
                    if(0==("xl".compareToIgnoreCase(p.ptype)))
                    {
                    	if(p.type.compareTo("saleout") == 0){
                    		productHolder.guideImg.setImageResource(R.drawable.guid_xs_over);
                    		productHolder.cornorView.setColor(Color.parseColor("#f6f6f6"));
                    		productHolder.guideLl.setBackgroundColor(Color.parseColor("#f6f6f6"));
                    	}
                    	else
                    	{
                    		productHolder.cornorView.setColor(Color.parseColor("#f2fde4"));
                    		productHolder.guideLl.setBackgroundColor(Color.parseColor("#f2fde4"));
                    		productHolder.guideImg.setImageResource(R.drawable.guide_xs_ing);
                    	}
                    }
                    if(0==("zx".compareToIgnoreCase(p.ptype)))
                    {
                    	if(p.type.compareTo("saleout") == 0)
                    	{
                    		productHolder.cornorView.setColor(Color.parseColor("#f6f6f6"));
                    		productHolder.guideLl.setBackgroundColor(Color.parseColor("#f6f6f6"));
                    		 productHolder.guideImg.setImageResource(R.drawable.guide_zx_over);
                    	}
                    	else
                    	{
                    		productHolder.cornorView.setColor(Color.parseColor("#fdf7e4"));
                    		productHolder.guideLl.setBackgroundColor(Color.parseColor("#fdf7e4"));
                    		 productHolder.guideImg.setImageResource(R.drawable.guide_zx_ing);
                    	}
                    	
                    }
                    if(0==("yx".compareToIgnoreCase(p.ptype)))
                    {
                    	if(p.type.compareTo("saleout") == 0){
                    		 productHolder.guideImg.setImageResource(R.drawable.guide_yx_over);
                    		productHolder.cornorView.setColor(Color.parseColor("#f6f6f6"));
                    		productHolder.guideLl.setBackgroundColor(Color.parseColor("#f6f6f6"));
                    	}
                    	else
                    	{
                    		productHolder.guideImg.setImageResource(R.drawable.guide_yx_ing);
                    		productHolder.cornorView.setColor(Color.parseColor("#fdece4"));
                    		productHolder.guideLl.setBackgroundColor(Color.parseColor("#fdece4"));
                    	}
                    }

                    // The plain flag look, set before the type checks so a recycled row starts
                    // plain; clearing the stateRl listener stops a row that is not noreserve from
                    // reserving the product that used the view before.
                    productHolder.ti.setBackgroundResource(R.color.white);
                    productHolder.ti.setText("");
                    productHolder.ti.setPadding(0, 0, 0, 0);
                    productHolder.ti.setGravity(Gravity.CENTER);
                    productHolder.ti.setTextColor(Color.parseColor("#ffffff"));
                    productHolder.stateRl.setOnClickListener(null);
                    // type picks the flag: hot, newhand and saleout put a badge background behind
                    // fixed text, noreserve shows a tap-to-reserve area, reserved shows the
                    // reserved icon with gray text, and any other value hides the flag text.
                    if (p.type.compareTo("hot") == 0) {
                        productHolder.ti.setBackgroundResource(R.drawable.icon_flag_hot);
                        productHolder.ti.setText("热卖");
                    } else if (p.type.compareTo("newhand") == 0) {
                        productHolder.ti.setBackgroundResource(R.drawable.icon_flag_new);
                        productHolder.ti.setText("新手");
                    } else if (p.type.compareTo("saleout") == 0) {
                        productHolder.ti.setBackgroundResource(R.drawable.icon_flag_soldout);
                        productHolder.ti.setText("售罄");
                    } else if (p.type.compareTo("noreserve") == 0) {
                        productHolder.stateRl.setVisibility(View.VISIBLE);
                        productHolder.tiImg.setVisibility(View.VISIBLE);
                        productHolder.tiImg.setImageResource(R.drawable.icon_flag_noreserve);
                        productHolder.ti.setText("点击预约");
                        productHolder.ti.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                        productHolder.ti.setPadding(0, 0, 0, 0);
                        productHolder.ti.setTextColor(Color.parseColor("#87b9fa"));
                        productHolder.ti.setBackgroundResource(R.color.white);
                        // The id is copied when the row is bound, so the listener reserves the
                        // product shown at that time.
                        final int productId = p.id;
                        productHolder.stateRl.setOnClickListener(new NoDoubleClickListener() {
                                @Override
                                public void onNoDoubleClick(View v) {
                                    // userType 0 counts as logged out: the tap shows a prompt and
                                    // opens LoginActivity instead of reserving. A negative request
                                    // code means no result comes back to onActivityResult.
                                    if (TTDataModel.userType() == 0) {
                                        TTTools.showToast(
                                                getActivity(),
                                                "请先登录");

                                        Intent intent = new Intent(
                                                getActivity(),
                                                LoginActivity.class);

                                        startActivityForResult(intent, -1);
                                    } else {
                                        loadReserve(productId);
                                    }
                                }
                            });
                    } else if (p.type.compareTo("reserved") == 0) {
                        productHolder.stateRl.setVisibility(View.VISIBLE);
                        productHolder.tiImg.setVisibility(View.VISIBLE);
                    	productHolder.tiImg.setImageResource(R.drawable.icon_flag_reserved);
                    	productHolder.ti.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                        productHolder.ti.setPadding(0, 0, 0, 0);
                        productHolder.ti.setText("预约成功");
                        productHolder.ti.setTextColor(Color.GRAY);
                    } else {
                        productHolder.ti.setVisibility(View.GONE);
                    }

                    // syl and plge are fractions: syl 0.085 with plge 0.01 gives 8.5%+1.0%. The
                    // '+' is at index 4, so index becomes 3, and the tail passed on is 9 - 3 = 6
                    // characters, %+1.0%. With plge 0 the string is 8.5%, index is 3, and the tail
                    // is the single %.
                    String s;
                    s = String.format("%.1f%%", p.syl * 100);
                    if (p.plge > 0.0) {
                        s += String.format("+%.1f%%", p.plge * 100);
                    }
                    // the small-font tail starts at the first '%'
                    int index = s.indexOf("+");
                    if (index < 0) {
                        index = s.indexOf("%");
                    } else {
                        index--;
                    }
                    productHolder.ts.setText(
                            TTStringTools.smallTailString(
                                    s, 26, 15, s.length() - index));

                    // A term of 0 days or less shows the fixed text instead of a count; a positive
                    // term is shown as the number followed by 天.
                    if (p.days > 0) {
                        productHolder.td.setText(TTStringTools.smallTailString(p.days + "天", 20, 10));
                    } else {
                        productHolder.td.setText("不限");
                    }

                    // Sold-out rows show their rate and term in gray; every other row uses the
                    // orange from resources, which also undoes a gray left on a recycled row.
                    if (p.type.compareTo("saleout") == 0) {
                        productHolder.ts.setTextColor(Color.GRAY);
                        productHolder.td.setTextColor(Color.GRAY);
                    } else {
                        productHolder.ts.setTextColor(getResources().getColor(R.color.ttorange));
                        productHolder.td.setTextColor(getResources().getColor(R.color.ttorange));
                    }

                    // textType starts at 0, becomes 1 when investing is open, and becomes 2 when a
                    // sale time is shown; the last assignment wins, so a reservable row with a
                    // sale time uses 2 even when tradeamt is positive.
                    productHolder.dount.textType = 0;
                    // Multiplying by 1.0f forces float division: amt 250000 of a total of 1000000
                    // gives 0.25, where long division would give 0. A total of 0 gives NaN or
                    // Infinity rather than an exception.
                    productHolder.dount.setProgress(
                            1.0f * p.amt / p.total);
                    // The donut opens the invest page only when tradeamt is positive; logged-out
                    // users go to login first. Otherwise it takes no taps, as in a new row.
                    productHolder.dount.setOnClickListener(null);
                    productHolder.dount.setClickable(false);
                    if(p.tradeamt > 0) {
                        productHolder.dount.textType = 1;
                        productHolder.dount.setOnClickListener(new NoDoubleClickListener() {
                                @Override
                                public void onNoDoubleClick(View v) {
                                    if (TTDataModel.userType() == 0) {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                LoginActivity.class);

                                        startActivityForResult(intent, -1);
                                    } else {
                                        // Opens the invest page with this row's Product under the
                                        // key PRODUCT, the same key the detail page receives.
                                        HomeActivity h = (HomeActivity)getActivity();
                                        InvestFragment iv = new InvestFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable(
                                                "PRODUCT",
                                                p);
                                        iv.setArguments(bundle);
                                        h.pushFragment(iv);
                                    }
                                }
                            });
                    }

                    // 如果是“未预约”或“已预约”，则显示开放时间
                    if (p.type.compareTo("noreserve") == 0 || p.type.compareTo("reserved") == 0) {
                        // A null or empty saletime leaves textType as set above.
                        if (!TextUtils.isEmpty(p.saletime)) {
                            productHolder.dount.saleStart = p.saletime;
                            productHolder.dount.textType = 2;
                        }
                    }

                    break;
            }

            return v;
        }

        /**
         * Holds the cached text view of a separator row, stored in that row's tag.
         */
        class SeparatorHolder {
            TextView txt;
        }

        /**
         * Holds the cached children of a product row, filled once per inflated view and stored in
         * its tag so binding skips findViewById.
         */
        class ProductHolder {
            TextView tn;
            TextView ti;
            TextView ts;
            TextView td;
            DonutProgressView dount;
            TextView daysTitle;
            TextView nhTitle;
            ImageView tiImg;
            RelativeLayout stateRl;
            ThreeCornorView cornorView;
            ImageView guideImg;
            LinearLayout guideLl;
            TextView guideText;
            View bottom;
        }
    }
}
