/*
 * Hosts one WebViewFragment whose URL and title come from intent extras, under a custom title bar
 * sized for a translucent status bar. Pushing a WebViewFragment opens a new WebActivity for its
 * URL; any other fragment is handed to NextActivity through a static field; popping finishes this
 * activity. Back presses go first to a WebViewFragment or DuobaoFragment. The static stackSize,
 * shared by every instance, lets one negative pop close several stacked instances in turn as each
 * one resumes. Results are also passed to the share SSO handler, and page analytics are reported
 * on resume and pause.
 */
package app.zenverio.com.ttcf.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.share.UMShare;
import app.zenverio.com.ttcf.controls.waterwave_progress.WidgetUtil;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.fragments.DuobaoFragment;
import app.zenverio.com.ttcf.view.fragments.WebViewFragment;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.List;

public class WebActivity extends HomeActivity {

	/**
	 * Shared by all instances; a negative value counts further instances that must finish when
	 * they resume.
	 */
	private static int stackSize = 0;

	public ImageView mBackBtn;

	protected ImageView mRightBtn;

	protected ImageView mNewMessageIv;

	protected TextView mTitleText;

	protected TextView mTitleRightText;

	private String mUrl;

	private String mTitle;

	/**
	 * Key for the intent extra and for the fragment argument.
	 */
	public final static String WEB_URL = "WEB_URL";

	public final static String WEB_TITLE = "WEB_TITLE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getActionBar().hide();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_next);

		// Binds the title bar views, so it must follow setContentView.
		resetActionbarViewAndName();
		mRightBtn.setVisibility(View.GONE);

