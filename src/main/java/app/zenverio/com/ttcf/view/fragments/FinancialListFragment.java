/*
 * Shows a scrollable finance list in one RecyclerView that mixes section headers, a wallet row,
 * fixed-term products and funds, all fetched by the products list request. loadData fills the
 * shared records list with header Strings, Product and TTDataModel.Fund objects in a fixed order.
 * The inner adapter picks a row layout by element class and a binding by position or class. A
 * refresh starts on a swipe, on the title bar's right button after a 500 ms delay, and on every
 * onResume. Row taps go through setOnItemClick, loadFund and loadReserve, which push fragments
 * onto HomeActivity, open FundActivity or LoginActivity, or send a reservation and redraw the
 * reserved product.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.DonutProgressView;
import app.zenverio.com.ttcf.controls.ThreeCornorView;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.Product;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.FundActivity;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on TTFragment for mTitle, onRightButtonClicked and onRightButtonFinished. records must
 * exist, because onCreate makes it, before onCreateView, onResume or any network callback reads
 * it.
 */
public class FinancialListFragment extends TTFragment {

    /**
     * Page size for the products request. It sizes the initial records capacity, and when loading
     * more it divides the record count to get the next page number.
     */
    private static final int PAGE_SIZE_PRODUCTS = 20;

    private View rootView;
    private RecyclerView listView;
    private FinancialListAdapter adapter;
    /**
     * Raw list shared by loadData, the adapter, loadReserve and setOnItemClick. Its elements are
     * header Strings, Product or TTDataModel.Fund, and all readers index into it by position, so
     * any change to the order moves which row is drawn as the wallet row.
     */
    private ArrayList records;
    private ScrollSwipeRefreshLayout refreshLayout;

    /**
     * Sent as the cycle request parameter. It stays 1 unless the one-argument constructor set it.
     */
    private int cycle = 1;
    /**
     * The wallet row shows this through substring(0,4), so the default renders as 0.00% until the
     * first response replaces it.
     */
    private String nhProfitStr = "0.000";
    /**
     * Guide text for the wallet row, kept until a response supplies lqbDes.
     */
    private String lqbDes = "财富增值 活期就选零钱宝";
    public FinancialListFragment()
    {
        mTitle = "理财";
    }

    /**
     * When the system recreates a fragment it calls the no-argument constructor, so a cycle passed
     * here is lost then and the field falls back to 1.
     */
    @SuppressLint("ValidFragment")
    public FinancialListFragment(int cycle)
    {

        this.cycle = cycle;
        mTitle = "理财";
    }

