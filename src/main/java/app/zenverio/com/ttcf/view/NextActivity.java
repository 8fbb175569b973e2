/*
 * Hosts one pushed fragment per activity instance under a custom title bar, so going deeper starts
 * another instance of this same activity. pushFragment puts the next fragment in the static
 * fragment field and starts a new instance. That instance's onCreate builds the title bar, then
 * initView places the fragment in realtabcontent. Back finishes the instance unless a
 * WebViewFragment or DuobaoFragment consumes the press. popFragment(int) passes a negative count
 * through the static stackSize, so each instance below finishes in turn as it resumes.
 */
package app.zenverio.com.ttcf.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class NextActivity extends HomeActivity {

    /**
     * Fragment the next instance will show. pushFragment writes it before starting the activity,
     * and onCreate and initView read it, so it is shared by all instances and only the latest push
     * is kept.
     */
    public static Fragment fragment;
    /**
     * Number of screens still to close while negative. popFragment(int) sets it, and each onResume
     * that sees a negative value closes one more instance and moves it one step toward 0.
     */
    private static int stackSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getActionBar().hide();
        super.onCreate(savedInstanceState);
        // When the static field is empty, as after the process is recreated, the fragment is taken
        // from the fragment manager under the same tag that initView uses.
        if (fragment == null) {
            fragment = getSupportFragmentManager().findFragmentByTag("tag");
        }
        setContentView(R.layout.activity_next);
        // Must follow setContentView, because the title bar views are looked up in that layout,
        // and must precede initView, which uses mRightBtn.
        resetActionbarViewAndName();
        initView();
    }

    private void initBarStatus() {
        // From KitKat on, the status bar is translucent and content draws under it. The title bar
        // is therefore made 67dp tall, with top padding equal to the status bar height, falling
        // back to 20dp when TTTools reports zero or less.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window win = getWindow();
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View view = this.findViewById(R.id.activity_titleBar);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(this, 67));
            view.setLayoutParams(layoutParams);
            int paddingTop = TTTools.getStatusHeight(this);
            if (paddingTop <= 0) paddingTop = WidgetUtil.Dp2Px(this, 20);
            view.setPadding(0, paddingTop, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                win.setStatusBarColor(Color.TRANSPARENT);
            }
            // For a WebViewFragment opened on this one address, the title bar is hidden and the
            // status-bar padding and a blue background move to the content area instead.
            if (fragment instanceof WebViewFragment && "https://app.sample-finance.example/hmjj".equals(((WebViewFragment) fragment).getArgmentString("WEB_URL",""))){
                findViewById(R.id.activity_titleBar).setVisibility(View.GONE);
                findViewById(R.id.realtabcontent).setPadding(0,paddingTop, 0, 0);
                findViewById(R.id.realtabcontent).setBackgroundColor(Color.parseColor("#226AEA"));
            }
        }else {
            View view = this.findViewById(R.id.activity_titleBar);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetUtil.Dp2Px(this, 44));
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            view.setLayoutParams(layoutParams);
        }
    }

    private void initView() {
        mRightBtn.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent,fragment,"tag");
        transaction.addToBackStack(stackSize+"");
        // Allowing state loss lets the commit go through even if the activity state has already
        // been saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears TTDataModel's unlock flag each time this screen stops being visible.
        TTDataModel.setUnlock(false);
    }

    @Override
    public void showTitleBar(int visible) {
        View v = findViewById(R.id.activity_titleBar);
        v.setVisibility(visible);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result code 1 carrying result "login" opens LoginActivity. The negative request code
        // means no result is delivered back here.
        switch (resultCode) {
            case 1:
                Bundle bundle=intent.getExtras();
                String result=bundle.getString("result");
                if ("login".compareTo(result)==0){
                    Intent mIntent = new Intent(this, LoginActivity.class);
                    startActivityForResult(mIntent, -1);
                }
                break;
            default:
                break;
        }

        // Every result is also passed to the Umeng SSO handler registered for this request code,
        // if there is one, so its authorization can complete. Exceptions from it are ignored.
        try {
            UMSsoHandler ssoHandler = UMShare.mController.getConfig()
                    .getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, intent);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initBarStatus();
        setSwipeBackEnable(true);
        //友盟页面跟踪
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
        // Continues a multi-screen pop. popFragment(-2) sets -1 and finishes this instance; the
        // one below resumes with -1, sets 0 and finishes; the next one resumes with 0 and stays.
        if (stackSize<0) {
            popFragment(stackSize);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    protected ImageView mRightBtn;
    public ImageView mBackBtn;
    protected ImageView mNewMessageIv;
    protected TextView mTitleText;
    protected TextView mTitleRightText;

    @Override
    protected void initActionBarBtn() {
        mBackBtn = (ImageView) findViewById(R.id.action_bar_custom_backward_btn);
        mRightBtn = (ImageView) findViewById(R.id.action_bar_custom_right_btn);
        mTitleText = (TextView) findViewById(R.id.action_bar_custom_title);
        mTitleRightText = (TextView) findViewById(R.id.action_bar_custom_right_txt);
        mNewMessageIv = (ImageView) findViewById(R.id.action_bar_custom_message);

        backUpBtn();
        rightBtn();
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
                    onBackPressed();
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
    public void setRightButtonClickListener(View.OnClickListener l) {
        mRightBtn.setOnClickListener(l);
    }

    @Override
    public void setRightButton(Drawable drawable) {
        mRightBtn.setImageDrawable(drawable);
    }

    @Override
    public void setTitleText(String titleText) {
        if (mTitleText != null) {
            mTitleText.setText(titleText);
        }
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
        setTitleText("示例财富");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Each attached WebViewFragment or DuobaoFragment may consume the press by returning true,
        // which ends the search. If none does, or the manager returns no list, this instance
        // finishes.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list!=null){
            for (Fragment frag : list){
                if (frag instanceof  WebViewFragment) {
                    if (((WebViewFragment) frag).onBackPressed()){
                        return;
                    }
                }
                if (frag instanceof DuobaoFragment){
                    if (((DuobaoFragment) frag).onBackPressed()){
                        return;
                    }
                }
            }
            popFragment();
        }else{
            popFragment();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out transition is applied after super.finish, so closes through popFragment
        // and popToRootFragment use it too.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public ImageView rightButton() {
        return mRightBtn;
    }

    @Override
    public void startRefreshIconAnimation() {
        Animation rotate = AnimationUtils.loadAnimation(this,
                R.anim.refresh_icon_rotate);
        rotate.setRepeatCount(Animation.INFINITE);
        mRightBtn.startAnimation(rotate);
        mRightBtn.setClickable(false);
    }

    @Override
    public void stopRefreshIconAnimation() {
        if(mRightBtn!=null){
            mRightBtn.clearAnimation();
            mRightBtn.setClickable(true);
        }

    }

    @Override
    public void pushFragment(Fragment f){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
        mBackBtn.setVisibility(View.VISIBLE);
        disableRightButton();
        fragment = f;
        Intent nextintent = new Intent(this,NextActivity.class);
        startActivity(nextintent);
    }

    @Override
    public void popFragment() {
        finish();
    }

    @Override
    public void popFragment(int stack){
        stackSize =stack;
        if (stackSize < 0){
            stackSize++;
            popFragment();
        }
    }

    @Override
    public void  popToRootFragment(){
        Intent nextintent = new Intent(this, HomeActivity.class);
        nextintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextintent);
        finish();
    }

    @Override
    public void setSelectedTabIndex(int index) {
        home_tab_index = index;
        super.setSelectedTabIndex(index);
    }
}
