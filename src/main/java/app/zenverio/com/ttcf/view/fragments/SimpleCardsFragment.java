/*
 * Lists the user's bank cards under a header row; tapping one pushes a VerifyCardFragment holding
 * that card onto HomeActivity. The adapter reads TTDataModel.user.bankCards directly, and each
 * onResume refetches user info and then refreshes the list.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import org.json.JSONObject;

public class SimpleCardsFragment extends TTListFragment
{
	private ListAdapter adapter = null;
	private View rootView = null;

	/**
	 * Row 0 is a fixed header and row p > 0 shows card p - 1, so the count is cards + 1 and an
	 * empty card list still shows the header. Each getView call inflates a new row instead of
	 * reusing convertView.
	 */
	class ListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		public ListAdapter(Context context)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return TTDataModel.user.bankCards.size() + 1;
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
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(position == 0)
			{
				convertView = mInflater.inflate(R.layout.list_item_separator, null);
				TextView tv = (TextView)convertView.findViewById(R.id.textSeparator);
				tv.setText("重新绑定银行卡以找回密码");
				tv.setPadding(0, 30, 0, 10);
			}
			else
			{
				TTDataModel.BankCard card = TTDataModel.user.bankCards.get(position-1);
				convertView = mInflater.inflate(R.layout.list_item_infotext_indicator, null);
				TextView tv = (TextView)convertView.findViewById(R.id.text_title);
				tv.setText(card.bankName + "("+card.cardNum+")");
			}
			return convertView;
		}
	}

	public SimpleCardsFragment()
	{
		mTitle = "找回密码";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ListAdapter(getActivity());
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_list_divider, null);
		}
		// Pull-to-refresh is off; data reloads only in onResume.
		rootView.findViewById(R.id.SwipeRefresh).setEnabled(false);
		// A reused rootView must leave its old parent before it is returned.
		ViewGroup parent = (ViewGroup)rootView.getParent();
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
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		if(TTTools.isFastDoubleClick())
			return;
		// Positions 0 and 1 do nothing and position p opens card p - 2; with three cards, position
		// 4 opens the third.
		int index = position - 2;
		if(index < 0 ) return;
		// The host must be HomeActivity, or the cast throws.
		HomeActivity h = (HomeActivity)getActivity();
		TTDataModel.BankCard card = TTDataModel.user.bankCards.get(index);
		VerifyCardFragment verify = new VerifyCardFragment();
		verify.card = card;
		h.pushFragment(verify);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		loadData();
	}
	/**
	 * Only a successful reply refreshes the list; errors show a toast and network failures are
	 * ignored.
	 */
	protected void loadData()
	{
		TTDataModel.getUserInfo(new TTDataModel.TTRequestListener(){
			@Override
			public void onRecv(JSONObject response)
			{
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(String msg)
			{
				TTTools.showToast(TTApplication.getAppContext(), msg);
			}

			@Override
			public void onNetworkErr()
			{
			}});
	}
}
