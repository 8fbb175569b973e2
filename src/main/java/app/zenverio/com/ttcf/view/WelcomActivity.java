/*
 * Runs the splash screen: it plays the intro animations, logs in with the saved phone number, and
 * then moves on to the next screen. Once the login reply sets its result flags, the thread started
 * by handGuide waits for the floor animation to end. It then sends one code to mHandler, which on
 * the main thread opens a dialog (re-login, optional update, forced update) or starts the Home,
 * gesture-verify or guide screen. The volatile flags are the only state shared between the
 * animation listener, the login callbacks and that thread.
 */
package app.zenverio.com.ttcf.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.gesture.GestureVerifyActivity;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.model.update.DownloadService;

import cn.pedant.sweetalert.SweetAlertDialog;

import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class WelcomActivity extends BaseActivity {

    /**
     * Set only by the floor animation's end listener; handGuide sends nothing until it is true, so
     * navigation waits at least the 500 ms delay plus the 2000 ms slide.
     */
    private volatile boolean animationFinished = false;
    /**
     * Set by onError and cleared by handGuide once it has queued message 1, so the re-login dialog
     * is sent once per flag set.
     */
    private volatile boolean willRelogin       = false;
    /**
     * This flag and the two below are result flags set by the login reply; handGuide clears each
     * one when it acts on it.
     */
    private volatile boolean forceUpdate       = false;
    private volatile boolean tipUpdate         = false;

    private LinearLayout  txtNetError;

    /**
     * Error text from the last failed login, shown as the body of the re-login dialog.
     */
    private String  errorString = "";
    /**
     * Dialog context; it is the activity itself, as the SweetAlertDialog builders need.
     */
    private Context context     = this;

    private volatile boolean loginSucc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PushManager.getInstance().initialize(this.getApplicationContext());

        setContentView(R.layout.activity_welcom);

        //set translucent status bar tint color.
        TTTools.setTranslucentStatus(findViewById(R.id.activity_welcom_main), this, true, Color.WHITE);

        final ImageView bottom = (ImageView)findViewById(R.id.welcom_bottom);
        final ImageView floor = (ImageView)findViewById(R.id.welcom_text_floor);
        final ImageView imgWelcomLogo = (ImageView) findViewById(R.id.welcom_logo);
        txtNetError = (LinearLayout) findViewById(R.id.net_error_ll);
        txtNetError.setVisibility(View.GONE);
        // Logo fades in from fully transparent over 1000 ms.
        final AlphaAnimation aa =new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(1000);
        imgWelcomLogo.setAnimation(aa);
        imgWelcomLogo.setImageResource(R.drawable.welcom_logo);
        aa.startNow();

        // Bottom image fades from 20% to full opacity over 800 ms.
        final AlphaAnimation ba =new AlphaAnimation(0.2f, 1.0f);
        ba.setDuration(800);
        bottom.setImageResource(R.drawable.welcom_bottom);
        bottom.setAnimation(ba);
        ba.setStartTime(200);
        ba.start();

        // tapping the logo five times shows the version and login package
        imgWelcomLogo.setOnClickListener(new View.OnClickListener() {
            // Per-listener tap counter; it resets after each fifth tap, so taps 5, 10 and 15 each
            // show the toast.
            private int clickTimes = 0;
            @Override
            public void onClick(View v) {
                clickTimes ++;
                if(clickTimes >=5) {
                    clickTimes = 0;
                    TTTools.showToast(WelcomActivity.this, TTApplication.getVersionName() +"\n"+TTDataModel.createLoginPackage("", "").toString());
                }
            }
        });

        // Slides the floor image right by its own width (toX 1 relative to itself), with no
        // vertical movement.
        final TranslateAnimation ta =new
                TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0 );

        ta.setDuration(2000);
        // Starts the slide 500 ms after onCreate; its end listener is what unblocks handGuide.
        floor.postDelayed(new Runnable() {
            public void run() {
                floor.startAnimation(ta);
            }
        }, 500);
        ta.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
            }
            public void onAnimationRepeat(Animation arg0) {
            }
            public void onAnimationEnd(Animation arg0) {
                floor.setVisibility(View.GONE);
                animationFinished = true;
            }
        });

        // The error bar doubles as a retry button: a tap logs in again and hides the bar.
        txtNetError.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                login();
                txtNetError.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 动画播完后和登录后重新确定下一步操作
     *
     */
    private void handGuide() {
        // Dispatch thread: it loops with no sleep until the animation has finished and a result
        // flag or screen condition holds, queues one message code, and exits. Priority is forced
        // update (3), optional update (2), tutorial (6), gesture unlock (5), re-login (1), then
        // success (4). Tutorial and unlock come before the login outcome, so after a failed login
        // a user who needs the tutorial still goes to GuideActivity. If no condition holds,
        // continue keeps polling.
        Thread th = new Thread(new Runnable(){
            public void run(){
                while (true) {
                    if(animationFinished) {
                        if(forceUpdate) {
                            forceUpdate = false;
                            // The Message returned here is not used; sendEmptyMessage below builds
                            // and sends its own message with the code.
                            mHandler.obtainMessage();
                            mHandler.sendEmptyMessage(3);
                        } else if (tipUpdate){
                            tipUpdate = false;
                            mHandler.obtainMessage();
                            mHandler.sendEmptyMessage(2);
                        } else if(TTDataModel.needTutorial()) {
                            mHandler.obtainMessage();
                            mHandler.sendEmptyMessage(6);
                        } else if (TTDataModel.needUnlock()) {
                            mHandler.obtainMessage();
                            mHandler.sendEmptyMessage(5);
                        } else if (willRelogin) {
                            willRelogin = false;
                            mHandler.obtainMessage();
                            mHandler.sendEmptyMessage(1);
                        } else if(loginSucc){
                            loginSucc = false;
                            mHandler.obtainMessage();
                            mHandler.sendEmptyMessage(4);
                        } else { //login not finished
                            continue;
                        }
                        break;
                    }
                }
            }});
        th.start();
    };

    @Override
    protected void onStart() {
        super.onStart();
        login();
    }

    /**
     * Built on the main thread during field initialisation, so every navigation and dialog below
     * runs on the UI thread even though handGuide's thread sends the codes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 1: {
                    reLogin();
                }
                break;

                case 2: {
                    tipUpdate();
                }
                break;

                case 3: {
                    forceUpdate();
                }
                break;

                case 4: {
                    // Codes 4, 5 and 6 each finish the splash after starting their screen, so back
                    // does not return here.
                    Intent intent = new Intent(WelcomActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

                case 5:{
                    Intent intent = new Intent(WelcomActivity.this, GestureVerifyActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

                case 6:{
                    Intent intent = new Intent(WelcomActivity.this, GuideActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
                default:
                    break;
            }
        }
    };

    protected void login() {
        // Hides any earlier error before retrying.
        txtNetError.setVisibility(View.GONE);
        String phone = TTDataModel.getValue("phone");
        TTDataModel.login(phone, "", new TTDataModel.TTRequestListener() {
            @Override
            public void onRecv(JSONObject json) {
                if(!TextUtils.isEmpty(TTDataModel.user.phone))
                    MobclickAgent.onProfileSignIn(TTDataModel.user.phone);
                // A non-empty updateUrl means the server offered a new version. forceUpdate == 1
                // makes it mandatory; otherwise the stored "lastversion" decides. For example,
                // with a stored "1.2" and an offered "1.3" the optional dialog shows. After the
                // user picks "先不升级", "1.3" is saved, so the next launch compares equal and goes
                // straight to success.
                if(TTDataModel.updateUrl.length()>0) {
                    if(TTDataModel.forceUpdate == 1) {
                        forceUpdate = true;
                    } else {
                        String lastVersion = TTDataModel.getValue("lastversion");
                        if(lastVersion.compareTo(TTDataModel.updateVersion)!=0)
                            tipUpdate = true;
                        else
                            loginSucc = true;
                    }
                } else {
                    loginSucc = true;
                }
                handGuide();
            }

            @Override
            public void onError(String error) {
                // Marks the failure for handGuide and shows the server's message in the retry bar.
                errorString = error;
                willRelogin = true;
                handGuide();
                txtNetError.setVisibility(View.VISIBLE);
                TextView tv = (TextView)findViewById(R.id.welcom_net_error);
                tv.setText(error);
            }

            @Override
            public void onNetworkErr() {
                txtNetError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 下载新的APP
     *
     */
    private void doUpdate() {
        // Hands the current updateUrl to DownloadService under the "url" extra.
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        intent.putExtra("url", TTDataModel.updateUrl);
        startService(intent);
    }

    private void reLogin() {
        new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("提示")
                .setCancelText("退出")
                .setConfirmText("重新登录")
                .setContentText(errorString)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        Intent intent = new Intent(WelcomActivity.this, LoginActivity.class);
                        // The "result" extra passes the name of HomeActivity to LoginActivity.
                        intent.putExtra("result", "HomeActivity");
                        startActivity(intent);
                        finish();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        // The exit choice ends the whole process, not just this activity.
                        System.exit(0);
                    }
                }).show();

    }

    private void forceUpdate() {
        // No cancel button is set and confirming only starts the download, so the user stays on
        // the splash screen.
        new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE).setTitleText("软件升级")
                .setConfirmText("立即更新")
                .setContentText(TTDataModel.updateDes)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        doUpdate();
                    }
                }).show();
    }

    private void tipUpdate() {
        new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE).setTitleText("软件升级")
                .setCancelText("先不升级")
                .setConfirmText("立即下载")
                .setContentText(TTDataModel.updateDes)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        doUpdate();
                        // handGuide only sends code 2 after animationFinished is set, so this
                        // check passes when the dialog comes from there.
                        if(animationFinished) {
                            Intent intent = new Intent(WelcomActivity.this, HomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        // Saving the offered version makes login treat it as seen, so this
                        // optional prompt is not shown again for that version.
                        TTDataModel.saveValue("lastversion", TTDataModel.updateVersion);
                        if(animationFinished) {
                            Intent intent = new Intent(WelcomActivity.this, HomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds a JSON string with "mac" and "device_id". The device id comes from the telephony
     * device id, then the Wi-Fi MAC if that is empty, then ANDROID_ID if both are empty. Any
     * exception while reading these prints the stack trace and returns null.
     */
    public static String getDeviceInfo(Context context) {
        try{
            org.json.JSONObject json = new org.json.JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String device_id = tm.getDeviceId();

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac =  wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);

            if(TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }

            if(TextUtils.isEmpty(device_id)){
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }


            json.put("device_id", device_id);

            return json.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


}
