/*
 * Shows the account tab as a list: an asset summary header, a recharge/withdraw button row, then
 * menu rows and grey spacer rows built from three parallel arrays. Figures come from the shared
 * static TTDataModel.assets. loadData refreshes them on every resume and on each swipe refresh,
 * and its callback redraws the list and updates the message icon. Row and button taps check
 * TTDataModel.userType() and send a user of type 0 to LoginActivity. Otherwise they push the
 * matching fragment onto the hosting HomeActivity. onCreateView inflates the view only once, so
 * the view fields keep pointing at the same widgets each time the fragment's view is recreated.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.BadgeView;
import app.zenverio.com.ttcf.controls.DonutChartView;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.FundActivity;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.json.JSONObject;

public class AccountFragment extends TTListFragment {
    /**
     * Menu titles for adapter positions 2 to 11, read at index position - 2. The empty strings at
     * index 0 and 6 mark spacer rows, not menu items, so the list draws a spacer at positions 2
     * and 8.
     */
    private final static String[] TITLE_ARRAY = {"", "账户中心", "好买基金", "我的特权", "我的辣椒", "交易记录", "", "分享我们", "客服中心", "关于我们"};
    /**
     * Icon for each TITLE_ARRAY entry at the same index. A 0 only fills the spacer slots, which
     * never read it.
     */
    private final static int[] ICON_ARRAY = {0, R.drawable.icon_account, R.drawable.icon_hmjj, R.drawable.icon_wdtq,
            R.drawable.icon_usd, R.drawable.icon_traderecord, 0, R.drawable.icon_share, R.drawable.icon_customservice, R.drawable.icon_about};
    /**
     * Packed ARGB colours, written as signed ints, passed to GradientDrawable.setColor for the
     * icon background at the same index as TITLE_ARRAY. The zeros sit in the spacer slots.
     */
    private final static int[] ICON_BG_COLOR = {0, -6695593, -30878, -80579, -28089, -9332512, 0, -4991657, -8221484, -432309};
    private ListAdapter adapter = null;
    private PullToRefreshListView listView;
    private BadgeView badge;
    private View rootView;
    private ScrollSwipeRefreshLayout mRefreshLayout;
    /**
     * Message button in the custom title bar. It is bound in initActionBarBtn, and onResume swaps
     * its image.
     */
    ImageView mRightBtn;

    public AccountFragment() {
        // mTitle is inherited, and initActionBarBtn copies it into the title bar text.
        mTitle = "我的";
    }
    /**
     * Uses rootView, so it may only run after onCreateView has inflated it. Both the swipe gesture
     * and the list's own pull listener end up in loadData.
     */
    private void initSwipRefresh(ViewGroup view) {
        mRefreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
        mRefreshLayout.setViewGroup(view);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
        badge = new BadgeView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       // The inflated view is cached in rootView. Later calls skip this block and return the same
       // tree, keeping list, badge and refresh state.
       if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_nodivider, null);
            listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
            // The library's own pull gesture is turned off, so refreshing is driven by the
            // surrounding ScrollSwipeRefreshLayout instead.
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            initSwipRefresh(listView);
            listView.setOnScrollListener(new ScrollSwipeRefreshLayout.SwpipeListViewOnScrollListener(mRefreshLayout) {

            });
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadData();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                }
            });

           // From KitKat on, the title bar is made 67dp tall with top padding equal to the status
           // bar height. A 20dp fallback is used when TTTools reports 0 or less, so the bar's
           // content sits below the status bar area. Older versions use a plain 44dp bar centred
           // vertically.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
               View view = rootView.findViewById(R.id.activity_titleBar);
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(), 67));
               view.setLayoutParams(layoutParams);
               int height = TTTools.getStatusHeight(getActivity());
               if (height <= 0) {
                   height = WidgetUtil.Dp2Px(getActivity(), 20);
               }
               view.setPadding(0, height, 0, 0);
           } else {
               View view = rootView.findViewById(R.id.activity_titleBar);
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(), 44));
               layoutParams.gravity = Gravity.CENTER_VERTICAL;
               view.setLayoutParams(layoutParams);
           }

            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Runs on every call, not just the first inflation, so mRightBtn and its click listener
        // are rebound each time the view is handed out.
        initActionBarBtn();
        return rootView;
    }


    /**
     * Hides the back button, because this is a top-level tab. It wires the right button through
     * NoDoubleClickListener so a quick second tap does not push a second message screen.
     */
    protected void initActionBarBtn() {
        ImageView mBackBtn;
        TextView mTitleText;
        mBackBtn = (ImageView)rootView.findViewById(R.id.action_bar_custom_backward_btn);
        mRightBtn = (ImageView)rootView.findViewById(R.id.action_bar_custom_right_btn);
        mTitleText = (TextView)rootView.findViewById(R.id.action_bar_custom_title);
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
    public void onResume() {
        super.onResume();
        // Forces the title bar visible again on each resume. The icon is chosen from the cached
        // unread count first, and then loadData refreshes it.
        rootView.findViewById(R.id.activity_titleBar).setVisibility(View.VISIBLE);
        setupRightButton();
        if (TTDataModel.assets != null &&
                TTDataModel.assets.unreadCount > 0) {
            mRightBtn.setImageResource(R.drawable.nav_has_message);
        } else {
            mRightBtn.setImageResource(R.drawable.nav_message);
        }
        loadData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Drops a tap that TTTools treats as part of a fast double click, so the same screen is
        // not pushed twice.
        if (TTTools.isFastDoubleClick()) {
            return;
        }
        HomeActivity h = (HomeActivity)getActivity();
        // Tapped positions run one above the adapter's. Click 6 opens 我的特权, which getView draws at
        // adapter position 5 (TITLE_ARRAY[3]), and click 12 opens 关于我们 at adapter position 11. So
        // every row up to 交易记录 (click 8) needs a logged-in user, while share, customer service and
        // about (10 to 12) open for anyone.
        if (position < 9 && TTDataModel.userType() == 0) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, -1);
            return;
        }
        if (position == 1) {
            h.pushFragment(new MyAssetFragment());
        } else if (position == 4) {
            h.pushFragment(new UserFragment());
        } else if (position == 5) {
            FundFragment web = new FundFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("WEB_URL", "https://app.vendor.example/hmjj");
            bundle.putSerializable("WEB_TITLE", "好买基金");
            web.setArguments(bundle);
            // Only FundActivity is started here, with a plain Intent.
            startActivity(new Intent(getActivity(), FundActivity.class));
        } else if (position == 6) {
            WebViewFragment web = new WebViewFragment();
            web.setTitle("我的特权");
            web.mTitle = "我的特权";
            String url = "https://app.vendor.example/category/cg/myprivil";
            Bundle bundle = new Bundle();
            bundle.putString("WEB_URL", url);
            web.setArguments(bundle);
            h.pushFragment(web);
        } else if (position == 7) {
            WebViewFragment web = new WebViewFragment();
            web.setTitle("我的辣椒");
            String url = "https://app.vendor.example/eb/start/jf";
            Bundle bundle = new Bundle();
            bundle.putString("WEB_URL", url);
            web.setArguments(bundle);
            h.pushFragment(web);
        } else if (position == 8) {
            h.pushFragment(new TradeRecordsFragment());
            // Trade records is the one branch that also hides HomeActivity's message view after
            // pushing its fragment.
            h.enableMesageView(View.GONE);
        } else if (position == 10) {
            h.pushFragment(new ShareFragment());
        } else if (position == 11) {   //客服中心
            WebViewFragment web = new WebViewFragment();
            web.setTitle("客服中心");
            String url = "https://app.vendor.example/category/cg/litem";
            Bundle bundle = new Bundle();
            bundle.putString("WEB_URL", url);
            web.setArguments(bundle);
            h.pushFragment(web);
        } else if (position == 12) {
            h.pushFragment(new AboutFragment());
        }

    }

    @Override
    protected void onRightButtonClicked() {
        super.onRightButtonClicked();
        HomeActivity h = (HomeActivity)getActivity();
        // Opens the system message list. The first argument selects the "message" category and the
        // second is the screen title.
        h.pushFragment(new NewsListFragment("message", "系统消息"));
    }

    /**
     * Passes true to getAsset and handles the result in three callbacks. Every callback stops both
     * refresh indicators: the pull list and the swipe layout. Without that, a failed load would
     * leave the spinner showing.
     */
    private void loadData() {
        TTDataModel.getAsset(true, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject response) {
                listView.onRefreshComplete();
                mRefreshLayout.setRefreshing(false);
                // The header row reads TTDataModel.assets directly in getView, so redrawing the
                // list is enough to show the new figures.
                adapter.notifyDataSetChanged();
                TTDataModel.Assets assets = TTDataModel.assets;
                if (assets.unreadCount > 0) {
                    try {
                        // The loop looks for a visible AccountFragment among all of the activity's
                        // fragments before changing the right button. This keeps another visible
                        // screen's button from being changed. If the fragment is detached,
                        // getActivity() returns null, and the exception this causes is caught and
                        // printed.
                        final HomeActivity h = (HomeActivity)getActivity();
                        List<Fragment> fragments = h.getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragments) {
                            if (fragment != null && fragment.isVisible() && fragment instanceof AccountFragment) {
                                h.setRightButton(getResources().getDrawable(R.drawable.nav_has_message));
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String msg) {
                listView.onRefreshComplete();
                mRefreshLayout.setRefreshing(false);
                // The application context is used so the error toast can still be shown when this
                // fragment is no longer attached.
                TTTools.showToast(TTApplication.getAppContext(), msg);
            }

            @Override
            public void onNetworkErr() {
                // A network failure only clears the refresh indicators and shows no message.
                mRefreshLayout.setRefreshing(false);
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Serves 12 rows, TITLE_ARRAY.length + 2: the header, the button row, then one row per title.
     * It ignores convertView and inflates a fresh view for every row.
     */
    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return TITLE_ARRAY.length + 2;
        }

        @Override
        public Object getItem(int position) {
            // No data object backs a row, and clicks are decided by position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Money fields are whole cents. For example, amount 12345 is shown by "%d.%02d元" as
            // 123.45元. If assets is still null, the header keeps its layout defaults.
            if (position == 0) {
                convertView = mInflater.inflate(R.layout.list_item_account, null);
                TTDataModel.Assets assets = TTDataModel.assets;
                if (null != assets) {
                    {
                        DonutChartView dv = (DonutChartView) convertView.findViewById(R.id.donut);
                        // The donut takes three slices: the fixed-term total (principal pInvestAm
                        // plus current profit pCurProfit), the amount balance, and the fund amount
                        // fAmt.
                        dv.setValues(assets.pInvestAm + assets.pCurProfit, assets.amount, assets.fAmt);
                        dv.setColors(getResources().getColor(R.color.pie1), getResources().getColor(R.color.pie3), getResources().getColor(R.color.pie4));
                    }
                    {
                        TextView t = (TextView) convertView.findViewById(R.id.title_hqtz);
                        t.setText(TTStringTools.cent2Yuan(assets.npInvestAm));
                        TextView t1 = (TextView) convertView.findViewById(R.id.title_hqsy);
                        t1.setText(TTStringTools.cent2Yuan(assets.npCurProfit));

                        TextView t2 = (TextView) convertView.findViewById(R.id.title_dqtz);
                        t2.setText(TTStringTools.cent2Yuan(assets.pInvestAm + assets.pCurProfit));
                        TextView t3 = (TextView) convertView.findViewById(R.id.title_dqsy);
                        t3.setText(TTStringTools.cent2Yuan(assets.pCurProfit));
                        TextView t4= (TextView) convertView.findViewById(R.id.lingqianbaozonge);
                        t4.setText(String.format("%d.%02d元", assets.amount / 100, assets.amount % 100));
                        TextView t5 = (TextView) convertView.findViewById(R.id.title_ljsy);
                        // Cumulative profit adds pSumProfit to wSumProfit, which is stored as a
                        // string. wSumProfit must therefore parse as a decimal long, because
                        // Long.parseLong throws on anything else and getView does not catch it.
                        // For example, 1000 plus "250" gives 1250 cents, shown as 12.50.
                        t5.setText("累计收益：\n"+
                                String.format("%d.%02d", (assets.pSumProfit+Long.parseLong(assets.wSumProfit)) / 100,
                                (assets.pSumProfit+Long.parseLong(assets.wSumProfit)) % 100));
                        TextView t6 = (TextView) convertView.findViewById(R.id.jijin);
                        t6.setText(String.format("%d.%02d元", assets.fAmt / 100, assets.fAmt % 100));
                    }
                }
            } else if (position == 1) {
                convertView = mInflater.inflate(R.layout.list_item_doublebutton, null);
                Button lBtn = (Button)convertView.findViewById(R.id.leftbutton);
                // Only the left label is set here, so the right button keeps the text from the
                // layout. Both buttons send a user of type 0 to LoginActivity first.
                lBtn.setText("充值");
                lBtn.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        HomeActivity h = (HomeActivity)getActivity();
                        if (TTDataModel.userType() == 0) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(intent, -1);
                        } else {
                            h.pushFragment(new DepoistFragment());
                        }
                    }
                });
                Button rBtn = (Button)convertView.findViewById(R.id.rightbutton);
                rBtn.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        HomeActivity h = (HomeActivity) getActivity();
                        if (TTDataModel.userType() == 0) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(intent, -1);
                        } else if (TTDataModel.assets.amount > 0) {
                            WithdrawFragment withdraw = new WithdrawFragment();
                            h.pushFragment(withdraw);
                        } else {
                            Toast.makeText(getActivity(), "无可提现资产", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // The else branch covers positions 2 to 11, so position - 2 stays within the
                // 10-entry arrays.
                String title = TITLE_ARRAY[position - 2];
                if (title.length() > 0) {
                    convertView = mInflater.inflate(R.layout.list_item_icontext, null);
                    {
                        ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
                        iv.setImageResource(ICON_ARRAY[position - 2]);
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The cast expects the icon's layout background to be a GradientDrawable
                        // shape. Tinting that shape gives each entry its own coloured backdrop.
                        GradientDrawable myGrad = (GradientDrawable) iv.getBackground();
                        myGrad.setColor(ICON_BG_COLOR[position - 2]);
                    }
                    {
                        TextView tv = (TextView) convertView.findViewById(R.id.text_title);
                        tv.setText(title);
                    }

                    // Position 11 is 关于我们 (TITLE_ARRAY[9]). A "new" tip appears there whenever
                    // TTDataModel.updateUrl is non-empty.
                    if (position == 11 && TTDataModel.updateUrl.length() > 0) {
                        TextView tip = (TextView) convertView.findViewById(R.id.text_title_tip);
                        tip.setBackgroundResource(R.drawable.tt_button_shape);
                        tip.setTextSize(12);
                        tip.setText("new");
                        tip.setTextColor(0xffffffff);
                    }
                    // Position 5 is 我的特权 (TITLE_ARRAY[3]).
                    if (position == 5 && TTDataModel.user.plge > 0) {
                        TextView tv = (TextView) convertView.findViewById(R.id.text_value);
                        // plge is a fraction shown as a percentage with one decimal. For example,
                        // 0.015 becomes 特权收益率1.5%.
                        tv.setText(String.format("特权收益率%.01f%%", TTDataModel.user.plge * 100f));
                    }

                    View v = convertView.findViewById(R.id.short_divider);
                    // The short divider is hidden under 交易记录 (position 7), which is followed by a
                    // spacer, and under 关于我们 (position 11), which is the last row.
                    if (position == 7 || position == 11){
                        v.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Spacer rows are bare views with a grey background and no content. Their
                    // height comes from R.dimen.list_divider_padding through WidgetUtil.Dp2Px.
                    convertView = new View(getActivity());
                    convertView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            WidgetUtil.Dp2Px(getActivity(),
                                    (int) getActivity().getResources().getDimension(R.dimen.list_divider_padding))));
                    convertView.setBackgroundColor(getResources().getColor(R.color.llgray));
                }
            }
            return convertView;
        }
    }
}