		// Reads intent extras, so getExtras() must be non-null.
		initView();
	}

	/**
	 * 沉浸式状态栏
	 */
	private void initBarStatus() {
		// KitKat and later: translucent status bar, with the title bar raised to 67dp and padded
		// by the status bar height so its content sits below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View view = findViewById(R.id.activity_titleBar);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(this, 67));
			view.setLayoutParams(layoutParams);

			int paddingTop = TTTools.getStatusHeight(this);
			// Falls back to 20dp when the reported height is 0 or less.
			paddingTop  = (paddingTop >0 ) ? paddingTop : WidgetUtil.Dp2Px(this, 20);
			view.setPadding(0, paddingTop,0,0);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				win.setStatusBarColor(Color.TRANSPARENT);
			}
			// 特殊处理
			if ("https://app.sample.example/hmjj".equals(mUrl)) {
				// For this one URL, the title bar is hidden and the fragment container takes the
				// status bar padding and a fixed background colour.
				findViewById(R.id.activity_titleBar).setVisibility(View.GONE);
				findViewById(R.id.realtabcontent).setPadding(0, paddingTop, 0, 0);
				findViewById(R.id.realtabcontent).setBackgroundColor(Color.parseColor("#FF226AEA"));
			}
		} else {
			// Older releases keep a plain 44dp bar.
			View view = findViewById(R.id.activity_titleBar);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(this, 44));
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			view.setLayoutParams(layoutParams);
		}
	}

	private void initView() {
		// Defaults apply only when a key is absent.
		mUrl = getIntent().getExtras().getString(WEB_URL, "www.sample.example");
		mTitle = getIntent().getExtras().getString(WEB_TITLE, "辣椒理财");
		WebViewFragment web = new WebViewFragment();
		// The title is set on the fragment's field, not in its arguments bundle.
		web.mTitle = mTitle;
		Bundle bundle = new Bundle();
		bundle.putString(WEB_URL, mUrl);
		web.setArguments(bundle);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.realtabcontent, web, "tag");
		// The back stack entry is named after the current stackSize.
		transaction.addToBackStack("" + stackSize);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the unlock flag whenever the activity leaves the screen.
		TTDataModel.setUnlock(false);
	}

	@Override
	public void showTitleBar(int visibility) {
		View v = findViewById(R.id.activity_titleBar);
		v.setVisibility(visibility);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 1:
			// A resultCode of 1 must carry extras with a "result" string; "login" opens
			// LoginActivity.
			String back = data.getExtras().getString("result");
			if ("login".compareTo(back) == 0) {
				Intent intent = new Intent(this, LoginActivity.class);
				// A negative request code means no result is delivered back.
				startActivityForResult(intent, -1);
			}
			break;
		default:
			break;
		}
		try {
			// Every result is also offered to the SSO handler registered for requestCode; any
			// exception here is swallowed.
			UMSsoHandler ssoHandler = UMShare.mController.getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, after onCreate set mUrl, which the special URL case needs.
		initBarStatus();
		setSwipeBackEnable(true);
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
		// Continues a pending multi-level pop: this instance moves stackSize toward zero and
		// finishes.
		if (stackSize < 0) {
			popFragment(stackSize);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void initActionBarBtn() {
		mBackBtn = (ImageView) findViewById(R.id.action_bar_custom_backward_btn);
		mRightBtn = (ImageView) findViewById(R.id.action_bar_custom_right_btn);
		mTitleText = (TextView) findViewById(R.id.action_bar_custom_title);
		mTitleRightText = (TextView) findViewById(R.id.action_bar_custom_right_txt);
		mNewMessageIv = (ImageView) findViewById(R.id.action_bar_custom_message);
		backUpBtn();
		rightBtn();
		// The right button starts hidden; enableRightButton shows it.
		mRightBtn.setVisibility(View.GONE);
	}

	@Override
	public TextView getmTitleRightText() {
		return mTitleRightText;
	}

	@Override
	public void enableMesageView(int visibility) {
		if (mNewMessageIv != null) {
			mNewMessageIv.setVisibility(visibility);
		}
	}

	@Override
	public void disableRightButton() {
		mNewMessageIv.setVisibility(View.GONE);
		mRightBtn.setVisibility(View.GONE);
	}

	@Override
	public void enableRightButton() {
		mNewMessageIv.setVisibility(View.GONE);
		mRightBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void backUpBtn() {
		if (mBackBtn != null) {
			mBackBtn.setOnClickListener(new NoDoubleClickListener() {

				@Override
				public void onNoDoubleClick(View v) {
					// Goes through onBackPressed so fragments can consume the press first.
					WebActivity.this.onBackPressed();
				}
			});
		}
	}

	@Override
	protected void rightBtn() {
		if (mRightBtn != null) {
			mRightBtn.setOnClickListener(new NoDoubleClickListener() {

				@Override
				public void onNoDoubleClick(View v) {

				}
			});
		}
	}

	@Override
	public void setRightButtonClickListener(android.view.View.OnClickListener listener) {
		mRightBtn.setOnClickListener(listener);
	}

	@Override
	public void setRightButton(Drawable drawable) {
		mRightBtn.setImageDrawable(drawable);
	}

	@Override
	public void setTitleText(String title) {
		if (mTitleText != null)
			mTitleText.setText(title);
	}

	@Override
	public ImageView typeSelectView() {
		return (ImageView) findViewById(R.id.type_select);
	}

	@Override
	public View titleContentView() {
		return findViewById(R.id.action_bar_custom_center_content);
	}

	@Override
	protected void resetActionbarViewAndName() {
		initActionBarBtn();
		setTitleText("辣椒理财");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The first WebViewFragment or DuobaoFragment that returns true consumes the press;
		// otherwise the activity finishes.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment frag : fragments) {
				if (frag instanceof WebViewFragment) {
					WebViewFragment fragment = (WebViewFragment) frag;
					if (fragment.onBackPressed()) {
						return;
					}
				} else if (frag instanceof DuobaoFragment) {
					DuobaoFragment fragment = (DuobaoFragment) frag;
					if (fragment.onBackPressed()) {
						return;
					}
				}
			}
		}
		popFragment();
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish slides out to the right.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public ImageView rightButton() {
		return mRightBtn;
	}

	@Override
	public void startRefreshIconAnimation() {
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.refresh_icon_rotate);
		// Spins until stopRefreshIconAnimation, and the button ignores clicks meanwhile.
		operatingAnim.setRepeatCount(Animation.INFINITE);
		mRightBtn.startAnimation(operatingAnim);
		mRightBtn.setClickable(false);
	}

	@Override
	public void stopRefreshIconAnimation() {
		if (mRightBtn != null) {
			mRightBtn.clearAnimation();
			mRightBtn.setClickable(true);
		}
	}

	@Override
	public void pushFragment(Fragment f) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before leaving this screen.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

		mBackBtn.setVisibility(View.VISIBLE);
		disableRightButton();
		if (f instanceof WebViewFragment) {
			// The fragment itself is not shown here; its URL argument and title are passed to a
			// new WebActivity.
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra(WEB_URL, ((WebViewFragment) f).getArgmentString(WEB_URL, ""));
			intent.putExtra(WEB_TITLE, ((WebViewFragment) f).mTitle);
			startActivity(intent);
		} else {
			// NextActivity reads the fragment from this static field.
			NextActivity.fragment = f;
			startActivity(new Intent(this, NextActivity.class));
		}
	}

	@Override
	public void popFragment() {
		// Each instance holds one fragment, so popping finishes the activity.
		finish();
	}

	@Override
	public void popFragment(int stack) {
		// Example: popFragment(-3) sets -2 and finishes this instance; the next instance to resume
		// sets -1 and finishes, then the next sets 0 and finishes, so three close in all.
		stackSize = stack;
		if (stackSize < 0) {
			stackSize++;
			popFragment();
		}
	}

	@Override
	public void popToRootFragment() {
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP brings back an existing HomeActivity and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void setSelectedTabIndex(int index) {
		// Stores the index in the inherited field before the base class applies it.
		home_tab_index = index;
		super.setSelectedTabIndex(index);
	}
}
