/*
 * Shows the "about" settings list, with one row per TITLE_ARRAY entry; the empty entry at index 2
 * is drawn as a grey divider row. Tapping a row works by position, and positions must stay in step
 * with the array order. Rows 0, 1 and 6 push a WebViewFragment with its address under "WEB_URL",
 * row 3 pushes ShareFragment, and row 4 shows a placeholder dialog. Row 5 offers the download when
 * TTDataModel has an updateUrl, or else says the app is current. The adapter marks row 5 with a
 * "new" badge and the version text on the same updateUrl condition.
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
import android.widget.ListView;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.model.update.DownloadService;
import app.zenverio.com.ttcf.view.HomeActivity;

import cn.pedant.sweetalert.SweetAlertDialog;

public class AboutFragment extends TTListFragment {
    /**
     * Order here fixes the positions used in onListItemClick; the empty string at index 2 becomes
     * a divider and has no click branch.
     */
    private static final String[] TITLE_ARRAY = new String[] { "用户协议", "安全保障", "", "分享我们", "鼓励一下", "当前版本", "了解我们" };
    private ListAdapter adapter = null;
    private View rootView;

    public AboutFragment() {
        super();
        mTitle = "关于我们";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built from the activity's inflater, so it is created in onCreate, when
        // getActivity is available.
        adapter = new ListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates once and reuses the same view. Before returning it, the view is detached from
        // any old parent, since a view can have only one parent when the fragment's view is
        // rebuilt.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_user, null);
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
        // Ignores a click that TTTools counts as a fast double click, so one quick double tap
        // cannot push two fragments.
        if(TTTools.isFastDoubleClick())
            return;
        // Casts the host to HomeActivity, whose pushFragment puts each detail page on its stack.
        HomeActivity h = (HomeActivity) getActivity();
        if (position == 0) { //用户协议
            WebViewFragment web = new WebViewFragment();
            web.setTitle("用户协议");
            String url = "https://app.company.example/category/cg/protocol";
            Bundle bundle = new Bundle();
            bundle.putString("WEB_URL", url);
            web.setArguments(bundle);
            h.pushFragment(web);
        } else if (position == 1) { //安全保障
            WebViewFragment web = new WebViewFragment();
            web.setTitle("安全保障");
            String url = "https://app.company.example/category/cg/securtity";
            Bundle bundle = new Bundle();
            bundle.putString("WEB_URL", url);
            web.setArguments(bundle);
            h.pushFragment(web);
        } else if (position == 3) { //分享我们
            h.pushFragment(new ShareFragment());
        } else if (position == 4) { //鼓励一下
            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText("提示")
                    .setConfirmText("确定")
                    .setContentText("程序猿正在拼命开发中，敬请期待...")
                    .show();
        } else if (position == 5) { //当前版本
            // Repeats the splash screen's update rule: a non-empty updateUrl means a newer version
            // was offered at login. The confirm button starts DownloadService with that url, like
            // WelcomActivity.doUpdate.
            if (TTDataModel.updateUrl.length() > 0) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText("软件升级")
                        .setCancelText("先不升级")
                        .setConfirmText("立即下载")
                        .setContentText(TTDataModel.updateDes)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
                                intent.putExtra("url", TTDataModel.updateUrl);
                                getActivity().startService(intent);
                            }
                        })
                        .show();
            } else {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("提示")
                        .setConfirmText("确定")
                        .setContentText("已经是最新版本！")
                        .show();
            }

        } else if (position == 6) { //了解我们
            WebViewFragment web = new WebViewFragment();
            web.setTitle("关于");
            String url = "https://app.company.example/category/cg/about";
            Bundle bundle = new Bundle();
            bundle.putString("WEB_URL", url);
            web.setArguments(bundle);
            h.pushFragment(web);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns off the inherited right title-bar button each time this page is shown again.
        disableRightButton();
    }

    /**
     * Builds a fresh row view on every getView call rather than reusing convertView, so the
     * version row always shows the current update state.
     */
    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return TITLE_ARRAY.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data object; clicks work from position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            String title = TITLE_ARRAY[position];
            // Non-empty titles use the indicator row layout; position 5 also gets the "new" badge
            // when updateUrl is non-empty, plus text of the form version "(build:" code ")".
            if (title.length() > 0) {
                view = mInflater.inflate(R.layout.list_item_infotext_indicator, null);
                TextView tv = (TextView) view.findViewById(R.id.text_title);
                tv.setText(title);
                if (position == 5) {
                    if (TTDataModel.updateUrl.length() > 0) {
                        TextView tip = (TextView) view.findViewById(R.id.text_title_tip);
                        tip.setBackgroundResource(R.drawable.tt_button_shape);
                        tip.setTextSize(10.0f);
                        tip.setText("new");
                        tip.setTextColor(0xFFFFFFFF);
                    }
                    TextView tv1 = (TextView) view.findViewById(R.id.text_value);
                    String v = TTDataModel.getVersion() + "(build:" + TTDataModel.getVersionCode() + ")    ";
                    tv1.setText(v);
                }
            } else {
                // an empty title is drawn as a divider row
                view = new View(getActivity());
                // Divider height is the list_divider_padding dimension passed through
                // WidgetUtil.Dp2Px, at full width, with the llgray background.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        WidgetUtil.Dp2Px(getActivity(), (int) getActivity().getResources().getDimension(R.dimen.list_divider_padding)));
                view.setLayoutParams(layoutParams);
                view.setBackgroundColor(getResources().getColor(R.color.llgray));
            }
            return view;
        }
    }
}
