/*
 * Shows a paged list of profit records fetched from "/user/queryprofitlist" in a pull-to-refresh
 * list that sits inside a swipe-refresh layout. A swipe from the top, or a resume while no records
 * are held, calls loadData(false) to reload from page one. A pull from the list's end calls
 * loadData(true) to ask for the page after the records already held. Each response is parsed into
 * ProfitRecord objects in the shared records list, and ListAdapter reads straight from that list,
 * so each change to it is followed by notifyDataSetChanged. A page shorter than twenty rows turns
 * load-more off, and an empty reload shows a placeholder.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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

public class ProfitFragment extends TTListFragment {

    /**
     * Created in onCreate, before any view exists; it keeps no data of its own and reads records
     * directly.
     */
    private ListAdapter adapter=null;
    /**
     * Holds ProfitRecord objects in response order; its size drives both the adapter's row count
     * and the next page number in loadData.
     */
    private ArrayList records;
    /**
     * Rows per page, used both to derive the next page index and to detect the last page.
     */
    private static final int PAGE_SIZE_PROFIT=20;
    private PullToRefreshListView listView;
    private View rootView;
    /**
     * Optional filter that the caller sets before loading; while it is null, no product or cycle
     * parameter is sent.
     */
    public AssetsItem asset;
    private ScrollSwipeRefreshLayout mRefreshLayout;

    /**
     * Must run after rootView is inflated, since the layout is looked up there; a swipe from the
     * top reloads from page one instead of appending.
     */
    private void initSwipRefresh(ViewGroup view) {

        mRefreshLayout = (ScrollSwipeRefreshLayout)rootView.findViewById(R.id.SwipeRefresh);
        mRefreshLayout.setViewGroup( view);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadData(false);
            }
        });
    }

    public ProfitFragment() {
        super();
        mTitle = "收益记录";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 使用自定义的Adapter
        adapter=new ListAdapter(getActivity());
        setListAdapter(adapter);
        records=new ArrayList(PAGE_SIZE_PROFIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across view recreations, so the list and its loaded rows
        // survive, for example when the fragment comes back from the back stack.
        if(rootView==null) {
            rootView=inflater.inflate(R.layout.fragment_list_nodivider, null);
        }
        // A kept view may still be attached to its old container, and Android throws
        // IllegalStateException when a view that already has a parent is added again.
        ViewGroup p = (ViewGroup)rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }
        listView = (PullToRefreshListView)rootView.findViewById(R.id.pull_refresh_list);
        // The swipe layout is set up before the scroll listener below because that listener is
        // constructed with mRefreshLayout, which is null until this call.
        initSwipRefresh(listView);
        listView.setOnScrollListener(new ScrollSwipeRefreshLayout.SwpipeListViewOnScrollListener(mRefreshLayout) {
                             }); // end of 	listView.setOnScrollListener

        setRefreshList();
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

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading only when the list is empty keeps the pages already fetched when the user
        // returns to this screen.
        if(records.size()==0) {
            loadData(false);
        }
    }

    private  void setRefreshList() {
        // Only the pull from the end is enabled on the list itself, so it acts as load-more, while
        // reloading from the top is left to the swipe layout.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }
        });

    }

    private void setEmptyView() {

        // Called only when a reload returns no rows; it registers the placeholder and fills its
        // two texts and its button.
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        TextView titleView1=((TextView)rootView.findViewById(R.id.title1));
        titleView1.setText("您还没有相关的投资收益记录");
        TextView titleView2=((TextView)rootView.findViewById(R.id.title2));
        titleView2.setText("可以去看看有哪些惊喜哦");



        Button button=(Button)rootView.findViewById(R.id.button);
        button.setText("我要投资");
        button.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The host must be a HomeActivity; the button clears the fragment stack back to
                // its root and then selects tab index 1.
                HomeActivity h=(HomeActivity)getActivity();
                h.popToRootFragment();
                h.setSelectedTabIndex(1);
            }
        });
    }


    /**
     * One parsed row; amount keeps the raw "amount" value, which is shown through
     * TTStringTools.cent2Yuan, and profitDate is shown as received.
     */
    class ProfitRecord {
        public long  amount;
        public String profitDate;
    };




    protected void loadData(final boolean more){
        String uri="/user/queryprofitlist";
        HashMap<String,String> params=new HashMap<String,String>();
        // Integer division gives the page after the ones held: 0 records give page 1, 40 give page
        // 3, and 45 also give page 3; only load-more sends it.
        final int currentPage=records.size()/PAGE_SIZE_PROFIT+1;
        if(more==true)
            params.put("pindex", ""+currentPage);
        if(asset!=null){

            // A cycle of -1 sends only cycle "1" with no product id; any other cycle sends the
            // asset's product id together with its own cycle.
            if(asset.cycle!=-1) {
                params.put("productid", "" + asset.productID);
                params.put("cycle", "" + asset.cycle);
            }else{
                params.put("cycle","1");
            }
        }


        TTDataModel.request(uri,params, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                // Both spinners are stopped first so that neither stays visible after a parse
                // failure or an early return on an empty page.
                listView.onRefreshComplete();
                mRefreshLayout.setRefreshing(false);
                try {
                        if (more == false)
                        {
                            records.clear();
                            // Resetting the mode turns load-more back on after an earlier short
                            // page may have disabled it.
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        }
                        JSONArray jsonRows=response.getJSONArray("rows");
                        // An empty first page, or an empty reload, shows the empty view and
                        // returns once the adapter is told the list is empty.
                        if (more == false || currentPage == 1)
                        {
                            // This branch also runs for a load-more while fewer than twenty
                            // records are held, because currentPage is then 1, so the returned
                            // page replaces the list.
                            records.clear();
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            if (jsonRows.length() == 0) {
                                adapter.notifyDataSetChanged();
                                setEmptyView();
                                return;
                            }
                        }
                        for (int i = 0; i < jsonRows.length(); i++) {
                            JSONObject itemObject = jsonRows.getJSONObject(i);
                            ProfitRecord profitRecord = new ProfitRecord();
                            // getLong and getString throw JSONException when a field is missing,
                            // which ends the loop and goes to the catch below.
                            profitRecord.amount=itemObject.getLong("amount");
                            profitRecord.profitDate=itemObject.getString("profitDate");
                            records.add(profitRecord);
                        }
                        // A short page marks the end: 20 rows keep pull-up on and 7 rows turn it
                        // off; if the last page had exactly 20 rows, the next pull returns 0 rows
                        // and turns it off then.
                        if (jsonRows.length() < PAGE_SIZE_PROFIT) {
                            listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // Rows parsed before the failure stay in records, and the adapter is
                        // notified of them.
                        adapter.notifyDataSetChanged();
                        e.printStackTrace();
                    }

            }

            @Override
            public void onError(String msg) {
                listView.onRefreshComplete();
                mRefreshLayout.setRefreshing(false);

                // The listener's message is shown as a toast through the application context,
                // which stays usable even when this fragment has been detached.
                TTTools.showToast(TTApplication.getAppContext(), msg);

            }

            @Override
            public void onNetworkErr() {
                // A network failure only stops the spinners, and the list keeps whatever it showed
                // before.
                listView.onRefreshComplete();
                mRefreshLayout.setRefreshing(false);

            }
        });
    }

    // 自定义的Adapter
    class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        public ListAdapter(Context context)
        {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            // The adapter holds no copy, so this count only reaches the ListView through the
            // notifyDataSetChanged calls that follow each change to records.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set again for each position, not only
            // when a row is first inflated.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.list_item_profitrecord, null);

            }


            ProfitRecord record= (ProfitRecord)records.get(position);
            if(record!=null){



                TextView typeView=(TextView)convertView.findViewById(R.id.type);
                // The badge's background in list_item_profitrecord must be a GradientDrawable or
                // this cast fails; every row is tinted the same green, which needs the fragment to
                // be attached for getResources.
                GradientDrawable myGrad=( GradientDrawable)typeView.getBackground();
                myGrad.setColor(getResources().getColor(R.color.green));


                TextView amountView=(TextView)convertView.findViewById(R.id.text_amount);
                amountView.setText(TTStringTools.cent2Yuan(record.amount));




                TextView timeView=(TextView)convertView.findViewById(R.id.text_time);
                timeView.setText(record.profitDate);


                // 最后一项不显示分隔线
                if(position==records.size()-1) {
                    // Both branches are needed because a recycled row may still carry the divider
                    // state of the item it showed last.
                    convertView.findViewById(R.id.short_divider).setVisibility(View.INVISIBLE  );
                } else {
                    convertView.findViewById(R.id.short_divider).setVisibility(View.VISIBLE);
                }






            }

            return convertView;
        }
    }

}
