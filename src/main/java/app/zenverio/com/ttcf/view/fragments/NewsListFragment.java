/*
 * Shows a paged list of entries fetched from the server and opens a tapped entry's page in a web
 * view. Refreshing is possible three ways: the swipe layout, pulling the list, or the right
 * button. Each path ends in loadData, which asks for one page of entries. The reply either
 * replaces or extends the shared records list that the adapter draws from. The newsType string
 * picks the request's activity parameter, the row layout and the web page title.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends TTListFragment {

	private ListAdapter adapter = null;
	private PullToRefreshListView listView;
	private ScrollSwipeRefreshLayout refreshLayout;
	private View rootView;
	/**
	 * The default "dymic" is sent as the activity parameter, and onListItemClick checks for it to
	 * choose the "最新动态" title.
	 */
	private String newsType = "dymic";

	public NewsListFragment() {
		mTitle = "发现";
	}

	@SuppressLint("ValidFragment")
	public NewsListFragment(String newsType) {
		mTitle = "发现";
		this.newsType = newsType;
	}

	@SuppressLint("ValidFragment")
	public NewsListFragment(String newsType, String title) {
		mTitle = title;
		this.newsType = newsType;
	}

	/**
	 * Must run after listView is assigned, because the list is handed to the swipe layout as its
	 * scroll target and gets the layout's scroll listener.
	 */
	private void initSwipRefresh() {
		refreshLayout = (ScrollSwipeRefreshLayout) rootView
				.findViewById(R.id.SwipeRefresh);
		refreshLayout.setViewGroup(listView);
		refreshLayout.setOnRefreshListener(refreshListener);
		listView.setOnScrollListener(new ScrollSwipeRefreshLayout.SwpipeListViewOnScrollListener(
				refreshLayout));
	}

	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Going back to PULL_FROM_END turns load-more back on in case removeLoadMore disabled
			// it after a short page.
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			loadData(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ListAdapter(getActivity());
		setListAdapter(adapter);
		// records is created here, before onCreateView and onResume read it; the adapter draws
		// from this same list.
		records = new ArrayList<News>(20);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreations, so the list state survives switching
		// away from this fragment and back.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_list_divider, null);
		}
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.pull_refresh_list);
		initSwipRefresh();
		setRefreshList();
		// A reused rootView may still belong to its old container, and adding a view that already
		// has a parent throws IllegalStateException, so it is detached first.
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeView(rootView);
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
		if (TTTools.isFastDoubleClick()) {
			return;
		}

		HomeActivity da = (HomeActivity) getActivity();
		WebViewFragment webView = new WebViewFragment();
		if ("dymic".equals(newsType)) {
			webView.setTitle("最新动态");
		} else {
			webView.setTitle("系统消息");
		}
		// list positions are shifted by one by the pull-to-refresh header
		News n = records.get(position - 1);
		// The read flag changes only locally; the row turns gray the next time the adapter is
		// notified, for example in onResume.
		n.read = "Y";
		// The session's uid, token and user type are appended as query parameters, so n.url is
		// expected to already contain a '?'. The page is only pushed when n.url is non-empty.
		String url = n.url + "&Uid=" + TTRequest.uid + "&Token="
				+ TTRequest.token + "&Usertype=" + TTRequest.usertype;
		if (!TextUtils.isEmpty(n.url)) {
			Bundle bundle = new Bundle();
			bundle.putString("WEB_URL", url);
			webView.setArguments(bundle);
			da.pushFragment(webView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		rootView.findViewById(R.id.activity_titleBar).setVisibility(View.GONE);
		// An empty list on resume triggers a first load of page 1; otherwise the list is redrawn
		// so rows marked read show in gray.
		if (records.size() == 0) {
			loadData(false);
		} else if (records.size() > 0) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onRightButtonClicked() {
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// Shows the spinner and scrolls to the top, then after 500 ms runs the same refresh path
		// as a swipe.
		refreshLayout.setRefreshing(true);
		listView.getRefreshableView().smoothScrollToPosition(0);
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshListener.onRefresh();
			}
		}, 500L);
	}

	private void setRefreshList() {
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				loadData(false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(true);
			}
		});
	}

	private void removeLoadMore() {
		// DISABLED hides the bottom load-more gesture until a top refresh sets the mode to
		// PULL_FROM_END again.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public ListAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(int position, View view, ViewGroup parent) {
			// A fragment's newsType never changes, so recycled rows always come from the same
			// layout. The "message" type shows a read/unread icon, and every other type loads
			// n.image into the ImageView.
			if (newsType.compareTo("message") == 0) {
				if (view == null) {
					view = mInflater.inflate(R.layout.list_item_message, null);
				}
			} else {
				if (view == null) {
					view = mInflater.inflate(R.layout.list_item_news, null);
				}
			}

			News n = records.get(position);

			TextView titleView = (TextView) view.findViewById(R.id.title);
			titleView.setText(n.title);
			TextView dateView = (TextView) view.findViewById(R.id.date);
			// Keeps the first ten characters of createtime, so every createtime must be at least
			// ten characters long.
			dateView.setText(n.date.substring(0, 10));
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			// Only the exact value "Y" counts as read and grays the title; any other value shows
			// it in black.
			if (n.read.compareTo("Y") == 0) {
				if (newsType.compareTo("message") == 0) {
					imageView.setImageResource(R.drawable.icon_msg_read);
				}
				titleView.setTextColor(getResources().getColor(R.color.gray));
			} else {
				if (newsType.compareTo("message") == 0) {
					imageView.setImageResource(R.drawable.icon_msg_unread);
				}
				titleView.setTextColor(getResources().getColor(R.color.ttblack));
			}
			if (newsType.compareTo("message") != 0) {
				ImageLoader.getInstance().displayImage(n.image, imageView,
						animateFirstListener);
			}
			return view;
		}

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * The list is static, so it is shared by every adapter in the process. An image URI fades
		 * in only the first time it loads, and later displays appear without animation.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	private ArrayList<News> records;

	class News {
		public String date;
		public String image;
		public String title;
		public String url;
		public String read;
	}

	/**
	 * Both the requested page size and the end-of-data test use this value.
	 */
	private static final int PAGE_SIZE_NEWS = 10;

	protected void loadData(final boolean loadMore) {
		String uri = "/activity/activity_list";
		HashMap<String, String> param = new HashMap<String, String>();
		if (loadMore) {
			// The next page number comes from how many records are held, e.g. 20 records / 10 + 1
			// asks for page 3.
			param.put("page", "" + (records.size() / PAGE_SIZE_NEWS + 1));
		} else {
			param.put("page", "" + 1);
		}
		param.put("size", "" + PAGE_SIZE_NEWS);
		param.put("activity", newsType);
		TTDataModel.request(uri, param, new TTDataModel.TTRequestListener() {

			@Override
			public void onRecv(JSONObject response) {
				// Each callback stops both refresh indicators and calls onRightButtonFinished, so
				// no spinner is left running whatever the outcome.
				listView.onRefreshComplete();
				refreshLayout.setRefreshing(false);
				onRightButtonFinished();
				try {
					JSONArray arr = response.getJSONArray("rows");
					if (!loadMore) {
						// The clear happens only after "rows" has been read, so a reply without
						// rows keeps the old list. A parse failure partway through the loop leaves
						// the rows already added in place.
						records.clear();
					}
					for (int i = 0; i < arr.length(); i++) {
						JSONObject j = arr.getJSONObject(i);
						News n = new News();
						n.title = j.getString("title");
						n.image = j.getString("image");
						n.url = j.getString("url");
						n.date = j.getString("createtime");
						n.read = j.getString("read");
						records.add(n);
					}
					// Fewer rows than the page size, e.g. 7 of 10, marks the last page and stops
					// further pull-up loading.
					if (arr.length() < PAGE_SIZE_NEWS) {
						removeLoadMore();
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNetworkErr() {
				listView.onRefreshComplete();
				refreshLayout.setRefreshing(false);
				onRightButtonFinished();
			}

			@Override
			public void onError(String err) {
				listView.onRefreshComplete();
				refreshLayout.setRefreshing(false);
				onRightButtonFinished();
				// Only this error path tells the user what went wrong; a network failure just
				// stops the indicators.
				TTTools.showToast(TTApplication.getAppContext(), err);
			}
		});
	}
}
