/*
 * Shows a fixed seven-row detail list for one debt record: the borrower name comes from
 * debtRecord, the other values from /debt/queryinvestdetail, which is fetched on every resume into
 * this fragment's fields that the adapter reads. debtRecord must be set before onResume, since
 * loadData reads its debtID. The last two rows open a WebViewFragment on the contract or guarantee
 * URL when that URL is not empty.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 债权详情
 */
public class DebtDetailFragment extends TTListFragment {
    /**
     * Row titles in display order; getCount, getView and onListItemClick all rely on it, with rows
     * 5 and 6 being the link rows.
     */
    private static final String[] TITLE_ARRAY = {"借款人", "身份证号", "借款金额",
                        "借款天数", "预计还款日", "查看合同", "保证方式"};

    private View rootView;
    private ListAdapter adapter = null;
    /**
     * These start empty, and borrAmount at 0, so the rows render blank until the reply fills them
     * in.
     */
    String borrIdnum="";
    String borrDays="";
    String repayDate="";
    String contractUrl="";
    String guarantUrl="";
    long borrAmount=0;

    public DebtFragment.DebtRecord debtRecord;

    public DebtDetailFragment(){
        this.mTitle="债权明细";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is set in onCreate, before the view exists; it reads the fields above, so it
        // shows empty values until loadData finishes.
        adapter = new ListAdapter(this.getActivity());
        this.setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused afterwards; it is detached from any earlier
        // parent below before being returned.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.fragment_user,null);
        }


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
        if(TTTools.isFastDoubleClick())
            return;

        // The host activity is cast to HomeActivity to push the web view.
        HomeActivity h = (HomeActivity)this.getActivity();
        WebViewFragment web = new WebViewFragment();

        // Only the two link rows react; row 5 uses contractUrl and row 6 guarantUrl, and an empty
        // URL makes the tap do nothing.
        if(position== 5 || position==6){

            String url;
            if(position==5){
                web.setTitle("查看合同");
                url = this.contractUrl;
            }
            else{
                web.setTitle("保证方式");
                url = this.guarantUrl;
            }

            if(!TextUtils.isEmpty(url)) {
                Bundle bundle = new Bundle();
                bundle.putString("WEB_URL", url);
                web.setArguments(bundle);

                h.pushFragment(web);
            }
        }
	}

    @Override
    public void onResume(){
        super.onResume();

        this.loadData();
    }

    /**
     * Every key below is read with a strict getter, so one missing key throws JSONException.
     * Fields read before it keep the new values, and the list is refreshed with them.
     */
    protected void loadData() {
        String uri = "/debt/queryinvestdetail";

        HashMap<String,String> map = new HashMap<String,String>();
        map.put("debtid",this.debtRecord.debtID);
        TTDataModel.request(uri, map, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject json) {
                try {
                    borrIdnum = json.getString("borrIdnum");
                    borrDays=json.getString("borrDays");
                    borrAmount = json.getLong("borrAmount");
                    repayDate = json.getString("repayDate");
                    contractUrl = json.getString("contractUrl");
                    guarantUrl = json.getString("guarantUrl");

                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {

            }
        });
    }

    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            this.mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() { return TITLE_ARRAY.length; }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows 0 to 4 use the plain info layout and rows 5 and 6 the layout with an indicator;
            // a fresh view is inflated on every call, and convertView is not reused.
            if (position < 5)
                convertView = mInflater.inflate(R.layout.list_item_infotext, null);
            else
                convertView = mInflater.inflate(R.layout.list_item_infotext_indicator, null);

            TextView tvTitle = (TextView) convertView.findViewById(R.id.text_title);
            tvTitle.setText(TITLE_ARRAY[position]);

            TextView tvValue = (TextView) convertView.findViewById(R.id.text_value);
            if (position == 0) {
                // The name comes from the debt record passed in, not from the reply.
                tvValue.setText(debtRecord.name);
            } else if (position == 1) {
                tvValue.setText(borrIdnum);
            }
            else if(position==2){
                // borrAmount is passed to cent2Yuan, so it is handled as a count of cents.
                tvValue.setText(TTStringTools.cent2Yuan(borrAmount));
            }
            else if(position==3){
                tvValue.setText(borrDays);
            }
            else if(position==4){
                tvValue.setText(repayDate);
            }
            else if(position==5){
                tvValue.setText("查看合同");
            }
            else if(position==6){
                tvValue.setText("保证方式");
            }

            return convertView;
        }
    }

}
