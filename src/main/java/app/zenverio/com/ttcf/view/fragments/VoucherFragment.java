/*
 * Shows the user's vouchers, or when `type` is 1 a single interest-coupon row, as a list whose
 * first row is a banner that opens the mall page in a `WebViewFragment`. The data lives in
 * `TTDataModel.user`: `onResume` calls `loadData`, which reloads the user and then redraws the
 * list through the inner `ListAdapter`. Tapping a voucher row stores its `plgeID` in the static
 * `selectID`, which the adapter compares against to draw the checked icon. `type` must be set
 * before the view is created, since the view, the row count and the click handling all branch on
 * it.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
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
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTStringTools;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.TTApplication;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The list is backed by `ListAdapter`, whose row 0 is always the banner and whose later rows come
 * from the shared user model.
 */
public class VoucherFragment extends TTListFragment {

    private View rootView;
    private ListAdapter adapter = null;
    public String productid = "";
    /**
     * Static, so the chosen voucher survives across instances of this fragment and can be read by
     * other screens; an empty value means nothing is chosen yet.
     */
    public static String selectID = "";
    private PullToRefreshListView listView;

    /**
     * Usable screen width in pixels, used to scale every row height by a 575-wide design ratio; it
     * stays 0 until `onCreate` runs.
     */
    private int mWidth = 0;
    private ScrollSwipeRefreshLayout mRefreshLayout;
    private void initSwipRefresh(ViewGroup view) {
        mRefreshLayout = (ScrollSwipeRefreshLayout) rootView
                .findViewById(R.id.SwipeRefresh);

        mRefreshLayout.setViewGroup(view);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        mRefreshLayout.setRefreshing(false);
    }

