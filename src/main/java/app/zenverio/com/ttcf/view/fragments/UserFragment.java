/*
 * Shows the account center as a fixed list of rows built from TITLE_ARRAY. Empty titles become
 * gray divider rows, and the other rows read their values from TTDataModel.user and the stored
 * "gesture" value. Each time the fragment resumes it reloads user info, and once the reply arrives
 * it refreshes the adapter so every row is rebuilt from the updated model. Taps push the matching
 * fragment onto the hosting HomeActivity, choosing between add and manage screens from the user's
 * state. The gesture row toggles a stored gesture, and the last row logs out and returns to the
 * root fragment.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.gesture.GestureEditActivity;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import com.kyleduo.switchbutton.SwitchButton;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class UserFragment extends TTListFragment {

    /**
     * Row positions are hard-coded throughout the adapter and the click handler (4 is cards, 10
     * the gesture switch, 12 logout), so inserting or reordering entries here shifts every branch
     * that tests a position.
     */
    private final static String[] TITLE_ARRAY = {"真实姓名","身份证号","手机号","","我的银行卡","回款方式","","修改支付密码","找回支付密码","", "手势密码","","退出登录"};

    public UserFragment() {
        // Sets the inherited mTitle when the fragment is constructed, before it is attached.
        mTitle = "账户中心";
    }

    private View   rootView;
    private ListAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so this one adapter lives as long as the fragment instance and is
        // the one refreshed by loadData.
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (null == rootView) {
            // Inflated only on the first call; later calls return the cached view after detaching
            // it from its old parent below.
            rootView = inflater.inflate(R.layout.fragment_user, null);
        }

        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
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
        // Ignores a tap that TTTools judges too soon after the previous one, so a double tap
        // cannot push the same fragment twice.
        if (TTTools.isFastDoubleClick())
            return;

        HomeActivity h = (HomeActivity )getActivity();

        // The name and ID rows react only while no name is bound. Dividers and the phone, gesture
        // and logout rows fall through every branch and do nothing here.
        if( position==0 || position==1 ){
            if( TTDataModel.user.name.length()==0 ){
                h.pushFragment(new AddCardFragment());
            }
        }else  if( position==4 ){   //  银行卡绑定/管理
            if( TTDataModel.user.bankCards.size()==0 ) {
                //绑定银行卡
                h.pushFragment(new AddCardFragment());
            }else{
                //管理银行卡
                h.pushFragment(new CardsFragment());
            }
        }else if( position==5 ) { //回款方式设置
            h.pushFragment(new RedeemPosFragment());
        }else if( position==7 ){
            SetPasswordFragment pwd     =   new  SetPasswordFragment();
            // With a positive lenPwd the screen is flagged as a change and titled to match; at
            // zero or below it is titled for setting a new password.
            if( TTDataModel.user.lenPwd>0 ){
                pwd.changePassword      =   true;
                pwd.mTitle              =   "修改支付密码";
            }else{
                pwd.mTitle              =   "设置支付密码";
            }
            h.pushFragment(pwd);
        }else if( position==8 ){
            // Recovering the pay password needs at least one bound card; with none, only a toast
            // is shown and nothing is pushed.
            if( TTDataModel.user.bankCards.size()==0 ){
                Toast.makeText(getActivity(),"请先绑定银行卡",Toast.LENGTH_SHORT).show();
            }else {
                h.pushFragment(new SimpleCardsFragment());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from a pushed fragment shows any values that
        // fragment changed.
        loadData();
    }

    /**
     * Builds each row by position rather than from item objects, which is why getItem returns null
     * and the id is just the position.
     */
    class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return TITLE_ARRAY.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            final String title = TITLE_ARRAY[position];
            View view                 =   null;
            // The phone row, plus the name and ID rows once a name is bound, use the plain info
            // layout without an indicator, matching that their clicks do nothing.
            if( position==2  ||( position<2 && TTDataModel.user.name.length()>0 )  ){
                view  = mInflater.inflate(R.layout.list_item_infotext, null);
            }else if( title.length()==0 ){
                // Empty titles become spacer views whose height comes from list_divider_padding
                // passed through Dp2Px, with the llgray background.
                view                  =   new View(getActivity());
                view.setLayoutParams(new  AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(),(int) getActivity().getResources().getDimension(R.dimen.list_divider_padding))));
                view.setBackgroundColor(getResources().getColor(R.color.llgray));
            }else if( position==10 ){
                view  =   mInflater.inflate(R.layout.list_item_switch, null );

                SwitchButton sw =   (SwitchButton)view.findViewById(R.id.switch_button);
                String gesture  =   TTDataModel.getValue("gesture");
                // The switch starts checked when a non-empty gesture is stored. It is set before
                // the listener is attached, so this initial state neither launches the editor nor
                // clears the value.
                if( gesture.length()>0 ){
                    sw.setChecked(true);
                }

                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                        // Turning the switch on opens GestureEditActivity; turning it off erases
                        // the stored gesture by saving an empty string.
                        if( isChecked ){
                            Intent intent = new Intent(getActivity(), GestureEditActivity.class);
                            startActivity(intent);
                        }else{
                            TTDataModel.saveValue("gesture","");
                        }
                    }
                });
            }else if(position==12){
                view                    =   mInflater.inflate(R.layout.list_item_button, null);
                Button btn              =    (Button)view.findViewById(R.id.tt_button);
                btn.setText(title);

                btn.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Runs the local logout and the analytics sign-off first, then a login
                        // with empty credentials whose success pops back to the root fragment.
                        TTDataModel.logout();
                        // 统计-账户（注销）
                        MobclickAgent.onProfileSignOff();
                        TTDataModel.login("", "", new TTDataModel.TTRequestListener() {
                            @Override
                            public void onError(String msg) {
                                TTTools.showToast(TTApplication.getAppContext(),msg);
                            }
                            @Override
                            public void onNetworkErr() {
                            }
                            @Override
                            public void onRecv(JSONObject json) {
                                // The reply may arrive after the fragment is detached, so the
                                // activity is checked for null and type before popping.
                                if( getActivity()!=null &&  getActivity() instanceof HomeActivity ){
                                    HomeActivity h =(HomeActivity)getActivity();
                                    h.popToRootFragment();
                                }
                            }
                        });
                    }
                });
            }else{
                // Default layout for rows 4, 5, 7 and 8, and for rows 0 and 1 while no name is
                // bound.
                view                =   mInflater.inflate(R.layout.list_item_infotext_indicator, null);
            }

            if( title.length()>0   ){
                // Excludes the logout row, whose text was already put on its button.
                if( position<12 ) {
                    TextView tv = (TextView) view.findViewById(R.id.text_title);
                    tv.setText(title);

                    if (position == 7) {
                        if (TTDataModel.user.lenPwd > 0) {
                            tv.setText("修改支付密码");
                        } else {
                            tv.setText("设置支付密码");
                        }
                    }


                    if (position == 5) {
                        tv  = (TextView) view.findViewById(R.id.text_value);
                        // Only the exact string "0" shows 零钱宝; any other value, including null,
                        // shows 银行卡.
                        tv.setText("0".equals(TTDataModel.user.redeemPos) ? "零钱宝" : "银行卡");
                    }
                    // From here tv points at the value field, so the writes below set the value
                    // text rather than the title.
                    if (position < TITLE_ARRAY.length - 1) {
                        tv  = (TextView) view.findViewById(R.id.text_value);
                    }

                    if (position == 7) {
                        if (TTDataModel.user.lenPwd > 0) {
                            tv.setText("");
                        } else {
                            tv.setText("");
                        }
                    }

                    if (position == 0) {
                        if (TTDataModel.user.name.length() > 0) {
                            tv.setText(TTDataModel.user.name);
                        } else {
                            tv.setText("未绑定身份证");
                        }
                    } else if (position == 1) {
                        String idnum    = TTDataModel.user.idnum;
                        if (idnum.length() > 0) {
                            // Keeps the first and last four characters and masks the middle with
                            // exactly eight asterisks whatever the length, e.g.
                            // "123456789012345678" becomes "1234********5678".
                            tv.setText(idnum.substring(0, 4) + "********"
                                    + idnum.substring(idnum.length() - 4, idnum.length()));
                        } else {
                            tv.setText("未绑定身份证");
                        }
                    } else if (position == 2) {
                        tv.setText(TTDataModel.user.phone);
                    }
                }
            }
            return view;
        }


    }
    /**
     * Sends the current redeemPos as "pos" to /user/redeemposset with no listener, so the reply is
     * not handled here.
     */
    private void updateRedeemPos() {
        HashMap<String,String> params       =   new HashMap<String,String>();
        params.put("pos", TTDataModel.user.redeemPos);
        TTDataModel.request( "/user/redeemposset",  params,  null);
    }

	protected void loadData() {
        // Only a successful reply refreshes the list; errors show a toast, and network errors are
        // ignored.
        TTDataModel.getUserInfo(new TTDataModel.TTRequestListener() {
            @Override
            public void onError(String msg) {
                TTTools.showToast(TTApplication.getAppContext(),msg);
            }
            @Override
            public void onNetworkErr() {}
            @Override
            public void onRecv(JSONObject json) {
                adapter.notifyDataSetChanged();
            }
        });
	}

}
