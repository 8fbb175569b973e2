/*
 * List counterpart of TTFragment with the same HomeActivity title, analytics page tracking and
 * right-button helpers. Unlike TTFragment, onResume leaves the right button alone and onPause both
 * stops its animation and disables it. A button a subclass sets up therefore stays until the
 * fragment pauses.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.view.HomeActivity;

import com.umeng.analytics.MobclickAgent;

public class TTListFragment extends ListFragment
{
	protected String mTitle = "辣椒理财";
	public void setTitle(String title)
	{
		mTitle = title;
	}

	/**
	 * The type argument is ignored; both constructors leave mTitle at its default.
	 */
	@SuppressLint("ValidFragment")
	public TTListFragment(String type)
	{
	}
	public TTListFragment(){}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
    public void onResume()
    {
        super.onResume();
        // The host must be a HomeActivity; any other activity makes the cast throw
        // ClassCastException.
        HomeActivity h = (HomeActivity)getActivity();
        h.setTitleText(mTitle);
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // The animation is stopped before the button is hidden.
        onRightButtonFinished();
        disableRightButton();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    protected void setupRightButton()
    {
        HomeActivity h = (HomeActivity)getActivity();
        h.enableRightButton();
        h.setRightButton(this.getResources().getDrawable(R.drawable.ic_refresh));
        // Each setup registers a new listener that sends non-repeated clicks to
        // onRightButtonClicked.
        h.setRightButtonClickListener(new NoDoubleClickListener(){
            @Override
            public void onNoDoubleClick(View v)
            {
                onRightButtonClicked();
            }
        });
    }
    
    public void disableRightButton()
    {
        HomeActivity h = (HomeActivity)getActivity();
        h.disableRightButton();
    }
    
    protected void onRightButtonClicked()
    {
        HomeActivity h = (HomeActivity)getActivity();
        h.startRefreshIconAnimation();
    }
    
    protected void onRightButtonFinished()
    {
        HomeActivity h = (HomeActivity)getActivity();
        if(h != null)
        	h.stopRefreshIconAnimation();
    }

}