    public VoucherFragment() {
        this.mTitle = "我的代金券";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Picks the first voucher as the default selection only when none is set. The catch
            // discards any exception, so a missing user or voucher list leaves `selectID`
            // unchanged.
            if(TextUtils.isEmpty(selectID) && TTDataModel.user.vouchers.size() > 0) {
                selectID = TTDataModel.user.vouchers.get(0).plgeID;
            }
        } catch (Exception e) {
        }
        mWidth = TTTools.getAreaOne(getActivity()).mWidth;
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
    }

    /**
     * 0 lists vouchers and 1 shows the interest coupon; any other value leaves only the banner
     * row, since `getCount` adds nothing for it.
     */
    public int type = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is cached and reused when the fragment's view is rebuilt, so listeners
        // and text are set again on the same instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_voucher,null);
        }
        LinearLayout llbuy = (LinearLayout) rootView.findViewById(R.id.fragment_voucher_buy);
        LinearLayout.LayoutParams llParam = (LinearLayout.LayoutParams) llbuy
                .getLayoutParams();
        // Keeps the banner at a 575:135 aspect ratio; with `mWidth` 1080 the height is
        // 1080*135/575 = 253 px after integer division.
        llParam.height = (mWidth*135)/575;//575×135 //575×155
        llbuy.setLayoutParams(llParam);
        llbuy.setOnClickListener(new NoDoubleClickListener(){
            @Override
            public void onNoDoubleClick(View v) {
                WebViewFragment frag = new WebViewFragment();
                frag.mTitle = "我的代金券";
                String url = "https://app.mall.example/eb/mall/voucher";
                // The coupon list's banner leads to the coupon shop, as its row does.
                if(type == 1) {
                    frag.mTitle = "我的加息券";
                    url = "https://app.mall.example/eb/mall/interest";
                }
                Bundle bundle = new Bundle();
                bundle.putString("WEB_URL", url);
                frag.setArguments(bundle);
                ((HomeActivity)getActivity()).pushFragment(frag);
            }
        });

        TextView tvTip = (TextView) rootView.findViewById(R.id.fragment_voucher_txt);
        // The first line of either text is eight characters long and index 8 is the newline, so
        // the two `setStringSize` calls size the headline and the second line separately.
        String text = "去商城兑换代金券\n代金券可是真金白银，投资到期可以提现哦！";
        if(type == 1) {
            text = "去商城兑换加息券\n加息券获得后自动生效，无需操作！";
        }

        SpannableString sp = new SpannableString(text);
        sp = TTStringTools.setStringSize(sp, WidgetUtil.Dp2Px(getActivity(), 16), 0, 8);
        sp = TTStringTools.setStringSize(sp, WidgetUtil.Dp2Px(getActivity(), 10), 9, text.length());
        tvTip.setText(sp);

        // The cached view may still belong to an earlier container, and a view can have only one
        // parent, so it is detached before being returned.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }


        listView = (PullToRefreshListView) rootView
                .findViewById(R.id.pull_refresh_list);
        // Pull gestures are turned off on this list; fresh data arrives through `onResume`
        // instead.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Click positions run one ahead of the adapter's indices: position 1 is the banner row,
        // and a later position p selects voucher p − 2 (position 3 → voucher 1). Selection is
        // skipped when `type` is 1.
        if(position == 1) {
            WebViewFragment frag = new WebViewFragment();
            String url = "";
            if(type == 1) {
                url = "https://app.mall.example/eb/mall/interest";
                frag.mTitle = "我的加息券";
            } else {
                frag.mTitle = "我的代金券";
                url = "https://app.mall.example/eb/mall/voucher";
            }
            Bundle bundle = new Bundle();
            bundle.putString("WEB_URL", url);
            frag.setArguments(bundle);
            ((HomeActivity)this.getActivity()).pushFragment(frag);
        }else if(position - 2 < TTDataModel.user.vouchers.size() && type != 1) {
            // The choice is kept in the static `selectID`, and the adapter refresh redraws every
            // row's check icon against it.
            VoucherFragment.selectID = TTDataModel.user.vouchers.get(position - 2).plgeID;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("productid", productid);
        if (TextUtils.isEmpty(productid)) {
            // Without a product id the request is sent with no parameters at all rather than an
            // empty `productid` entry.
            params = null;
        }
        TTDataModel.getUserInfo(params, new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject jsonObject) {
                try {
                    // Reapplies the default selection after a reload, because the voucher list may
                    // only now be filled.
                    if(TextUtils.isEmpty(selectID) && TTDataModel.user.vouchers.size() > 0) {
                        selectID = TTDataModel.user.vouchers.get(0).plgeID;
                    }
                } catch (Exception e) {
                }
                // The adapter reads `TTDataModel.user` directly, so this refresh is what shows the
                // new data.
                adapter.notifyDataSetChanged();
            }

            // Network failures are ignored and the list keeps whatever it showed before.
            @Override
            public void onNetworkErr() {
            }

            @Override
            public void onError(String errorCode) {
                TTTools.showToast(TTApplication.getAppContext(),
                        errorCode);
            }
        });
    }

    class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        ListAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One banner row, plus one row per voucher when `type` is 0, or one interest row when
            // `type` is 1 and `plge` is above 0. For example, three vouchers with type 0 give 4
            // rows.
            int count = 1;
            if(type == 0) {
                count += TTDataModel.user.vouchers.size();
            } else if(type == 1 && TTDataModel.user.plge > 0) {
                count += 1;
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows read the model by position, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView tvName;
            TextView tvScop;
            TextView tvEtime;
            ImageView ivLeft;
            ImageView ivRight;
            LinearLayout leftLayout;
        }

        @Override
        public View getView(final int position, View view, ViewGroup group) {

            ViewHolder holder = null;
            // Row views are recycled between the banner and voucher layouts, so each branch below
            // resets every visibility and background it depends on.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_voucher, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) view.findViewById(R.id.item_voucher_text1);
                holder.tvScop = (TextView) view.findViewById(R.id.item_voucher_text2);
                holder.tvEtime = (TextView) view.findViewById(R.id.item_voucher_text3);
                holder.ivLeft = (ImageView) view.findViewById(R.id.item_voucher_img_left);
                holder.ivRight = (ImageView) view.findViewById(R.id.item_voucher_img_right);
                holder.leftLayout = (LinearLayout) view.findViewById(R.id.item_voucher_ll_left);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if(position == 0) {
                // Banner height is the 575-wide ratio of 16 dp plus 135; at density 3 with
                // `mWidth` 1080, this is 1080*(48+135)/575 = 343 px.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(mWidth*(WidgetUtil.Dp2Px(getActivity(),16) + 135))/575));
                view.setPadding(0, WidgetUtil.Dp2Px(getActivity(), 18), 0, WidgetUtil.Dp2Px(getActivity(), 10));

                // The banner hides the scope, expiry and check views, which a recycled voucher row
                // may have left visible.
                holder.tvEtime.setVisibility(View.GONE);
                holder.tvScop.setVisibility(View.GONE);
                holder.ivLeft.setVisibility(View.GONE);
                holder.leftLayout.setBackgroundResource(R.drawable.voucher_buy_bg);
                holder.ivRight.setBackgroundResource(R.drawable.voucher_buy_add);

                holder.tvScop.setBackgroundResource(android.R.color.transparent);
                String text = "去商城兑换代金券\n代金券可是真金白银，投资到期可以提现哦！";
                if(type == 1) {
                    text = "去商城兑换加息券\n加息券获得后自动生效，无需操作！";
                }
                SpannableString sp = new SpannableString(text);
                sp = TTStringTools.setStringSize(sp, WidgetUtil.Dp2Px(getActivity(), 16), 0, 8);
                sp = TTStringTools.setStringSize(sp, WidgetUtil.Dp2Px(getActivity(), 10), 9, text.length());
                holder.tvName.setText(sp);
                holder.tvName.setTextColor(getResources().getColor(R.color.gray));
            } else {
                // Voucher rows use a 575:155 ratio; a 1080 px width gives 291 px.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(mWidth*155)/575));
                int padding = WidgetUtil.Dp2Px(getActivity(), 3);
                view.setPadding(padding, padding, padding, padding);

                holder.tvEtime.setVisibility(View.VISIBLE);
                holder.tvScop.setVisibility(View.VISIBLE);
                holder.ivLeft.setVisibility(View.VISIBLE);
                holder.leftLayout.setBackgroundResource(R.drawable.voucher_left);

                holder.tvScop.setBackgroundResource(R.drawable.tt_button_shape_disabled_bigcorner);
                // The interest row reuses the voucher layout but hides the check icon, scope and
                // expiry, and shows `plge` scaled by 100 followed by the coupon suffix.
                if(type == 1) {
                    holder.ivLeft.setVisibility(View.GONE);
                    holder.tvScop.setBackgroundResource(android.R.color.transparent);
                    holder.tvEtime.setText("");
                    holder.tvScop.setVisibility(View.GONE);
                    String str = String.valueOf(TTDataModel.user.plge*100);
                    SpannableString sp = new SpannableString(str +"%加息券");
                    // Only the single character right after the number, the percent sign, is
                    // resized to 12 dp.
                    sp = TTStringTools.setStringSize(sp, WidgetUtil.Dp2Px(getActivity(), 12), str.length(),str.length() + 1);
                    holder.tvName.setText(sp);
                    holder.ivRight.setBackgroundResource(R.drawable.jiaxi_right);
                    holder.leftLayout.setBackgroundResource(R.drawable.jiaxi_left);
                } else {

                    // Adapter row 0 is the banner, so voucher k is drawn at row k + 1.
                    TTDataModel.Voucher info = TTDataModel.user.vouchers.get(position - 1);
                    String amount = "¥" + info.amount;
                    String scope = info.scope;
                    String etime = info.etime;

                    holder.tvName.setText(amount);
                    holder.tvName.setTextColor(getResources().getColor(R.color.white));
                    holder.tvScop.setText(scope);
                    holder.tvEtime.setText(etime);
                    holder.ivRight.setBackgroundResource(R.drawable.voucher_right);

                    // A string comparison result of 0 means this voucher's id equals the shared
                    // selection, so exactly the matching rows show the selected icon.
                    if(VoucherFragment.selectID.compareTo(info.plgeID) == 0) {
                        holder.ivLeft.setImageResource(R.drawable.icon_pay_selected);
                    } else {
                        holder.ivLeft.setImageResource(R.drawable.icon_pay_noselect);
                    }
                    LinearLayout.LayoutParams llParam = (LinearLayout.LayoutParams) holder.ivLeft
                            .getLayoutParams();
                    // The check icon is a square a quarter of the row height; 291 / 4 gives 72 px
                    // at a 1080 px width.
                    llParam.height = (mWidth*155)/575/4;
                    llParam.width = (mWidth*155)/575/4;
                    holder.ivLeft.setLayoutParams(llParam);
                }
            }
            return view;
        }

    }

}
