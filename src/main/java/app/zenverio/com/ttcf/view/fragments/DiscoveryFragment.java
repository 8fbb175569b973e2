/*
 * Discovery screen: a ViewPager of two tabs, a web page and a news list, under a custom title bar.
 * onCreateView keeps the inflated layout, styles the tab strip, builds a new pager adapter with
 * new child fragments each time, and sizes the title bar for the Android version. The title bar's
 * right button passes the click to the fragment on the current page.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.MyPagerSlidingTabStrip;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.TTTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现
 */
public class DiscoveryFragment extends TTFragment {

    private ViewPager pager;
    private MyPagerSlidingTabStrip tabs;
    private Bundle savedInstate;
    private View rootView;
    private WebViewFragment web;
    private NewsListFragment news;
    private int currentItem;

    /**
     * Kept across view recreation; the size check in addFragment fills it only once, so the two
     * titles are not added again.
     */
    private List<String> titles = new ArrayList<String>();

    public DiscoveryFragment() {
        this.mTitle = "发现";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedInstate = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout and its pager and tab strip are looked up once; the old parent is removed
        // below so the same view can be returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product, null);

            pager = (ViewPager) rootView.findViewById(R.id.pager);
            tabs = (MyPagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        tabs.setTabBackground(R.drawable.bg_white);
        tabs.setIndicatorHeight(5);
        tabs.setShouldExpand(true);
        tabs.setTabTextColorSelect(getResources().getColor(R.color.ttorange), getResources().getColor(R.color.ttblack));
        tabs.setIndicatorColorResource(R.color.darkred);
        tabs.setTextColorResource(R.color.tabs_text_color);
        tabs.setTextSize(WidgetUtil.Dp2Px(getActivity(), 12.0F));
        // Runs on every onCreateView, so each view creation sets a fresh adapter with new child
        // fragments on the reused pager.
        addFragment();

        // On API 19 and up, the title bar is 67dp tall with top padding equal to the status-bar
        // height, falling back to 20dp (WidgetUtil.Dp2Px) when that height is not positive. Below 19
        // it is 44dp with no padding.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View view = rootView.findViewById(R.id.activity_titleBar);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(), 67.0F));

            view.setLayoutParams(layoutParams);
            int paddingTop = TTTools.getStatusHeight(getActivity());
            if (paddingTop <= 0)
                paddingTop = WidgetUtil.Dp2Px(getActivity(), 20.0F);
            view.setPadding(0, paddingTop, 0, 0);
        } else {
            View view = rootView.findViewById(R.id.activity_titleBar);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(getActivity(), 44.0F));
            view.setLayoutParams(layoutParams);
        }

        initActionBarBtn();
        return rootView;

    }

    private void addFragment() {
        if (titles.size() < 1) {

            titles.add("示例商城");
            titles.add("最新动态");
        }

        // First page: a WebViewFragment that gets the URL through the WEB_URL argument and a
        // reference to this pager.
        web = new WebViewFragment();
        String url = "https://app.finance.example/eb/start/game";
        web.setTitle("发现");
        web.pager = this.pager;
        Bundle bundle = new Bundle();
        bundle.putString("WEB_URL", url);
        web.setArguments(bundle);

        news = new NewsListFragment("dymic");

        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(web);
        fragments.add(news);
        // Fragment order matches the titles, web page first and news list second; the child
        // fragment manager ties both to this fragment.
        FragAdapter adapter = new FragAdapter(getChildFragmentManager(), fragments,
                titles);
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
    }

    protected void initActionBarBtn() {

        ImageView mBackBtn = (ImageView) rootView.findViewById(R.id.action_bar_custom_backward_btn);
        ImageView mRightBtn = (ImageView) rootView.findViewById(R.id.action_bar_custom_right_btn);
        TextView mTitleText = (TextView) rootView.findViewById(R.id.action_bar_custom_title);

        // This screen hides the back button and shows mTitle in the custom title bar.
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
        setupRightButton();
        // The title bar is forced visible on each resume, after setupRightButton.
        rootView.findViewById(R.id.activity_titleBar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRightButtonClicked() {
        // Asks the adapter for the fragment at the current page and passes the click on by its
        // type; any other type ignores the click.
        Fragment list = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        if (list instanceof NewsListFragment) {
            ((NewsListFragment) list).onRightButtonClicked();
        } else if (list instanceof WebViewFragment) {
            ((WebViewFragment) list).onRightButtonClicked();
        }
    }

}
