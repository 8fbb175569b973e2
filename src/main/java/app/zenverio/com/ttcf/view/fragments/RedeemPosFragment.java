/*
 * Lets the user choose where redeemed money goes, stored as the code "0" or "1" in
 * TTDataModel.user.redeemPos. A fixed four-row list shows a spacer, two choice rows whose
 * indicator icons follow the stored code, and an orange note row. A row click is turned into a
 * code. Only when that code differs from the stored one is it sent to "/user/redeemposset", behind
 * a progress dialog the user cannot cancel. The stored code changes only on a successful reply,
 * and the list is then redrawn, while the requesting flag blocks a second request until the first
 * one answers.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.TTApplication;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;

import org.json.JSONObject;

public class RedeemPosFragment extends TTListFragment{
    private View rootView;
    private ListAdapter adapter;
    /**
     * Holds the last code picked by a click or copied in onResume; the adapter draws from
     * TTDataModel.user.redeemPos instead, so this value only feeds the comparison and the request.
     */
    private String back_way="0";
    /**
     * Set just before a request is sent and cleared in each of its three callbacks, so clicks are
     * ignored until the server or the network answers.
     */
    private boolean requesting=false;

    public RedeemPosFragment(){
        mTitle=" 设置回款方式";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter=new ListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs with the stored code, which may have changed while the fragment was hidden,
        // then redraws the indicators.
        back_way= TTDataModel.user.redeemPos;
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view re-creations, so the list is not rebuilt each time
        // the fragment returns.
        if (rootView == null) {
            rootView = inflater
                    .inflate(R.layout.fragment_list_nodivider, null);
        }
        PullToRefreshListView tPullRefreshListView=(PullToRefreshListView)rootView.findViewById(R.id.pull_refresh_list);
        // Pull-to-refresh and swipe-refresh are both turned off because the rows are fixed and
        // nothing here reloads them.
        tPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        tPullRefreshListView.setEnabled(false);

        ScrollSwipeRefreshLayout tswipe=(ScrollSwipeRefreshLayout)rootView.findViewById(R.id.SwipeRefresh);
        tswipe.setEnabled(false);

        // A reused rootView may still be attached to an earlier container, and Android throws when
        // a view that has a parent is added again, so it is detached first.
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
    public void onListItemClick(ListView l, View v, final int position,
                                long id) {
        // Rows other than positions 2 and 3 leave back_way as it was, so they normally stop at the
        // equality check below.
        if(TTTools.isFastDoubleClick() || requesting) return;
        if(position==2) back_way="0";
        else if(position==3) back_way="1";
        // Choosing the code already stored sends nothing; for example, with "0" stored, a click
        // that yields "0" returns here and no dialog appears.
        if(back_way.equals(TTDataModel.user.redeemPos)) {
            return;
        }
        // Raised before the call so the dialog and request cannot start twice; only
        // updateRedeemPos's callbacks lower it again.
        requesting=true;
        updateRedeemPos(back_way);

    }

    private void updateRedeemPos(final String pos) {
        final ACProgressFlower dialog;
        dialog = new ACProgressFlower.Builder(getActivity())
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("正在请求数据...")
                .fadeColor(Color.DKGRAY).build();
        // The user cannot dismiss the dialog, so it stays up until one of the callbacks below
        // closes it.
        dialog.setCancelable(false);
        dialog.show();
        HashMap<String, String> params=new HashMap<String, String>();
        params.put("pos",pos);
        TTDataModel.request("/user/redeemposset", params, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                requesting=false;
                // The new code reaches the shared user model only here, after the server accepts
                // it; on failure the old code and the old indicators stay in place.
                TTDataModel.user.redeemPos = pos;
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }

            @Override
            public void onError(String err) {
                requesting=false;
                dialog.dismiss();
                // Server errors appear as a toast, while onNetworkErr below only closes the dialog
                // and shows no message.
                TTTools.showToast(TTApplication.getAppContext(),err);
            }

            @Override
            public void onNetworkErr() {
                requesting=false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Adapter for four fixed rows with no backing data, so getItem returns null and getItemId is
     * just the position.
     */
    class ListAdapter extends BaseAdapter{
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context){
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 4;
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
            // convertView is never reused and each call builds a fresh view, because the adapter
            // declares no separate view types and the rows use different layouts.
            if(position==0){
                convertView=new View(getActivity());
                // Row 0 is a 20-pixel gray spacer above the choices.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 20));
                convertView.setBackgroundColor(getResources().getColor(R.color.llgray));
            }
            else if(position==3) {
                convertView = mInflater.inflate(R.layout.list_item_separator, null);
                TextView tv=(TextView)convertView.findViewById(R.id.textSeparator);
                tv.setText("回到零钱宝可赚取更多收益，并可随时提现哦~");
                tv.setTextColor(getResources().getColor(R.color.ttorange));
                tv.setPadding(0,30,0,10);
            }else if(position==1) {
                convertView = mInflater.inflate(R.layout.list_item_infotext_indicator, null);
                TextView title =(TextView) convertView.findViewById(R.id.text_title);
                title.setText("回款到零钱宝");
                ImageView iv=(ImageView)convertView.findViewById(R.id.icon_indicator);
                // Checked against the stored code rather than back_way, so the icon moves only
                // after the server has accepted a change.
                if("0".equals(TTDataModel.user.redeemPos)) {
                    iv.setImageResource(R.drawable.icon_pay_selected);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(60,60));
                }
                else {
                    iv.setImageResource(R.drawable.icon_pay_noselect);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(60,60));
                }
            }else if(position==2) {
                convertView = mInflater.inflate(R.layout.list_item_infotext_indicator, null);
                TextView title =(TextView) convertView.findViewById(R.id.text_title);
                title.setText("回款到银行卡");
                ImageView iv=(ImageView)convertView.findViewById(R.id.icon_indicator);
                if("1".equals(TTDataModel.user.redeemPos)) {
                    iv.setImageResource(R.drawable.icon_pay_selected);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(60,60));
                }
                else {
                    iv.setImageResource(R.drawable.icon_pay_noselect);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(60,60));
                }
            }

            return convertView;
        }
    }
}
