/*
 * Shows one asset's earnings as two swipeable tabs, a debt list and a profit view. Both tab
 * fragments get the same `AssetsItem`, read from the arguments under `ASSET` and given the product
 * name as their title. The tab strip is bound to the pager only after the pager has its adapter.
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
import app.zenverio.com.ttcf.model.AssetsItem;

import java.util.ArrayList;
import java.util.List;

public class DebtIncomeFragment extends TTFragment {
	/**
	 * Argument key under which the caller stores a serializable `AssetsItem`.
	 */
	public static final String ASSET = "ASSET";
	public DebtIncomeFragment(){
		super();
		
		mTitle = "收益";
	}

	private View rootView;
    private MyPagerSlidingTabStrip tabs;
    private ViewPager pager;
    private AssetsItem asset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is reused across view recreations, and it is detached from any
		// earlier parent before being returned.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_product, null);
		}

		ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Missing arguments or a value of the wrong type throw here and are caught. `asset` then
        // falls back to an empty `AssetsItem`, so the tabs always get a non-null asset.
        try {
            asset = (AssetsItem)getArguments().getSerializable(ASSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (asset == null) {
            asset = new AssetsItem();
        }

        tabs = (MyPagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        tabs.setTabBackground(R.drawable.bg_white);
        tabs.setShouldExpand(true);
        tabs.setTabTextColorSelect(getResources().getColor(R.color.ttorange),getResources().getColor(R.color.ttblack));
        tabs.setIndicatorHeight(5);
        tabs.setIndicatorColorResource(R.color.darkred);
        tabs.setTextColorResource(R.color.tabs_text_color);
        // The 12 dp text size is converted to pixels for the strip.
        tabs.setTextSize(WidgetUtil.Dp2Px(getActivity(), 12.0F));

        pager = (ViewPager) rootView.findViewById(R.id.pager);

        // The order of the fragments must match the order of `titles`: index 0 is the debt list
        // and index 1 is profit. Both are built anew each time the view is created.
        List<Fragment> fragments = new ArrayList<Fragment>();
        DebtFragment debt = new DebtFragment();
        debt.asset = asset;
        debt.mTitle = asset.productName;
        fragments.add(debt);

        ProfitFragment profit = new ProfitFragment();
        profit.asset = asset;
        profit.mTitle = asset.productName;
        fragments.add(profit);

        List<String> titles = new ArrayList<String>();
        titles.add("我的债权");
        titles.add("我的收益");

        // The child fragment manager makes the tab fragments nested in this fragment's lifecycle.
        FragAdapter adapter = new FragAdapter(getChildFragmentManager(), fragments, titles);
        pager.setAdapter(adapter);

        tabs.setViewPager(pager);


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
	}
}
