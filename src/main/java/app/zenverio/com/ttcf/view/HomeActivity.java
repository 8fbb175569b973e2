/*
 * Root screen with the bottom tabs, plus the title-bar helpers that pushed pages share. Only the
 * exact root class builds tabs: onCreate wires each tab button to setSelectedTabIndex, and every
 * onResume reapplies the static home_tab_index, so any screen can pick the tab the root shows when
 * it returns. When the data model asks for an unlock, onResume also starts gesture verification.
 * Tab fragments are created on first selection and afterwards only shown or hidden. pushFragment
 * passes a fragment to NextActivity through a static field, and popToRootFragment clears back to
 * the root.
 */
package app.zenverio.com.ttcf.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.gesture.GestureVerifyActivity;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.view.fragments.AccountFragment;
import app.zenverio.com.ttcf.view.fragments.DiscoveryFragment;
import app.zenverio.com.ttcf.view.fragments.FinancialListFragment;
import app.zenverio.com.ttcf.view.fragments.HomeFragment;

/**
 * The root screen with the bottom tabs. NextActivity and WebActivity extend it for pushed pages
 * and bring their own layout and title bar, so only the root instance builds the tabs.
 */
public class HomeActivity extends BaseActivity {
    /**
     * The tab the root shows when it is next created or brought forward.
     */
    public static int home_tab_index = 0;

