/*
 * Shows the user's asset holdings as one scrolling list, fetched from the server on every resume
 * and on swipe-to-refresh. loadData fills two record lists, each a String header row followed by
 * AssetsItem rows, and writes wallet totals into the shared TTDataModel.assets. The inner
 * ListAdapter maps list indexes onto those lists, and onListItemClick repeats that mapping to
 * choose which fragment to push. When typeFromWhere is 0, two wallet rows come before the records
 * and floating products are loaded; otherwise only fixed-term records appear.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.BorderProgressBarView;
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

public class AssetListFragment extends TTListFragment
{
	private View rootView = null;
	/**
	 * Floating-product rows: a "活期产品" header String followed by AssetsItem entries, or empty.
	 * Filled only when typeFromWhere is 0, and shown before the fixed rows.
	 */
	private ArrayList recordsUnfixed;
	/**
	 * Fixed-term rows: a "定期产品" header String followed by AssetsItem entries when the server
	 * returns any, else empty.
	 */
	private ArrayList recordsFixed;
	private ListAdapter adapter = null;
	private ScrollSwipeRefreshLayout refreshLayout;
    private PullToRefreshListView listView;
	/**
	 * 0 selects the full layout with the two wallet rows and floating products; any other value
	 * drops those, and 1 also shows cumulative fixed profit on the fixed header.
	 */
	public int typeFromWhere = 0;
	public AssetsItem asset;

	public AssetListFragment()
	{
		mTitle = "我的资产";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		adapter = new ListAdapter(getActivity());
		setListAdapter(adapter);
		recordsFixed = new ArrayList(20);
		recordsUnfixed = new ArrayList(20);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The inflated view is kept across view recreation, so the list keeps its rows; child
		// views are still looked up again each time.
		if (rootView == null ) 
		{
			rootView = inflater.inflate(R.layout.fragment_list_divider, null);
		}
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        // The list's own pull-to-refresh starts off; refreshing is driven by the surrounding swipe
        // layout.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        initSwipRefresh();

		// A cached root view may still sit in the previous container, and Android allows a view
		// only one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) 
		{
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// A second tap that arrives too soon after the first is ignored.
		if (TTTools.isFastDoubleClick()) return;

		HomeActivity h = (HomeActivity)getActivity();
		DebtIncomeFragment di = new DebtIncomeFragment();
		AssetsItem item = null;
		// Click positions run one ahead of adapter indexes, so with the wallet rows present index
		// = position - 2 and the record slot is index - 1. Example: position 4 gives index 2,
		// which is recordsUnfixed.get(1), the first floating product.
		int index = (position-2);
		if (typeFromWhere != 0) 
		{
			index = position;
		}
		else
		{
			// Position 1 is the wallet separator and position 2 the wallet card, which opens the
			// wallet screen instead of a detail page.
			if (position == 1) return; //"零钱宝"
			if (position == 2) //零钱宝产品
			{
				WalletFragment wallet = new WalletFragment();
				h.pushFragment(wallet);
				return;
			}
		}

		try 
		{
			//分割条不响应
			if (recordsUnfixed.size()>0 &&
                    recordsUnfixed.size()>(index-1))//活期产品
			{
				// Index 1 maps to slot 0, the "活期产品" header, which does nothing.
				if (index == 1) return; //"活期产品"
				item = (AssetsItem)recordsUnfixed.get(index-1);
			}
			else if(recordsFixed.size()>0 &&
                    recordsFixed.size() > (index-recordsUnfixed.size()-1))
			{
				// Fixed slot = index - floating size - 1, and its slot 0 is the "定期产品" header.
				// Example: 3 floating rows and index 5 give recordsFixed.get(1), the first fixed
				// product; index 4 is the header and returns.
				if (index == recordsUnfixed.size() + 1) return;
				item = (AssetsItem)recordsFixed.get(index-recordsUnfixed.size()-1);
				// Products still raising funds (status 0, labelled 募集中) open no detail page.
				if (item.status == 0) return;
			}

			// item stays null when the index falls in neither list; an exception inside this block
			// is printed rather than propagated.
			if (item != null) 
			{
				di.mTitle = item.productName;
				Bundle bundle = new Bundle();  
			    // The detail fragment receives the record through its arguments bundle under the
			    // key "ASSET".
			    bundle.putSerializable("ASSET",item);
			    di.setArguments(bundle);
				h.pushFragment(di);
			}
		} catch (Exception ex) {ex.printStackTrace();}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Every resume sends a fresh request, so figures are refetched whenever the fragment comes
		// back to the foreground.
		loadData();
	}

	/**
	 * Called only when both product arrays come back empty; it wires the placeholder view and a
	 * button that returns to the root fragment and selects tab 1.
	 */
	private void setEmptyView() {
		listView.setEmptyView(rootView.findViewById(R.id.empty));
		TextView tz = (TextView) rootView.findViewById(R.id.title1);
		tz.setText("您还没有相关的投资记录");
		tz = (TextView) rootView.findViewById(R.id.title2);
		tz.setText("可以去看看有哪些惊喜哦");
		Button but = (Button) rootView.findViewById(R.id.button);
		but.setText("我要投资");
		but.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				HomeActivity h = (HomeActivity) getActivity();
				h.popToRootFragment();
				h.setSelectedTabIndex(1);
			}
		});
	}

	// 下拉刷新初始化
 	private void initSwipRefresh()
 	{
 		refreshLayout=(ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
 		refreshLayout.setViewGroup(listView);
 		refreshLayout.setOnRefreshListener(refreshListener);
        listView.setOnScrollListener(new ScrollSwipeRefreshLayout.SwpipeListViewOnScrollListener(refreshLayout));
 	}
 	 	
 	 	
 	//刷新监听
 	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // A swipe switches the inner list to pull-from-end mode before reloading.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            loadData();
        }
    };

	protected void loadData()
	{
		String url = "/user/queryassetsdetail";
		HashMap<String,String> params = new HashMap<String,String>();
		TTDataModel.request(url, params,new TTDataModel.TTRequestListener() {

			@Override
			public void onRecv(JSONObject objs) {
				// Each callback clears the refreshing spinner, whether the request succeeded,
				// failed or hit a network error.
				refreshLayout.setRefreshing(false);
				try {
					// Wallet totals go into the shared TTDataModel.assets, which the wallet card
					// reads in getView; a missing or non-numeric field is ignored so the product
					// lists still load.
					try {
						TTDataModel.assets.amount = Long.parseLong(objs.getString("amount"));
						TTDataModel.assets.wPreProfit = objs.getString("wPreProfit");
						TTDataModel.assets.wSumProfit = objs.getString("wSumProfit");
					}
					catch(Exception ex){}

					JSONArray arr = objs.getJSONArray("fixed");
					// Both lists are rebuilt from scratch, so repeated loads never duplicate rows.
					recordsFixed.clear();
					recordsUnfixed.clear();
					if (arr.length()>0) recordsFixed.add("定期产品");
					for (int i = 0; i < arr.length(); ++i) 
					{
						JSONObject obj = arr.getJSONObject(i);
						AssetsItem item = new AssetsItem();
						item.productID = obj.getInt("productID");
						item.productName = obj.getString("productName");
						item.investAm = obj.getLong("investAm");
						item.curProfit = obj.getLong("curProfit");
						item.reProfit = obj.getLong("reProfit");
						item.reDays = obj.getInt("reDays");
						item.status = obj.getInt("status");
						item.cycle = obj.getInt("cycle");
						recordsFixed.add(item);
					}
					arr = objs.getJSONArray("unfixed");
					// In non-zero modes floating products are skipped and recordsUnfixed stays
					// empty, which the index math in getView and onListItemClick relies on.
					if (arr.length()>0 && typeFromWhere == 0)
					{
						recordsUnfixed.add("活期产品");
						for (int i = 0; i < arr.length(); ++i) 
						{
							JSONObject obj = arr.getJSONObject(i);
							AssetsItem item = new AssetsItem();
							item.productID = obj.getInt("productID");
							item.productName = obj.getString("productName");
							item.investAm = obj.getLong("investAm");
							item.curProfit = obj.getLong("curProfit");
							item.cycle = obj.getInt("cycle");
							recordsUnfixed.add(item);
						}
					}
					// arr now holds the floating array, so the empty view appears only when both
					// arrays are empty; recordsFixed is empty exactly when the fixed array was.
					if (arr.length() == 0 && recordsFixed.size() == 0)
					{
						setEmptyView();
					}
					// A JSON error in either array leaves the lists partly filled and skips this
					// notification.
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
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
	
	class ListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;

		public ListAdapter(Context context) 
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// Example: mode 0 with 2 floating and 3 fixed products gives 3 + 4 header-inclusive
			// rows plus 2 wallet rows, 9 in all.
			int extraSeparatorCount = 0;
			if (typeFromWhere == 0) 
			{
				extraSeparatorCount = 2;
			}
			return recordsFixed.size()+recordsUnfixed.size() + extraSeparatorCount;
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
		public View getView(int index, View convertView, ViewGroup parent)
		{
			// Every row is inflated fresh; convertView is not reused.
			View vi = null;
			if (index == 0 && typeFromWhere == 0) 
			{
				vi = mInflater.inflate(R.layout.list_item_separator, null);
				TextView t = (TextView) vi.findViewById(R.id.textSeparator);
				t.setText("零钱宝");
				vi.setPadding(0, 10, 0, 0);
				return vi;
			}
			else if (index == 1 && typeFromWhere == 0) 
			{
				vi = mInflater.inflate(R.layout.list_item_asset_current, null);
				Button but = (Button)vi.findViewById(R.id.button_current);
				but.setText("充值");
				but.setOnClickListener(new NoDoubleClickListener() {

					@Override
					public void onNoDoubleClick(View v) {
						HomeActivity h = (HomeActivity)getActivity();
						h.pushFragment(new DepoistFragment());
					}
				});
				TextView tn = (TextView)vi.findViewById(R.id.name);
				tn.setText("零钱宝");
				tn = (TextView)vi.findViewById(R.id.ztje_title);
				tn.setText("零钱宝总额(元)");
				tn = (TextView)vi.findViewById(R.id.ztje);
				// Amounts go through cent2Yuan2 and are then styled by smallTailString with the
				// same arguments used for every amount in this adapter.
				String yuan = TTStringTools.cent2Yuan2(TTDataModel.assets.amount);
				tn.setText(TTStringTools.smallTailString(yuan, 20, 15, 2));
				tn = (TextView)vi.findViewById(R.id.yhsy_title);
				tn.setText("昨日收益(元)");
				tn = (TextView)vi.findViewById(R.id.yhsy);
				// wPreProfit is held as a String and parsed here.
				yuan = TTStringTools.cent2Yuan2(Long.parseLong(TTDataModel.assets.wPreProfit));
				tn.setText(TTStringTools.smallTailString(yuan, 20, 15, 2));
			}
			else 
			{
				// Same mapping as onListItemClick minus one: with the wallet rows present, adapter
				// index 2 is slot 0 of recordsUnfixed; floating slots come first, then fixed slots
				// offset by the floating count.
				int position = (index-2);
				if (typeFromWhere != 0) 
				{
					position = index;
				}
				Object record;
				if (position < recordsUnfixed.size() )//活期产品
				{
					record = recordsUnfixed.get(position);
				}
				else 
				{
					record = recordsFixed.get(position-recordsUnfixed.size());
				}
				
				// String records are section headers.
				if (record instanceof String) 
				{
					vi = mInflater.inflate(R.layout.list_item_separator, null);
					TextView t = (TextView) vi.findViewById(R.id.textSeparator);
					t.setText(record.toString());
					//定期累计收益(元)：0.00
					if ("定期产品".compareTo(record.toString())==0 && typeFromWhere == 1)
					{
						// The label before the amount is 10 characters long, so colouring from
						// offset 10 to the end highlights only the amount.
						String title = "定期累计收益(元)："+TTStringTools.cent2Yuan2(TTDataModel.assets.pSumProfit);
						SpannableString ss = new SpannableString(title);
						t.setText(TTStringTools.setStringColor(ss, getResources().getColor(R.color.ttorange), 10, title.length()));
						TextView t_right = (TextView) vi.findViewById(R.id.textSeparator_right);
						t_right.setText("查看更多");
						t_right.setOnClickListener(new NoDoubleClickListener() {
							
							@Override
							public void onNoDoubleClick(View v) {
								HomeActivity h = (HomeActivity)getActivity();
								ProfitFragment profitFragment = new ProfitFragment();
								// The profit screen gets a placeholder item with productID 0 and
								// cycle -1 rather than a real record.
								AssetsItem asset = new AssetsItem();
								profitFragment.setTitle("定期累计收益");
								asset.productID = 0;
								asset.cycle = -1;
								profitFragment.asset = asset;
			
								h.pushFragment(profitFragment);
							}
						});
					}
				}
				else
				{
					AssetsItem item = (AssetsItem)record;
					// A cycle above 0 selects the fixed-term layout; otherwise the floating layout
					// is used, whose button hands this row's item to WithdrawFragment.
					if (item.cycle>0) 
					{
						vi = mInflater.inflate(R.layout.list_item_asset, null);
					}
					else
					{
						vi = mInflater.inflate(R.layout.list_item_asset_current, null);
						Button but = (Button)vi.findViewById(R.id.button_current);
						but.setOnClickListener(new NoDoubleClickListener() {

							@Override
							public void onNoDoubleClick(View v) {
								HomeActivity h = (HomeActivity)getActivity();
								WithdrawFragment w = new WithdrawFragment();
								w.assets = item;
								h.pushFragment(w);
							}
						});
					}
					TextView tn = (TextView)vi.findViewById(R.id.name);
					tn.setText(item.productName);
					tn = (TextView)vi.findViewById(R.id.ztje);
					String yuan = TTStringTools.cent2Yuan2(item.investAm);
					tn.setText(TTStringTools.smallTailString(yuan, 20, 15, 2));
					tn = (TextView)vi.findViewById(R.id.yhsy);
					yuan = TTStringTools.cent2Yuan2(item.curProfit);
					tn.setText(TTStringTools.smallTailString(yuan, 20, 15, 2));
					BorderProgressBarView progressbar = (BorderProgressBarView)vi.findViewById(R.id.progressbar);
					// Only fixed-term rows fill the expected-profit field.
					if (item.cycle>0) 
					{
						tn = (TextView)vi.findViewById(R.id.dhsy);
						yuan = TTStringTools.cent2Yuan2(item.reProfit);
						tn.setText(TTStringTools.smallTailString(yuan, 20, 15, 2));
					}
					TextView tt = (TextView)vi.findViewById(R.id.status);
					// Status label: hidden for cycle 0 or status 2; status 0 shows 募集中, status 1
					// shows 募集完成 on a sold-out flag; any other status keeps the layout's default.
					if (item.cycle == 0 || item.status == 2 )
					{
						tt.setVisibility(View.GONE);
					}
					else
					{
						if (item.status == 0) 
						{
							tt.setVisibility(View.VISIBLE);
							tt.setText("募集中");
						}
						else if (item.status == 1) 
						{
							tt.setVisibility(View.VISIBLE);
							tt.setText("募集完成");
							tt.setTextColor(0xFFFFFFFF);
							tt.setBackgroundResource(R.drawable.icon_flag_soldout);
						}
					}
					// findViewById returns null when the inflated layout has no progress bar,
					// hence the check; the bar shows only for fixed-term products with status 2,
					// fed with cycle and reDays.
					if (progressbar != null) {
						if (item.cycle > 0 && item.status == 2) {
							progressbar.setVisibility(View.VISIBLE);
							progressbar.cycle = item.cycle;
							progressbar.reDays = item.reDays;
						} else {
							progressbar.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
			return vi;
		}
	}
}
