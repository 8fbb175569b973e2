/*
 * Hosts two ProductsListFragment pages, built with arguments 1 and 0 and titled 定期产品 and 活期产品, in
 * a ViewPager driven by a MyPagerSlidingTabStrip. initTab styles the strip and builds the page
 * list and a FragAdapter over the child fragment manager on every onCreateView, while rootView is
 * inflated once and reused. A click on the title bar's right button is forwarded to whichever list
 * page is current.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.MyPagerSlidingTabStrip;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductsFragment extends TTFragment {


    private MyPagerSlidingTabStrip tabs;
    private ViewPager pager;
    private View rootView;

    public ProductsFragment() {
        super();
        mTitle = "理财";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once; the cached view is detached from any old parent below before being
        // returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product, container, false);
        }

        // Remove the rootView from its old parent:
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Runs on every call, so a recreated view gets fresh list fragments and a new adapter.
        initTab();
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
    public void onResume() {
        super.onResume();
        setupRightButton();

    }

    @Override
    protected void onRightButtonClicked() {
        super.onRightButtonClicked();
        // Gets the page at the current index from the adapter; the cast holds because initTab adds
        // only ProductsListFragment pages.
        ProductsListFragment list = (ProductsListFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());

        list.onRightButtonClicked();
    }

    private void initTab() {


        // find view
        tabs = (MyPagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        // init PagerSlidingTabStrip
        tabs.setTabBackground(R.drawable.bg_white);
        tabs.setShouldExpand(true);
        tabs.setTabTextColorSelect(getResources().getColor(R.color.ttorange), getResources().getColor(R.color.ttblack));
        tabs.setTextSize(WidgetUtil.Dp2Px(getActivity(), 12.0f));
        // Indicator height is passed as a raw number, while text size goes through Dp2Px.
        tabs.setIndicatorHeight(5);
        tabs.setIndicatorColorResource(R.color.darkred);
        tabs.setTextColorResource(R.color.tabs_text_color);

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // With two pages, a limit of 2 keeps both pages' fragments created while switching tabs.
        pager.setOffscreenPageLimit(2);


        List<Fragment> fragments = new ArrayList<Fragment>();
        // Page order must match the titles list: argument 1 pairs with 定期产品 and 0 with 活期产品.
        fragments.add(new ProductsListFragment(1));
        fragments.add(new ProductsListFragment(0));
        List<String> titles = new ArrayList<String>();
        titles.add("定期产品");
        titles.add("活期产品");

        FragAdapter adapter = new FragAdapter(getChildFragmentManager(), fragments, titles);
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
    }


}