    /**
     * Tab button ids in tab order; the array index is the tab index used by home_tab_index, tabs
     * and newTabFragment.
     */
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_products, R.id.tab_discovery,
            R.id.tab_account};
    /**
     * Fragments by tab index, null until that tab is first selected, so later selections reuse the
     * same instance and its state.
     */
    private final Fragment[] tabs = new Fragment[TAB_IDS.length];
    private ImageView mBackBtn;
    private ImageView mRightBtn;
    private ImageView mNewMessageIv;
    private TextView mTitleText;
    private TextView mTitleRightText;

    private boolean isRoot() {
        // Exact class comparison, so subclasses answer false although they inherit this code.
        return getClass() == HomeActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRoot()) {
            setContentView(R.layout.activity_home);
            resetActionbarViewAndName();
            for (int i = 0; i < TAB_IDS.length; i++) {
                final int index = i;
                findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedTabIndex(index);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRoot()) {
            // Reapplied on every resume, so a tab chosen elsewhere through home_tab_index while
            // the root was hidden appears when it comes back.
            setSelectedTabIndex(home_tab_index);
            if (TTDataModel.needUnlock()) {
                startActivity(new Intent(this, GestureVerifyActivity.class));
            }
        }
    }

    /**
     * The root fragment of each tab.
     */
    private Fragment newTabFragment(int index) {
        // Index 3 and any other value outside 0 to 2 both give the account page.
        switch (index) {
            case 0:
                return new HomeFragment();
            case 1:
                return new FinancialListFragment();
            case 2:
                return new DiscoveryFragment();
            default:
                return new AccountFragment();
        }
    }

    public void setSelectedTabIndex(int index) {
        // The static index is stored even on a subclass, which then returns; the root applies it
        // on its next resume.
        home_tab_index = index;
        if (!isRoot()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            // One transaction covers all tabs. For example, selecting 1 after 0 adds a new tab-1
            // fragment under tag "tab1" and hides tab 0, while tabs never created are left alone.
            findViewById(TAB_IDS[i]).setSelected(i == index);
            if (i == index && tabs[i] == null) {
                tabs[i] = newTabFragment(i);
                transaction.add(R.id.realtabcontent, tabs[i], "tab" + i);
            } else if (i == index) {
                transaction.show(tabs[i]);
            } else if (tabs[i] != null) {
                transaction.hide(tabs[i]);
            }
        }
        // Unlike plain commit, this does not throw when called after the activity's state has been
        // saved.
        transaction.commitAllowingStateLoss();
    }

    public void pushFragment(Fragment f) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is closed before the new screen starts.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // A static field carries the fragment, so a second push before it is read overwrites the
        // first.
        NextActivity.fragment = f;
        startActivity(new Intent(this, NextActivity.class));
    }

    public void popFragment() {
        finish();
    }

    /**
     * Only a negative count finishes the screen; zero or a positive count does nothing.
     */
    public void popFragment(int n) {
        if (n < 0) {
            finish();
        }
    }

    public void popToRootFragment() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP finishes the screens stacked above an existing HomeActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void initActionBarBtn() {
        mBackBtn = (ImageView) findViewById(R.id.action_bar_custom_backward_btn);
        mRightBtn = (ImageView) findViewById(R.id.action_bar_custom_right_btn);
        mTitleText = (TextView) findViewById(R.id.action_bar_custom_title);
        mTitleRightText = (TextView) findViewById(R.id.action_bar_custom_right_txt);
        mNewMessageIv = (ImageView) findViewById(R.id.action_bar_custom_message);
        // rightBtn is empty here; it is the hook a subclass overrides to wire its right button.
        backUpBtn();
        rightBtn();
        mBackBtn.setVisibility(View.GONE);
        mRightBtn.setVisibility(View.GONE);
    }

    protected void backUpBtn() {
        mBackBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Goes through onBackPressed, so any override of it decides what the back button
                // does.
                onBackPressed();
            }
        });
    }

    protected void rightBtn() {
    }

    protected void resetActionbarViewAndName() {
        // Views are looked up in the current content, so this must follow setContentView with a
        // layout that holds the title bar.
        initActionBarBtn();
    }

    public void showTitleBar(int visibility) {
        // Looked up on each call and null-checked, since a layout may have no title bar.
        View bar = findViewById(R.id.activity_titleBar);
        if (bar != null) {
            bar.setVisibility(visibility);
        }
    }

    public void setTitleText(String title) {
        // These setters do nothing until initActionBarBtn has found the views.
        if (mTitleText != null) {
            mTitleText.setText(title);
        }
    }

    public void enableRightButton() {
        if (mRightBtn != null) {
            // Showing or hiding the right button also hides the new-message icon.
            mNewMessageIv.setVisibility(View.GONE);
            mRightBtn.setVisibility(View.VISIBLE);
        }
    }

    public void disableRightButton() {
        if (mRightBtn != null) {
            mNewMessageIv.setVisibility(View.GONE);
            mRightBtn.setVisibility(View.GONE);
        }
    }

    public void setRightButton(Drawable drawable) {
        if (mRightBtn != null) {
            mRightBtn.setImageDrawable(drawable);
        }
    }

    public void setRightButtonClickListener(View.OnClickListener l) {
        if (mRightBtn != null) {
            mRightBtn.setOnClickListener(l);
        }
    }

    public void startRefreshIconAnimation() {
        if (mRightBtn != null) {
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.refresh_icon_rotate);
            // Spins until stopRefreshIconAnimation, and the button ignores taps meanwhile.
            rotate.setRepeatCount(Animation.INFINITE);
            mRightBtn.startAnimation(rotate);
            mRightBtn.setClickable(false);
        }
    }

    public void stopRefreshIconAnimation() {
        if (mRightBtn != null) {
            mRightBtn.clearAnimation();
            mRightBtn.setClickable(true);
        }
    }

    public void enableMesageView(int visibility) {
        if (mNewMessageIv != null) {
            mNewMessageIv.setVisibility(visibility);
        }
    }

    public TextView getmTitleRightText() {
        return mTitleRightText;
    }

    public ImageView typeSelectView() {
        // Looked up on each call; findViewById returns null when the current layout lacks the
        // view.
        return (ImageView) findViewById(R.id.type_select);
    }

    public View titleContentView() {
        return findViewById(R.id.action_bar_custom_center_content);
    }

    public ImageView rightButton() {
        return mRightBtn;
    }
}
