/*
 * Shows the user's trade records as a paged list, filtered by a type picked from a popup grid
 * opened from the host activity's title bar. loadData asks "/user/querytradelist" for one page
 * and, on reply, flattens the rows into the shared records list. Before each run of rows from a
 * new day it inserts that day's date string. ListAdapter reads records by position and draws
 * strings as date headers and TradeRecord objects as trade rows. onResume wires the title-bar
 * selector and reloads page 1; a swipe or pull-down reloads page 1, and a pull-up appends the next
 * page. Pull-up loading is switched on after a full page and off after a short one.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.share.GridPopWindow;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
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

public class TradeRecordsFragment extends TTListFragment {
    /**
     * Page size used twice: a reply with at least this many rows turns on pull-up loading, and the
     * next page number is the count of loaded TradeRecord items divided by it, plus one.
     */
    static final int PAGE_SIZE_TRADE = 20;
    private View rootView;
    PullToRefreshListView listView;
    private ScrollSwipeRefreshLayout mRefreshLayout;
    private ListAdapter adapter = null;
    /**
     * Mixed list holding String date headers (the first ten characters of tradeTime) interleaved
     * with TradeRecord items; it is left raw so both kinds fit, and the adapter tells them apart
     * by class.
     */
    private ArrayList records;

    /**
     * titles and selectTypes are parallel arrays: a popup position indexes titles for display and
     * selectTypes for the request's type value, so both must keep the same order and length.
     */
    private String[] titles = new String[]{"充值", "申购", "退款", "提现", "赎回", "全部"};
    private String[] selectTypes = new String[]{"charge", "purchase", "refund", "cash", "redeem", "all"};
    /**
     * Filter sent as the "type" parameter on every request; it starts as "all", which matches the
     * popup's default of the last position.
     */
    private String type = "all";

    private GridPopWindow typeSelect;


    /**
     * Caches one row's child views so recycled rows skip findViewById; myGrad is the type label's
     * background, recolored per row.
     */
    class ViewHolder {
        TextView typeTxt;
        TextView statesTxt;
        TextView nameTxt;
        TextView amountTxt;
        TextView timeView;
        View viewDivider;
        GradientDrawable myGrad;
    }
    /**
     * One parsed server row; imgwords starts empty and is overwritten when the row is parsed.
     */
    class TradeRecord{
        TradeRecord(){
            imgwords = "";
        }
        public String type;
        public String status;
        public long amount;
        public String time;
        public String formatAmt;
        public String porductName;
        public String imgwords;//图上的文字
    }

    public TradeRecordsFragment(){
        mTitle = "交易记录";
    }

    /**
     * Swiping the given view group down reloads from page 1, replacing the current list.
     */
    private void initSwipRefresh(ViewGroup view){
        mRefreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
        mRefreshLayout.setViewGroup(view);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
        records = new ArrayList(PAGE_SIZE_TRADE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inflated once and reused when the view is recreated; it is removed from any
        // old parent first, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_nodivider, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        /*SwipeRefreshLayout的设置*/
        initSwipRefresh(listView);
        listView.setOnScrollListener(new ScrollSwipeRefreshLayout.SwpipeListViewOnScrollListener(mRefreshLayout) {
        });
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
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be a HomeActivity.
        HomeActivity homeActivity = (HomeActivity)getActivity();
        homeActivity.disableRightButton();
        initTypeSelect(homeActivity);
        // Every resume reloads page 1 with the current type filter, so returning to the screen
        // discards any extra pages loaded earlier.
        loadData(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        final HomeActivity homeActivity = (HomeActivity)getActivity();
        // Hides the selector arrow and disables the title click, undoing what initTypeSelect
        // turned on in onResume.
        homeActivity.typeSelectView().setVisibility(View.GONE);
        homeActivity.titleContentView().setEnabled(false);
    }

    private void initTypeSelect(final HomeActivity homeActivity){
        // PosY is a static field of GridPopWindow, so this value, 6% of the area height, applies
        // to every popup that reads it.
        GridPopWindow.PosY = (int) (TTTools.getAreaOne(homeActivity).mHeight *0.06);
        homeActivity.typeSelectView().setVisibility(View.VISIBLE);
        homeActivity.typeSelectView().setImageResource(R.drawable.select_down);
        homeActivity.titleContentView().setEnabled(true);
        homeActivity.titleContentView().setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                //当select mode未初始化 首次点击时初始化
                if (typeSelect == null) {
                    // The popup is built lazily on the first tap and kept for later taps;
                    // clickPosition is set only here, to the last title.
                    typeSelect = new GridPopWindow(getActivity(), R.style.paydialog, 0);
                    typeSelect.clickPosition = titles.length - 1;//默认显示
                }
                // Titles, highlight color and item listener are reassigned on every tap, so the
                // listener always refers to this fragment's current state.
                typeSelect.titles = titles;
                typeSelect.clickDrawable = R.color.ttorange;
                typeSelect.listner = new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a type reloads from page 1 and turns pull-up loading back on;
                        // the reply may turn it off again if the page is short.
                        type = selectTypes[position];
                        loadData(true);
                        setLoadMore();
                    }
                };
                typeSelect.showDialog();
                // The arrow points up while the popup is open and back down when it is dismissed.
                homeActivity.typeSelectView().setImageResource(R.drawable.select_up);
                typeSelect.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        homeActivity.typeSelectView().setImageResource(R.drawable.select_down);
                    }
                });
            }
        });
    }

    /**
     * 设置加载更多
     */
    private void setLoadMore() {
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);//设置滑动
        listView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));

        // 上拉刷新
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 重新刷新
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                // A pull from the start reloads the first page and keeps the mode at
                // pull-from-end.
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 加载更多
                loadData(false);
            }
        });
    }

    /**
     * Shows the empty view; the invite text and button appear only while hasRecords is false. For
     * example, if an earlier load in this fragment returned rows and a later filter returns none,
     * the button stays hidden.
     */
    private void setEmptyView() {
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        TextView title1 = (TextView) rootView.findViewById(R.id.title1);
        Button button = (Button) rootView.findViewById(R.id.button);
        TextView title2 = (TextView)rootView.findViewById(R.id.title2);
        title1.setText("您还没有相关的记录");
        title2.setText("可以去看看有哪些惊喜哦");
        button.setText("我要投资");
        if (!hasRecords){
            title2.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    HomeActivity homeActivity = (HomeActivity)getActivity();
                    // The button returns to the root fragment and switches to tab 1.
                    homeActivity.popToRootFragment();
                    homeActivity.setSelectedTabIndex(1);
                }
            });
        }
        else{
            button.setVisibility(View.GONE);
            title2.setVisibility(View.GONE);
        }
    }

    /**
     * 移除加载更多
     */
    private void removeLoadMore() {
        // DISABLED turns off pulling from both ends, so no further pages can be requested until
        // setLoadMore runs again.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * Set true once any reply has rows and never reset here; setEmptyView reads it.
     */
    boolean hasRecords = false;
    /**
     * Scans backward for the newest date header, so an appended page continues the current day
     * without repeating its header; when there is none the first new row gets a header.
     */
    private String getLastDate(){
        if (records.size() == 0){
            return "";
        }
        for (int i=records.size()-1;i>=0;i--){
            if (String.class.isInstance(records.get(i))){
                return (String)records.get(i);
            }
        }
        return "";
    }
     protected void loadData(final boolean up){
        String path = "/user/querytradelist";
        HashMap<String, String> params = new HashMap<String, String>();
        // 只统计交易记录，不计日期标题
        int recordCount = 0;
        for (Object item : records) {
            if (item instanceof TradeRecord) {
                recordCount++;
            }
        }
        final int page = recordCount / PAGE_SIZE_TRADE + 1;
        if (up){
            // A refresh always asks for page 1, whatever is loaded.
            params.put("pindex", "1");
        }
        else{
            params.put("pindex", "" + page);
        }
        params.put("type", type);
        TTDataModel.request(path, params, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                // Both refresh indicators are stopped before parsing, so they also stop when
                // parsing fails.
                listView.onRefreshComplete();
                mRefreshLayout.setRefreshing(false);
                try{
                    JSONArray arr = response.getJSONArray("rows");
                    if (arr.length() > 0)
                        hasRecords = true;
                    //如果首次加载没有内容 显示空
                    if ((up || page == 1) && arr.length() == 0){
                        records.clear();
                        adapter.notifyDataSetChanged();
                        setEmptyView();
                        return;
                    }

                    if (up){
                        // The old list is cleared only once the reply arrives, so it stays visible
                        // while the request is pending.
                        records.clear();
                    }
                    String lastDate = getLastDate();
                    for (int i=0;i<arr.length();i++){
                        JSONObject rowJson = arr.getJSONObject(i);
                        TradeRecord record = new TradeRecord();
                        // getString and getLong throw on a missing key, which ends parsing at that
                        // row: earlier rows stay in records and the catch notifies the adapter.
                        record.type = rowJson.getString("type");
                        record.status = rowJson.getString("status");
                        record.amount = rowJson.getLong("amount");
                        record.time = rowJson.getString("tradeTime");
                        record.formatAmt = rowJson.getString("formatAmt");//格式化后的金额
                        record.porductName = rowJson.getString("porductName");
                        record.imgwords = rowJson.getString("imgwords");//图上的文字
                        // Rows are grouped by the first ten characters of tradeTime, and a header
                        // is added whenever that differs from the previous row's. Rows of one day
                        // therefore get a single header only if they arrive together.
                        String date = record.time.substring(0, 10);
                        if (lastDate.compareTo(date) != 0){
                            lastDate = date;
                            records.add(date);
                        }
                        records.add(record);
                    }
                    // A full page of 20 or more rows suggests more may follow, so pull-up is
                    // enabled; a shorter page disables it.
                    if (arr.length() >= PAGE_SIZE_TRADE){
                        setLoadMore();
                    }
                    else {
                        removeLoadMore();
                    }
                    adapter.notifyDataSetChanged();
                }
                catch (JSONException e){
                    // Notifies anyway so rows parsed before the failing one are shown.
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                // Errors stop both indicators and show the message; records is left as it was.
                mRefreshLayout.setRefreshing(false);
                listView.onRefreshComplete();
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {
                mRefreshLayout.setRefreshing(false);
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Caches child lookups in a SparseArray kept as the view's tag: the first call per id runs
     * findViewById and later calls read the cache. The tag must be null or a SparseArray, or the
     * cast throws.
     */
    public static <T extends View> T getAdapterView(View convertView, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            convertView.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = convertView.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }

    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads records directly, so this null is not used for rendering.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public ListAdapter(Context con) {
            mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object objrecord = records.get(position);
            final ViewHolder holder;
            // A recycled row carries its ViewHolder as its tag; a new row is inflated and gets
            // one.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_traderecord, null);
                holder = new ViewHolder();
                holder.typeTxt = (TextView) convertView.findViewById(R.id.text_type);
                holder.statesTxt = (TextView) convertView.findViewById(R.id.text_status);
                holder.nameTxt = (TextView) convertView.findViewById(R.id.text_name);
                holder.amountTxt = (TextView) convertView.findViewById(R.id.text_amount);
                holder.timeView = (TextView) convertView.findViewById(R.id.text_time);
                holder.viewDivider = convertView.findViewById(R.id.short_divider);
                // The cast requires the type label's background in list_item_traderecord to be a
                // GradientDrawable.
                holder.myGrad = (GradientDrawable)holder.typeTxt.getBackground();
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }

            // Date header rows hide every view except the name and divider. Every property is set
            // in both branches, because a recycled view may last have shown the other kind of row.
            if (String.class.isInstance(objrecord)){
                String dateText = objrecord.toString();
                // Takes characters 0–3, 5–6 and 8–9 of a yyyy-MM-dd string, skipping the
                // separators at 4 and 7, so headers must keep that layout.
                holder.nameTxt.setText(dateText.substring(0, 4) + "年" + dateText.substring(5, 7) + "月" + dateText.substring(8, 10) + "日");
                convertView.setBackgroundResource(R.color.background);
                holder.nameTxt.setTextColor(getResources().getColor(R.color.gray));
                holder.nameTxt.setPadding(0, 10, 0, 10);
                holder.viewDivider.setVisibility(View.VISIBLE);
                holder.typeTxt.setVisibility(View.GONE);
                holder.statesTxt.setVisibility(View.GONE);
                holder.amountTxt.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
            }
            else {
                convertView.setBackgroundResource(R.drawable.list_item_no_divider_selector);
                holder.nameTxt.setTextColor(getResources().getColor(R.color.ttblack));
                holder.nameTxt.setPadding(0, 0, 0, 0);
                holder.typeTxt.setVisibility(View.VISIBLE);
                holder.statesTxt.setVisibility(View.VISIBLE);
                holder.amountTxt.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.VISIBLE);
                TradeRecord record = (TradeRecord)objrecord;
                if(record != null) {
                    holder.statesTxt.setText(record.status);
                    String startString = record.type + "  ";
                    // The type is followed by two spaces and the product name; only the
                    // product-name span is grayed, from the end of startString to the end of the
                    // text.
                    holder.nameTxt.setText(TTStringTools.setStringColor(new SpannableString(startString + record.porductName), Color.GRAY, startString.length(), (startString + record.porductName).length()));

                    // The default color is kept for any type that matches none of the listed
                    // labels, the same color the last branch sets.
                    String color = "#cedd50";
                    if (record.type.compareTo("申购") == 0){
                        color = "#fa784b";
                    }
                    else if (record.type.compareTo("赎回") == 0){
                        color = "#8fc94c";
                    }
                    else if (record.type.compareTo("退款") == 0){
                        color = "#b7b7b7";
                    }
                    else if (record.type.compareTo("充值") == 0){
                        color = "#fdb840";
                    }
                    else if (record.type.compareTo("提现") == 0 || record.type.compareTo("夺宝") == 0){
                        color = "#cedd50";
                    }

                    holder.typeTxt.setText(record.imgwords);
                    holder.myGrad.setColor(Color.parseColor(color));
                    holder.amountTxt.setTextColor(Color.parseColor(color));
                    // A status equal to the fixed failure label is shown gray; any other status
                    // takes the type's color.
                    if ("失败".compareTo(record.status) == 0){
                        holder.statesTxt.setTextColor(getResources().getColor(R.color.gray));
                    }
                    else {
                        holder.statesTxt.setTextColor(Color.parseColor(color));
                    }

                    holder.amountTxt.setText(record.formatAmt);
                    //改变括号内的文字的大小
                    try {
                        // Shrinks the bracketed part to 12dp. For "+5.00(x)", '(' is at 5 and ')'
                        // at 7, so end is 8 and characters 5–7 shrink. The rebuilt string equals
                        // formatAmt, and any exception leaves the plain text set above.
                        if (record.formatAmt.contains("(") && record.formatAmt.contains(")")){
                            int start = record.formatAmt.indexOf('(');
                            int end = record.formatAmt.indexOf(')') + 1;
                            String fomatAmt = record.formatAmt.substring(start, end);
                            fomatAmt = record.formatAmt.substring(0, start) + fomatAmt + record.formatAmt.substring(end, record.formatAmt.length());
                            holder.amountTxt.setText(TTStringTools.setStringSize(new SpannableString(fomatAmt), WidgetUtil.Dp2Px(getActivity(), 12), start, end));
                        }
                    }
                    catch (Exception e){

                    }
                    String time = "";
                    // Requires more than 16 characters and takes characters 11–15, the HH:mm part
                    // of a "yyyy-MM-dd HH:mm..." value; shorter or empty times show nothing.
                    if (!TextUtils.isEmpty(record.time) && record.time.length() > 16){
                        time = record.time.substring(11, 16);
                    }
                    holder.timeView.setText(time);

                    // The divider is hidden when the next item is a date header, and shown before
                    // another record and on the last row.
                    if (position < records.size() - 1 ){
                        if (String.class.isInstance(records.get(position+1))){
                            holder.viewDivider.setVisibility(View.GONE);
                        }
                        else {
                            holder.viewDivider.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.viewDivider.setVisibility(View.VISIBLE);
                    }
                }
            }

            return convertView;
        }
    }

}