    /**
     * Needs listView to be set first, since the refresh layout is handed the list. onCreateView
     * calls it after the adapter is attached.
     */
    private void initSwipRefresh() {
        refreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
        refreshLayout.setViewGroup(listView);
        refreshLayout.setOnRefreshListener(refreshListener);
    }
    /**
     * Both the swipe gesture and the delayed right-button refresh end here, and each reloads from
     * the first page.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadData(false);
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here and not in onCreateView, so the list lives as long as the fragment instance
        // and survives view recreation. The adapter built in onCreateView reads this same list.
        records = new ArrayList(PAGE_SIZE_PRODUCTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused on later onCreateView calls, so the layout is not
        // inflated again when the view is rebuilt.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_list, container,
                    false);
        }
        // A reused view may still belong to the previous container. Android rejects adding a view
        // that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        //
        // 设置列表
        //
        listView = (RecyclerView)rootView.findViewById(R.id.pull_refresh_list);

        // A new adapter is made on each view creation, but it reads the fragment's existing
        // records, so rows reappear without a reload.
        adapter = new FinancialListAdapter();
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);
        initSwipRefresh();

        // From KitKat on, the title bar is made 67dp tall and its top is padded by the status bar
        // height. Older versions get a plain 44dp bar centred vertically.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            View view = rootView.findViewById(R.id.activity_titleBar);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,WidgetUtil.Dp2Px(getActivity(),67.0F));
            view.setLayoutParams(layoutParams);

            int paddingTop = TTTools.getStatusHeight(getActivity());
            // If no status bar height is reported, fall back to 20dp converted through
            // WidgetUtil.Dp2Px.
            if(paddingTop <= 0)
            {
                paddingTop = WidgetUtil.Dp2Px(getActivity(),20.0F);
            }
            view.setPadding(0,paddingTop,0,0);
        }
        else
        {
            View view = rootView.findViewById(R.id.activity_titleBar);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,WidgetUtil.Dp2Px(getActivity(),44.0F));
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            view.setLayoutParams(layoutParams);
        }


        // Must run after rootView is set, because initActionBarBtn looks up the title bar views
        // inside it.
        initActionBarBtn();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the first page each time the fragment resumes, including after LoginActivity or
        // FundActivity closes.
        loadData(false);
    }


    /**
     * Hides the back button, shows mTitle, and routes right-button taps through
     * NoDoubleClickListener to onRightButtonClicked.
     */
    protected void initActionBarBtn() {

        ImageView mBackBtn = (ImageView)rootView.findViewById(R.id.action_bar_custom_backward_btn);
        ImageView mRightBtn = (ImageView)rootView.findViewById(R.id.action_bar_custom_right_btn);
        TextView mTitleText = (TextView)rootView.findViewById(R.id.action_bar_custom_title);

        mBackBtn.setVisibility(View.GONE);

        mTitleText.setText(mTitle);

        // 绑定事件handlers
        mRightBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                FinancialListFragment.this.onRightButtonClicked();
            }
        });

    }

    @Override
    protected void onRightButtonClicked() {
        super.onRightButtonClicked();

        // Shows the spinner at once and scrolls to the top. The reload itself starts 500 ms later,
        // and each loadData callback turns the spinner off and calls onRightButtonFinished.
        refreshLayout.setRefreshing(true);


        listView.smoothScrollToPosition(0);

        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshListener.onRefresh();
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    /**
     * Requests one page of products and hot funds. With loadMore false, records is rebuilt with
     * the header, wallet, header prefix. With loadMore true, new rows are appended and the page is
     * records.size()/20+1, so 23 entries give page 2. That count includes the header and wallet
     * entries.
     */
    protected void loadData(final boolean loadMore) {

        String uri = "/products/plist";

        HashMap<String,String> map = new HashMap<String,String>();
        if (loadMore)
            map.put("page", ""+(records.size()/PAGE_SIZE_PRODUCTS+1));
        else
            map.put("page", "1");

        map.put("cycle", ""+cycle);
        map.put("type", "limit");
        // The callback methods run when the request completes, and each of the three stops the
        // spinner and resets the right button.
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                // The spinner and right button are reset before parsing, so they stop even when
                // the body fails to parse.
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
                try {
                    // A first-page load clears the list only once a response has arrived, so the
                    // old rows stay on screen during the request. The prefix puts a header at 0,
                    // an empty Product at 1 that the adapter draws as the wallet row, and the
                    // second header at 2. setOnItemClick and onBindViewHolder depend on these
                    // positions.
                    if (!loadMore)
                    {
                        records.clear();
                        records.add("货币基金");
                        records.add(new Product());
                        records.add("稳健理财");

                    }
                    // nhProfitStr and lqbDes feed the wallet row. Any missing key here or below
                    // throws JSONException, and the catch then notifies the adapter of what was
                    // kept.
                    nhProfitStr = response.getString("nhProfit");  lqbDes = response.getString("lqbDes");

                    JSONArray arr = response.getJSONArray("rows");
                    for (int i=0;i<arr.length();i++) {
                        JSONObject j = arr.getJSONObject(i);
                        Product t = new Product();
                        t.id = j.getInt("id");
                        t.name = j.getString("name");
                        // nrate and plge come in as doubles and are narrowed to float. setProduct
                        // later multiplies them by 100 for display, so 0.06 is shown as 6.0%.
                        t.syl = (float) j.getDouble("nrate");
                        t.plge = (float) j.getDouble("plge");
                        t.days = j.getInt("days");
                        t.tpn = j.getInt("tpn");
                        t.min = j.getInt("min");
                        t.amt = j.getLong("amt");
                        t.total = j.getLong("total");
                        t.hot = j.getString("hot");
                        t.saletime = j.getString("saletime");
                        t.type = j.getString("type");
                        t.factamt = j.getInt("factamt");
                        t.tradeamt = j.getInt("tradeamt");
                        t.ptype = j.getString("ptype");
                        t.des = j.getString("des");
                        records.add(t);

                    }
                    //基金理财
                    JSONArray funds = response.getJSONArray("hotfunds");
                    // The fund header is added only when at least one fund came back, so it never
                    // sits alone at the end of the list.
                    if(funds.length() > 0)
                    {
                        records.add("基金理财");
                    }
                    for (int i=0;i<funds.length();i++) {
                        JSONObject j = funds.getJSONObject(i);
                        TTDataModel.Fund t = new TTDataModel.Fund();
                        t.code = j.getString("code");
                        t.name = j.getString("name");
                        t.syl = j.getString("syl");
                        t.syldes = j.getString("syldes");
                        t.funddes = j.getString("funddes");
                        t.type = j.getString("type");
                        records.add(t);
                    }
                    if (arr.length() < PAGE_SIZE_PRODUCTS) {
                    }
                    // When no more than two entries remain, the list becomes a single empty
                    // Product. At position 0 that entry is bound through setProduct, not through
                    // the wallet branch.
                    if(records.size() <=2)
                    {
                        records.clear();
                        records.add(new Product());
                    }

                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }

            // Server errors show their message in a toast through the application context.
            @Override
            public void onError(String error) {
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();

                TTTools.showToast(TTApplication.getAppContext(), error);
            }

            // Network failures only stop the spinner and reset the button, and no message is
            // shown.
            @Override
            public void onNetworkErr() {
                refreshLayout.setRefreshing(false);
                onRightButtonFinished();
            }

        });
    }

    /**
     * Guests, where userType is 0, go to LoginActivity instead of the fund page; a negative
     * request code means no result is delivered back. Signed-in users get FundActivity, with the
     * buy URL built from the fund code in the FUND_URL extra.
     */
    private void loadFund(String code)
    {
        Intent intent = null;
        if(TTDataModel.userType() == 0)
        {
            intent = new Intent(this.getActivity(), LoginActivity.class);
            this.startActivityForResult(intent, -1);
        }
        else
        {
            String url = "https://funds.example/hmjj/gobuy?code="+code;

            intent = new Intent(this.getActivity(), FundActivity.class);
            intent.putExtra("FUND_URL", url);
            startActivity(intent);
        }
    }

    /**
     * Sends a sale-reminder request for one product. On success each entry whose id matches is
     * marked reserved, so setProduct redraws it in the reserved state. Header Strings and funds
     * fail the Product cast and are skipped by the empty catch.
     */
    protected void loadReserve(final int productId)
    {
        String uri = "/products/salereminder";
        HashMap<String,String> map = new HashMap<>();
        map.put("productid",""+productId);
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject json) {
                TTTools.showToast(TTApplication.getAppContext(),"预约成功");
                for (Object record : records) {

                    try {
                        if(productId == ((Product) record).id)
                        {
                            ((Product) record).type = "reserved";
                            adapter.notifyDataSetChanged();

                        }
                    }
                    catch (Exception e){}

                }

            }

            @Override
            public void onError(String error) {
                TTTools.showToast(TTApplication.getAppContext(), error);
            }
            // Network failures give no feedback for reservations.
            @Override
            public void onNetworkErr() {

            }
        });
    }



    /**
     * Assumes the host activity is HomeActivity. Position 1 is the wallet row that loadData
     * builds; every other row opens its Product or Fund. Position 2 and the header rows do nothing.
     */
    private void setOnItemClick(int position)
    {
        HomeActivity  h = (HomeActivity) getActivity();

        if(position == 1)
        {
            h.pushFragment(new WalletFragment());
        }
        else if(position == 2)
        {

        }
        else if(records.get(position) instanceof Product)
        {
            //理财
            try {
                // Opens the detail page with the Product passed as a Serializable under PRODUCT,
                // the same key the invest page receives from setProduct.
                ProductsDetailFragment detail = new ProductsDetailFragment();
                Product pdt = (Product)records.get(position);
                detail.setTitle(pdt.name);
                Bundle bundle = new Bundle();
                bundle.putSerializable("PRODUCT", pdt);
                detail.setArguments(bundle);
                h.pushFragment(detail);
            }
            catch (Exception e){e.printStackTrace();}

        }
        else if(records.get(position) instanceof TTDataModel.Fund)
        {
            //基金
            try {
                // Fund rows reuse loadFund, which sends guests to login first.
                TTDataModel.Fund fund = (TTDataModel.Fund)records.get(position);
                loadFund(fund.code);

            }catch (Exception e){}
        }

    }

    /**
     * Uses two layouts: type 1 for header Strings, and type 2 for the wallet, product and fund
     * rows. Holders are recycled among these three kinds of type 2 row, so all three binders set
     * the visibility of fundCode, ti, tiImg, stateRl, bottom and guideImg.
     */
    public class FinancialListAdapter extends RecyclerView.Adapter<FinancialListAdapter.ViewHolder> {

        private final int VIEW_TYPE_1 = 1;
        private final int VIEW_TYPE_2 = 2;


        /**
         * Headers are matched by their exact text. Type 2 rows take the wallet binding when the
         * position is 1, and otherwise a Product or Fund binder chosen by class.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_1:
                    ViewHolder1 holder1 = (ViewHolder1) holder;
                    // Only the first header hides the more link. The other two show it, and it
                    // pushes the full product list or the full fund list.
                    if ("货币基金".equals(records.get(position))){
                        holder1.descImg.setImageResource(R.drawable.list_desc_hj);
                        holder1.descText.setText("货币基金");
                        holder1.descText.setTextColor(Color.parseColor("#66d1f4"));
                        holder1.moreLl.setVisibility(View.GONE);

                    } else if ("稳健理财".equals(records.get(position))){
                        holder1.descImg.setImageResource(R.drawable.list_desc_wj);
                        holder1.descText.setText("稳健理财");
                        holder1.descText.setTextColor(Color.parseColor("#f9817e"));
                        holder1.moreLl.setVisibility(View.VISIBLE);
                        holder1.moreLl.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View v) {
                                ((HomeActivity)getActivity()).pushFragment(new ProductsListFragment());
                            }
                        });
                    } else if ("基金理财".equals(records.get(position))){
                        holder1.descImg.setImageResource(R.drawable.list_desc_jj);
                        holder1.descText.setText("基金理财");
                        holder1.descText.setTextColor(Color.parseColor("#fa9d51"));
                        holder1.moreLl.setVisibility(View.VISIBLE);
                        holder1.moreLl.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View v) {
                                ((HomeActivity)getActivity()).pushFragment(new FundListFragment());
                            }
                        });
                    }

                    break;
                case VIEW_TYPE_2:
                    final ViewHolder2 holder_2 = (ViewHolder2) holder;
                    // The listener captures this bind's position. notifyDataSetChanged rebinds
                    // every row, so the captured position is refreshed after each reload.
                    holder_2.itemView.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            setOnItemClick(position);
                        }
                    });

                    // Position 1 always gets the wallet binding, whatever object sits there; after
                    // a first-page load that object is the empty Product.
                    if(position == 1)
                    {
                        holder_2.bottom.setVisibility(View.GONE);
                        holder_2.fundCode.setVisibility(View.GONE);
                        holder_2.cornorView.setColor(Color.parseColor("#eefbfd"));
                        holder_2.guideLl.setBackgroundColor(Color.parseColor("#eefbfd"));
                        holder_2.guideText.setText(lqbDes);

                        holder_2.guideImg.setImageResource(R.drawable.guide_wallet);
                        holder_2.guideImg.setImageResource(android.R.color.transparent);
                        holder_2.guideImg.setVisibility(View.GONE);

                        holder_2.tiImg.setVisibility(View.GONE);

                        holder_2.ti.setVisibility(View.GONE);
                        holder_2.stateRl.setVisibility(View.GONE);

                        holder_2.tn.setText("零钱宝");
                        holder_2.ts.setTextColor(getResources().getColor(R.color.ttorange));
                        try {
                            // Keeps the first four characters of nhProfitStr and adds a percent
                            // sign, so 2.3456 becomes 2.34%. A shorter string throws, and the
                            // catch leaves the rate blank.
                            holder_2.ts.setText(TTStringTools.smallTailString(nhProfitStr.substring(0,4) + "%", 30, 15, 1));

                        } catch (Exception e) {
                            holder_2.ts.setText("");
                        }

                        holder_2.daysTitle.setText("随存随取");
                        holder_2.nhTitle.setText("七日年化收益");

                        holder_2.td.setGravity(Gravity.BOTTOM);
                        holder_2.td.setText("2元起投");
                        holder_2.td.setTextColor(getResources().getColor(R.color.ttorange));
                        holder_2.dount.textType = 3;


                        // Tapping the ring sends guests to LoginActivity and signed-in users to
                        // DepoistFragment.
                        holder_2.dount.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View v) {
                                if(TTDataModel.userType() == 0)
                                {
                                    Intent intent = null;
                                    intent = new Intent(getActivity(), LoginActivity.class);
                                    startActivityForResult(intent, -1);
                                }
                                else
                                {
                                    HomeActivity h = (HomeActivity) FinancialListFragment.this.getActivity();
                                    DepoistFragment iv = new DepoistFragment();
                                    h.pushFragment(iv);

                                }
                            }
                        });

                        // Returning here skips the Product branch below, which would otherwise
                        // bind the wallet entry as a product.
                        return;
                    }

                    // Every other type-2 position is bound by its entry, as a product or a fund.
                    if(records.get(position) instanceof Product)
                    {
                        final Product p = (Product) records.get(position);

                        setProduct(p, holder_2);
                        return;
                    }

                    if(records.get(position) instanceof TTDataModel.Fund)
                    {
                        TTDataModel.Fund f = (TTDataModel.Fund)records.get(position);
                        setFund(f, holder_2);

                        return;
                    }


                    break;
            }
        }

        /**
         * Fills a type 2 row from a fund. syl is shown as the server sent it, and a minus sign
         * anywhere in it selects the alternate color. Tapping the ring opens the fund through
         * loadFund.
         */
        public void setFund(final TTDataModel.Fund p, final ViewHolder2 holder_2)
        {
            holder_2.daysTitle.setText("基金类别");
            holder_2.nhTitle.setText(p.syldes);
            holder_2.tn.setText(p.name);

            holder_2.ti.setVisibility(View.VISIBLE);
            holder_2.tiImg.setVisibility(View.GONE);
            holder_2.stateRl.setVisibility(View.GONE);
            holder_2.td.setText(p.type);
            holder_2.fundCode.setVisibility(View.VISIBLE);
            holder_2.fundCode.setText("代码:"+p.code);

            holder_2.guideImg.setVisibility(View.GONE);
            holder_2.cornorView.setColor(Color.parseColor("#fdece4"));
            holder_2.guideLl.setBackgroundColor(Color.parseColor("#fdece4"));

            //fund
            holder_2.ts.setText(TTStringTools.smallTailString(p.syl, 30, 15, 1));

            if(p.syl.contains("-"))
            {
                holder_2.ts.setTextColor(Color.parseColor("#8DC94B"));
            }
            else
            {
                holder_2.ts.setTextColor(Color.parseColor("#FF5A3C"));
            }

            holder_2.guideText.setText(p.funddes);

            holder_2.bottom.setVisibility(View.GONE);

            holder_2.dount.textType = 1;
            holder_2.dount.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                        loadFund(p.code);
                }
            });
        }

        /**
         * Binds a fixed-term product. ptype, compared case-insensitively with xl, zx or yx,
         * together with saleout picks the guide colors. type picks the status flag and the ring
         * behaviour, and syl, plge and days fill the rate and term text.
         */
        public void setProduct(final Product p, final ViewHolder2 holder_2)
        {
            holder_2.fundCode.setVisibility(View.GONE);
            holder_2.daysTitle.setText("投资期限");
            holder_2.nhTitle.setText("年化收益");
            holder_2.tn.setText(p.name);

            holder_2.ti.setVisibility(View.VISIBLE);
            holder_2.tiImg.setVisibility(View.GONE);
            holder_2.stateRl.setVisibility(View.VISIBLE);

            holder_2.guideText.setText(p.des);

            holder_2.bottom.setVisibility(View.GONE);
            if("xl".compareToIgnoreCase(p.ptype) == 0)
            {
                if(p.type.compareTo("saleout") == 0)
                {
                    holder_2.guideImg.setImageResource(R.drawable.guid_xs_over);
                    holder_2.cornorView.setColor(Color.parseColor("#f6f6f6"));
                    holder_2.guideLl.setBackgroundColor(Color.parseColor("#f6f6f6"));
                }
                else
                {
                    holder_2.cornorView.setColor(Color.parseColor("#f2fde4"));
                    holder_2.guideLl.setBackgroundColor(Color.parseColor("#f2fde4"));

                    holder_2.guideImg.setImageResource(R.drawable.guide_xs_ing);
                }
            }
            if("zx".compareToIgnoreCase(p.ptype) == 0)
            {
                if(p.type.compareTo("saleout") == 0)
                {
                    holder_2.cornorView.setColor(Color.parseColor("#f6f6f6"));
                    holder_2.guideLl.setBackgroundColor(Color.parseColor("#f6f6f6"));

                    holder_2.guideImg.setImageResource(R.drawable.guide_zx_over);
                }
                else
                {
                    holder_2.cornorView.setColor(Color.parseColor("#fdf7e4"));
                    holder_2.guideLl.setBackgroundColor(Color.parseColor("#fdf7e4"));

                    holder_2.guideImg.setImageResource(R.drawable.guide_zx_ing);
                }

            }

            if("yx".compareToIgnoreCase(p.ptype) == 0)
            {
                if(p.type.compareTo("saleout") == 0)
                {
                    holder_2.guideImg.setImageResource(R.drawable.guide_yx_over);
                    holder_2.cornorView.setColor(Color.parseColor("#f6f6f6"));
                    holder_2.guideLl.setBackgroundColor(Color.parseColor("#f6f6f6"));
                }
                else
                {
                    holder_2.guideImg.setImageResource(R.drawable.guide_yx_ing);
                    holder_2.cornorView.setColor(Color.parseColor("#fdece4"));
                    holder_2.guideLl.setBackgroundColor(Color.parseColor("#fdece4"));
                }
            }

            // Whatever image the ptype branches set, the guide image is cleared and hidden here,
            // so only their colors stay visible.
            holder_2.guideImg.setImageResource(android.R.color.transparent);
            holder_2.guideImg.setVisibility(View.GONE);

            // Resets the status label to plain defaults before the type branches, because a
            // recycled holder may still carry another product's flag or reservation listener.
            holder_2.ti.setBackgroundResource(R.color.white);
            holder_2.ti.setText("");
            holder_2.ti.setPadding(0, 0, 0, 0);
            holder_2.ti.setGravity(Gravity.CENTER);
            holder_2.ti.setTextColor(Color.parseColor("#ffffff"));
            holder_2.stateRl.setOnClickListener(null);

            if (p.type.compareTo("hot") == 0) {
                holder_2.ti.setBackgroundResource(R.drawable.icon_flag_hot);
                holder_2.ti.setText("热卖");

            } else if (p.type.compareTo("newhand") == 0) {
                holder_2.ti.setBackgroundResource(R.drawable.icon_flag_new);
                holder_2.ti.setText("新手");

            } else if (p.type.compareTo("saleout") == 0) {
                holder_2.ti.setBackgroundResource(R.drawable.icon_flag_soldout);
                holder_2.ti.setText("售罄");
            }
            else if(p.type.compareTo("noreserve") == 0)
            {
                holder_2.stateRl.setVisibility(View.VISIBLE);
                holder_2.tiImg.setVisibility(View.VISIBLE);
                holder_2.tiImg.setImageResource(R.drawable.icon_flag_noreserve);
                holder_2.ti.setText("点击预约");
                holder_2.ti.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                holder_2.ti.setPadding(0, 0, 0, 0);
                holder_2.ti.setTextColor(Color.parseColor("#87b9fa"));
                holder_2.ti.setBackgroundResource(R.color.white);

                // Copies the id into a final local for the listener. Guests get a toast and
                // LoginActivity, and signed-in users call loadReserve.
                final int productId = p.id;
                holder_2.stateRl.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if(TTDataModel.userType() == 0)
                        {
                            TTTools.showToast(getActivity(),"请先登录");
                            Intent intent = null;
                            intent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(intent, -1);
                        }
                        else
                        {
                            loadReserve(productId);
                        }

                    }
                });

            }
            else if(p.type.compareTo("reserved") == 0)
            {
                holder_2.stateRl.setVisibility(View.VISIBLE);
                holder_2.tiImg.setVisibility(View.VISIBLE);
                holder_2.tiImg.setImageResource(R.drawable.icon_flag_reserved);

                holder_2.ti.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                holder_2.ti.setPadding(0, 0, 0, 0);
                holder_2.ti.setText("预约成功");
                holder_2.ti.setTextColor(Color.GRAY);
            }
            else
            {
                // Any other type hides the status label.
                holder_2.ti.setVisibility(View.GONE);
            }
            //0.6%+9.5%

            String s =  String.format("%.1f%%", p.syl*100);
            if (p.plge > 0.0){
                s +=  String.format("+%.1f%%", p.plge*100);
            }


            // The last smallTailString argument counts trailing characters from the first percent
            // sign. In 6.0%+9.5% the plus is at 4, index drops to 3, and 9-3 gives 6, which covers
            // %+9.5%. With 6.0% the result is 4-3, which is 1 and covers only the %.
            int index = s.indexOf("+");
            if(index < 0)
            {
                index = s.indexOf("%");
            }
            else
            {
                index --;
            }
            holder_2.ts.setText(TTStringTools.smallTailString(s, 30, 15, s.length()-index));

            // Days above zero show as the count plus the day unit; zero or less shows the 不限
            // label.
            if (p.days > 0){
                holder_2.td.setText(TTStringTools.smallTailString(""+p.days+"天", 20, 10));
            }
            else{
                holder_2.td.setText("不限");
            }
            // Sold-out products gray out both the rate and the term; all other products use
            // ttorange.
            if(p.type.compareTo("saleout") == 0){
                holder_2.ts.setTextColor(Color.GRAY);
                holder_2.td.setTextColor(Color.GRAY);
            } else {
                holder_2.ts.setTextColor(getResources().getColor(R.color.ttorange));
                holder_2.td.setTextColor(getResources().getColor(R.color.ttorange));
            }

            // The ring defaults to not clickable with textType 0 and progress amt/total, so 300 of
            // 1000 gives 0.3. A total of zero makes the float division give NaN or infinity
            // instead of throwing.
            holder_2.dount.textType = 0;
            holder_2.dount.setOnClickListener(null);
            holder_2.dount.setClickable(false);
            holder_2.dount.setProgress(1.0f*p.amt/p.total);
            // A positive tradeamt turns the ring into a buy button. Guests go to LoginActivity,
            // and signed-in users get InvestFragment with the product under PRODUCT.
            if(p.tradeamt > 0)
            {
                holder_2.dount.textType = 1;
                final Product product = p;
                holder_2.dount.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if(TTDataModel.userType() == 0)
                        {
                            Intent intent = null;
                            intent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(intent, -1);
                        }else
                        {

                            HomeActivity h = (HomeActivity) FinancialListFragment.this.getActivity();
                            InvestFragment iv = new InvestFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("PRODUCT", product);
                            iv.setArguments(bundle);
                            h.pushFragment(iv);
                        }
                    }
                });


            }

            // Runs last, so for noreserve or reserved products that have a sale time, textType 2
            // overrides the 1 set above.
            if((p.type.compareTo("noreserve") == 0 || p.type.compareTo("reserved") == 0) && !TextUtils.isEmpty(p.saletime))
            {
                holder_2.dount.saleStart =  p.saletime;
                holder_2.dount.textType = 2;
            }
        }
        /**
         * Only Strings map to type 1. Anything else, Product and Fund alike, maps to type 2.
         */
        @Override
        public int getItemViewType(int position) {
            if(records.get(position) instanceof String)
            {
                return VIEW_TYPE_1;
            }
            else if(records.get(position) instanceof Product)
            {
                return VIEW_TYPE_2;
            }

            return VIEW_TYPE_2;

        }

        /**
         * Views are looked up once here and stored on the holder, so binding needs no findViewById
         * calls. getItemViewType only ever produces 1 or 2.
         */
        @Override
        public FinancialListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView;
            ViewHolder holder;
            switch (viewType) {
                case VIEW_TYPE_1:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.layout_list_desc, parent, false);
                    holder = new ViewHolder1(convertView);
                    ViewHolder1 holder1 = (ViewHolder1)holder;
                    holder1.descImg = (ImageView)convertView.findViewById(R.id.desc_img);
                    holder1.descText = (TextView)convertView.findViewById(R.id.desc_text);
                    holder1.moreLl= convertView.findViewById(R.id.desc_more);

                    break;
                case VIEW_TYPE_2:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.list_item_product, parent, false);
                    holder = new ViewHolder2(convertView);

                    ViewHolder2 holder2 = (ViewHolder2)holder;
                    holder2.stateRl = (RelativeLayout)convertView.findViewById(R.id.statu_rl);
                    holder2.tiImg = (ImageView)convertView.findViewById(R.id.status_img);

                    holder2.tn = (TextView)convertView.findViewById(R.id.product_name);
                    holder2.ti = (TextView)convertView.findViewById(R.id.status);
                    holder2.ts = (TextView)convertView.findViewById(R.id.product_syl);
                    holder2.td = (TextView)convertView.findViewById(R.id.product_days);
                    holder2.dount = (DonutProgressView)convertView.findViewById(R.id.donut_progress);

                    holder2.daysTitle = (TextView)convertView.findViewById(R.id.days_title);
                    holder2.nhTitle = (TextView)convertView.findViewById(R.id.product_nhnh);
                    holder2.cornorView = (ThreeCornorView)convertView.findViewById(R.id.item_product_cornorView);
                    holder2.guideImg = (ImageView) convertView.findViewById(R.id.item_product_guideImg);
                    holder2.guideLl = (LinearLayout) convertView.findViewById(R.id.item_product_guideLl);
                    holder2.guideText = (TextView) convertView.findViewById(R.id.item_product_guideText);
                    holder2.bottom = convertView.findViewById(R.id.item_product_bottom);
                    holder2.fundCode = (TextView) convertView.findViewById(R.id.fund_code);

                    break;
                default:
                    holder = new ViewHolder(null);
                    break;
            }

            return holder;
        }

        /**
         * Counts header, wallet, product and fund entries alike, matching the indices that the
         * binders and setOnItemClick use.
         */
        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Views for a header row. onCreateViewHolder fills these fields, not the constructor.
         */
        class ViewHolder1 extends ViewHolder{
            ImageView descImg;
            TextView descText;
            View moreLl;


            ViewHolder1(View view) {
                super(view);


            }
        }
        /**
         * Views shared by the wallet, product and fund bindings. onCreateViewHolder fills them,
         * and each binder sets the state it needs on them.
         */
        class ViewHolder2 extends ViewHolder{
            TextView daysTitle;
            TextView tn;
            TextView ti;
            TextView ts;
            TextView td;
            TextView nhTitle;
            TextView guideText;
            TextView fundCode;

            ImageView tiImg;
            ImageView guideImg;

            DonutProgressView dount;

            View bottom;

            ThreeCornorView cornorView;
            LinearLayout guideLl;
            RelativeLayout stateRl;



            ViewHolder2(View view){
                super(view);

            }
        }

        /**
         * Common base type, so onCreateViewHolder can return either row holder through one
         * variable.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            ViewHolder(View view) {
                super(view);

            }
        }
    }
}
