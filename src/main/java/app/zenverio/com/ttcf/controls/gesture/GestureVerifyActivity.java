/*
 * A lock screen that checks a drawn gesture against the one stored under "gesture" in TTDataModel.
 * setUpViews builds a GestureContentView in the gesture container and reacts through its callback.
 * Each drawn code is mirrored on the small indicator, and a match marks the app unlocked and
 * restarts HomeActivity as a fresh task. Failures are counted, and the third one, like confirming
 * the forgotten-gesture prompt, clears the stored gesture, logs out and opens LoginActivity once
 * the login call answers. The back key does nothing; the cancel text finishes the screen.
 */
package app.zenverio.com.ttcf.controls.gesture;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.gesture.widget.GestureContentView;
import app.zenverio.com.ttcf.controls.gesture.widget.GestureDrawline;
import app.zenverio.com.ttcf.controls.gesture.widget.LockIndicator;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.view.BaseActivity;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;

import cn.pedant.sweetalert.SweetAlertDialog;

import org.json.JSONObject;

/**
 * 手势验证界面
 *
 */
public class GestureVerifyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in ObtainExtraData: the phone number as a string and an integer code.
     */
    public static final String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";
    public static final String PARAM_INTENT_CODE = "PARAM_INTENT_CODE";

    private String mParamPhoneNumber;
    private int mParamIntentCode;

    private RelativeLayout mTopLayout;
    private TextView mTextTitle;
    private TextView mTextCancel;

    private TextView mTextTip;
    private FrameLayout mGestureContainer;
    private GestureContentView mGestureContentView;
    private TextView mTextForget;

    private LockIndicator mLockIndicator;

    private long mExitTime = 0;

    /**
     * Counts failed attempts since this screen was created and is never reset here. A count of 1
     * or 2 changes the tip text, and 3 forces re-login.
     */
    private int errorCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_verify);
        TTTools.setTranslucentStatus(findViewById(R.id.activity_gesture_verify_main),
                GestureVerifyActivity.this, true, Color.parseColor("#FFFABA48"));
        ObtainExtraData();

        setUpViews();
        setUpListeners();

    }

    private void ObtainExtraData() {
        Intent intent = getIntent();
        mParamPhoneNumber = intent.getStringExtra(PARAM_PHONE_NUMBER);
        // Defaults to 0 when the launching intent carries no code.
        mParamIntentCode = intent.getIntExtra(PARAM_INTENT_CODE, 0);

    }

    private void setUpViews() {
        mTopLayout = (RelativeLayout) findViewById(R.id.top_layout);
        mTextTitle = (TextView) findViewById(R.id.text_title);
        mTextCancel = (TextView) findViewById(R.id.text_cancel);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        mTextForget = (TextView) findViewById(R.id.text_forget_gesture);
        mLockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);

        String phoneNumber = TTDataModel.user.phone;
        // Falls back to the persisted "phone" value when the in-memory user has an empty phone
        // string.
        if (phoneNumber.length() <= 0) {
            phoneNumber = TTDataModel.getValue("phone");
        }
        // 初始化一个显示各个点的viewGroup
        String gesturePassword = TTDataModel.getValue("gesture");
        // The stored gesture string is handed to the content view, and the callbacks below receive
        // each drawn code and the check outcome.
        mGestureContentView = new GestureContentView(this, true, gesturePassword,
                new GestureDrawline.GestureCallBack() {

                    @Override
                    public void onGestureCodeInput(String inputCode) {
                        // Mirrors the drawn path onto the small indicator so the user sees which
                        // points were joined.
                        mLockIndicator.setPath(inputCode);
                    }

                    @Override
                    public void checkedSuccess() {
                        // Cleared with no delay on success, unlike the 1300 ms passed on failure.
                        mGestureContentView.clearDrawlineState(0L);

                        TTDataModel.setUnlock(true);
                        Intent intent = new Intent();
                        // NEW_TASK together with CLEAR_TASK removes this screen and everything
                        // beneath it, so HomeActivity becomes the task root and back cannot return
                        // here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setClass(GestureVerifyActivity.this, HomeActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void checkedFail() {
                        // Example: the first miss sets errorCount to 1 and shows the "two tries
                        // left" tip, the second shows "one try left", and the third leaves the tip
                        // text unchanged but opens the dialog below.
                        errorCount++;
                        mGestureContentView.clearDrawlineState(1300L);
                        mTextTip.setVisibility(View.VISIBLE);
                        if (errorCount == 1) {
                            mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>密码错误,还可输入两次</font>"));
                        } else if (errorCount == 2) {
                            mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>密码错误,还可输入一次</font>"));
                        }
                        // 左右移动动画
                        Animation shakeAnimation = AnimationUtils.loadAnimation(
                                GestureVerifyActivity.this, R.anim.shake);
                        // The shake runs on every failure, the third included.
                        mTextTip.startAnimation(shakeAnimation);

                        if (errorCount == 3) {
                            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(GestureVerifyActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("提示")
                                    .setConfirmText("确定")
                                    .setContentText("您已连续三次输错密码,请重新登录!")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            // Order matters: the app is marked unlocked and the
                                            // stored gesture is set to an empty string before
                                            // logging out, so the re-login flow starts without the
                                            // old gesture in place.
                                            TTDataModel.setUnlock(true);
                                            TTDataModel.saveValue("gesture", "");
                                            TTDataModel.logout();
                                            TTDataModel.login("", "", new TTDataModel.TTRequestListener() {
                                                @Override
                                                public void onRecv(JSONObject json) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("result", "HomeActivity");
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    intent.setClass(GestureVerifyActivity.this, LoginActivity.class);
                                                    startActivity(intent);
                                                }

                                                @Override
                                                public void onError(String error) {
                                                    TTTools.showToast(GestureVerifyActivity.this, error);
                                                }

                                                @Override
                                                public void onNetworkErr() {

                                                }
                                            });
                                        }
                                    });
                            // Not cancelable, so the back key cannot dismiss it and the confirm
                            // button is the only way forward.
                            sweetAlertDialog.setCancelable(false);
                            sweetAlertDialog.show();
                        }

                    }
                });
        // 设置手势解锁显示到哪个布局里面
        mGestureContentView.setParentView(mGestureContainer);
    }

    private void setUpListeners() {
        mTextCancel.setOnClickListener(this);
        mTextForget.setOnClickListener(this);
    }

    /**
     * 获取被保护的手机号
     *
     * @param phoneNumber
     * @return
     */
    private String getProtectedMobile(String phoneNumber) {
        // Returns an empty string for null, empty or shorter-than-11 input. Otherwise it keeps the
        // first three and characters 7 to 10 and masks the rest: "12345678901" becomes
        // "123****8901", and anything past the eleventh character is dropped.
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(phoneNumber.subSequence(0, 3));
        builder.append("****");
        builder.append(phoneNumber.subSequence(7, 11));
        return builder.toString();
    }

    /**
     * Left empty so the back key cannot dismiss the lock screen; only a correct gesture, cancel or
     * re-login leave it.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_cancel:
                // Finishes only this activity, unlike the success path, which clears the whole
                // task.
                finish();
                break;
            case R.id.text_forget_gesture:
                // Runs the same reset and re-login as the third failure, but this dialog has a
                // cancel button and stays cancelable, so the user can back out.
                new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("提示")
                        .setCancelText("取消")
                        .setConfirmText("确定")
                        .setContentText("忘记密码需要重新登录")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                TTDataModel.setUnlock(true);
                                TTDataModel.saveValue("gesture", "");
                                TTDataModel.logout();
                                TTDataModel.login("", "", new TTDataModel.TTRequestListener() {
                                    @Override
                                    public void onRecv(JSONObject json) {
                                        Intent intent = new Intent();
                                        intent.putExtra("result", "HomeActivity");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.setClass(GestureVerifyActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        TTTools.showToast(GestureVerifyActivity.this, error);
                                    }

                                    @Override
                                    public void onNetworkErr() {

                                    }
                                });
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

}
