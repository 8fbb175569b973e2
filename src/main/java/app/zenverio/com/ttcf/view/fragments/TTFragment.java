/*
 * Base fragment driven by a HomeActivity host. On resume it hides the right title-bar button,
 * shows mTitle and starts analytics page tracking under the subclass's simple class name. On pause
 * it stops the refresh animation and ends that tracking. Subclasses enable the button with
 * setupRightButton and react by overriding onRightButtonClicked.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.view.HomeActivity;

import com.umeng.analytics.MobclickAgent;

public class TTFragment extends Fragment
{
	public String mTitle = "辣椒理财";
	/**
	 * Returns defValue only when reading throws, as when no arguments were set; a bundle that
	 * lacks the key yields null.
	 */
	public String getArgmentString(String name,String defValue)
	{
		String ret = defValue;
		try {
			ret = this.getArguments().getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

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
        // Runs before subclass code that follows super.onResume(), so a subclass wanting the
        // button must call setupRightButton after it.
        disableRightButton();
        HomeActivity h = (HomeActivity)getActivity();
        h.setTitleText(mTitle);
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        onRightButtonFinished();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    protected void setupRightButton()
    {
        HomeActivity h = (HomeActivity)getActivity();
        h.enableRightButton();
        h.setRightButton(this.getResources().getDrawable(R.drawable.ic_refresh));
        // Non-repeated clicks go to onRightButtonClicked, whose base version starts the icon
        // animation.
        h.setRightButtonClickListener(new NoDoubleClickListener(){
            @Override
            public void onNoDoubleClick(View v)
            {
                onRightButtonClicked();
            }
        });
    }
    
    protected void disableRightButton()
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
        // Null-checked so it does nothing when no activity is attached.
        if(h != null)
        	h.stopRefreshIconAnimation();
    }
    
	public void setTitle(String title)
	{
		mTitle = title;
	}
}
