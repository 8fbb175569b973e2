/*
 * Hosts a web page in a WebView inside a pull-to-refresh container and links that page to the
 * app's own screens. onCreateView builds the view tree once and wires the clients and the refresh
 * listener. loadUrl then reads the WEB_URL argument and loads it with uid, token and user-type
 * headers. Page callbacks switch between the page container and an error frame through the shared
 * isInErrorState flag, and they push the page title into HomeActivity. Scripts call native code
 * through the object registered as "lj", and addMoney acts only after loadUrl has stored a start
 * URL for isStartPageHost to compare against.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.password.PasswordDialog;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.ExceptionTool;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.model.update.SdCardTools;
import app.zenverio.com.ttcf.view.AndroidBug5497Workaround;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import cn.pedant.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DuobaoFragment extends TTFragment
{
    /**
     * Optional ViewPager set from outside; when it is non-null, the touch listener in initWebView
     * tells it whether it may intercept gestures over the page.
     */
    public ViewPager pager;
    private View rootView;
    private ScrollSwipeRefreshLayout refreshLayout;
    private WebView mWebView;
    private View mErrorFram;

    /**
     * Start URL read from the arguments by loadUrl; isStartPageHost uses its host and scheme as
     * the reference for addMoney.
     */
    private String url;
    public final static String WEB_URL = "WEB_URL";

    public final static String WEB_TITLE = "WEB_TITLE";

    /**
     * Set by onReceivedError and cleared before every refresh and every loadUrl; onPageStarted
     * reads it to choose between the error frame and the refresh container.
     */
    private boolean isInErrorState = false;

    /**
     * Must run after mWebView is looked up, because the refresh layout is handed the WebView
     * through setViewGroup; the listener registered here is the same one the error frame and the
     * right button trigger.
     */
    private void initSwipRefresh()
    {
        refreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
        refreshLayout.setViewGroup(mWebView);
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Header map reused for the initial load; loadUrl clears and refills it on each call, so it
     * always carries the current TTRequest credential values.
     */
    private Map<String,String> extraHeaders = new HashMap<>();

    /**
     * mTitle set here is the fallback title onPageFinished shows when the page reports none.
     */
    public DuobaoFragment()
    {
        super();

        mTitle = "夺宝";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns true when the WebView handled back by going one step back in its history; returns
     * false when there is no WebView yet or no history, leaving back handling to the caller.
     */
    public boolean onBackPressed()
    {
        if( mWebView != null && mWebView.canGoBack())
        {
            mWebView.goBack();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The view tree and WebView are built only on the first call and kept in rootView, so later
     * calls reuse the same page state; the soft-input setup and loadUrl still run on every call,
     * so each recreation loads the start URL again.
     */
    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_webview, container, false);
            mErrorFram = rootView.findViewById(R.id.web_error_frame);

            mWebView = (WebView) rootView.findViewById(R.id.webView);
            initSwipRefresh();
            mWebView.setVerticalScrollBarEnabled(false);

            mWebView.setBackgroundColor(Color.parseColor("#fff0f0f0"));
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.setWebChromeClient(new MyWebChromeClient());
            // Tapping the error frame runs the same refresh as a pull gesture: the error flag is
            // cleared and the page reloads.
            mErrorFram.setOnClickListener(new NoDoubleClickListener()
            {
                @Override
                public void onNoDoubleClick(View v)
                {
                    refreshListener.onRefresh();
                }
            });
            // initWebView needs mWebView assigned above; it adds the remaining settings, the
            // JavaScript bridge and the touch listener.
            initWebView();
            mWebView.setWebViewClient(new WebViewClient()
            {
                @Override public void onScaleChanged(WebView view, float oldScale, float newScale)
                {
                    super.onScaleChanged(view, oldScale, newScale);
                }

                // mailto:, geo: and tel: links are handed to other apps as ACTION_VIEW intents;
                // any other non-empty URL is loaded in this same WebView. It returns false for an
                // empty URL, or when starting the intent throws, and the WebView then handles the
                // link itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String ovverrideUrl)
                {
                    boolean result = false;
                    try
                    {
                        if (ovverrideUrl.startsWith("mailto:") || ovverrideUrl.startsWith("geo:") || ovverrideUrl.startsWith("tel:"))
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ovverrideUrl));
                            startActivity(intent);
                            result = true;
                        }
                        else if (!TextUtils.isEmpty(ovverrideUrl))
                        {
                            view.loadUrl(ovverrideUrl);
                            result = true;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // The refresh spinner is stopped 500 ms after the page finishes rather than at
                    // once.
                    refreshLayout.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshLayout.setRefreshing(false);
                        }
                    }, 500);

                    // The title falls back to mTitle when the page has none; the cast to
                    // HomeActivity sits inside the try, so a different or absent host activity
                    // only logs the exception.
                    String title = mTitle;
                    try
                    {
                        if (!TextUtils.isEmpty(view.getTitle()))
                        {
                            title = view.getTitle();
                        }
                        HomeActivity h = (HomeActivity) getActivity();
                        h.setTitleText(title);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Hides the page container, blanks the document body through a javascript: URL and
                // shows the error frame; the flag keeps the error frame up until a refresh clears
                // it.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    refreshLayout.setVisibility(View.GONE);
                    view.loadUrl("javascript:document.body.innerHTML=\"   \"");
                    isInErrorState = true;
                    mErrorFram.setVisibility(View.VISIBLE);
                }

                // Runs at the start of every navigation and restores whichever view the flag
                // selects, so a new page cannot re-show the container while an error is recorded.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    if (isInErrorState)
                    {
                        mErrorFram.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        mErrorFram.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                    }

                    super.onPageStarted(view, url, favicon);
                }
            });
            mWebView.requestFocus(View.FOCUS_DOWN);
        }
        // A View can have only one parent, so a reused rootView is detached from its old container
        // before it is returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
        {
            parent.removeView(rootView);
        }
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {

                // Applied to the host activity only on KitKat and later.
                AndroidBug5497Workaround.assistActivity(getActivity());
            }
        }
        // Resize mode makes the window shrink for the soft keyboard instead of covering page
        // inputs.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loadUrl();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

    }

    /**
     * On each resume, this fragment takes over HomeActivity's right title text as a close button
     * that finishes the whole host activity.
     */
    @Override
        public void onResume()
        {
            super.onResume();
            HomeActivity h = (HomeActivity) getActivity();
            h.getmTitleRightText().setText("关闭");
            h.getmTitleRightText().setVisibility(View.VISIBLE);

            h.getmTitleRightText().setOnClickListener(new NoDoubleClickListener()
            {
                @Override
                public void onNoDoubleClick(View v)
                {
                    getActivity().finish();
                }
            });
        }

        /**
         * Shows the spinner, scrolls to the top and reloads through refreshListener, so a reload
         * from the title bar behaves like a pull-to-refresh.
         */
        @Override
            protected void onRightButtonClicked()
            {
                refreshLayout.setRefreshing(true);
                mWebView.scrollTo(0, 0);
                refreshListener.onRefresh();
            }

            /**
             * Called once from onCreateView before the clients are set; several settings repeat
             * ones already applied there.
             */
            private void initWebView()
            {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
                mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                // Exposes an AndroidJavaScript instance to page scripts as window.lj; only its
                // @JavascriptInterface methods can be called from JavaScript.
                mWebView.addJavascriptInterface(new AndroidJavaScript(), "lj");
                mWebView.getSettings().setSupportZoom(false);
                mWebView.getSettings().setDomStorageEnabled(true);
                // 设置可以访问文件
                mWebView.getSettings().setAllowFileAccess(true);
                mWebView.getSettings().setUseWideViewPort(true);
                // 设置出现缩放工具
                mWebView.getSettings().setBuiltInZoomControls(true);
                mWebView.requestFocus();
                mWebView.getSettings().setLoadWithOverviewMode(true);
                // On down and move events, a touch with x above 10 and y below 400 pixels asks the
                // pager not to intercept, so drags there stay with the page. For example, (50,
                // 300) keeps the pager out, while (5, 300) or (50, 500) lets it page. Up and
                // cancel always give interception back. Returning false leaves every event to the
                // WebView's own handling.
                mWebView.setOnTouchListener(new View.OnTouchListener()
                {

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                if (pager != null)
                                {
                                    if (event.getX() > 10.0F && event.getY() < 400.0F)
                                    {
                                        pager.requestDisallowInterceptTouchEvent(true);
                                    }
                                    else
                                    {
                                        pager.requestDisallowInterceptTouchEvent(false);
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (pager != null)
                                {

                                    pager.requestDisallowInterceptTouchEvent(false);
                                }
                        }
                        return false;
                    }
                });
            }

            @Override
                public void onDestroyView()
                {
                    if (getActivity() != null && !getActivity().isFinishing())
                    {
                    }
                    // No extra teardown happens here; the WebView stays held by rootView for
                    // reuse.
                    super.onDestroyView();
                }

                /**
                 * Shared by the pull gesture, the error frame and the right button. It clears the
                 * error flag before reload so onPageStarted shows the container again; reload
                 * repeats the current page, which may differ from the start URL.
                 */
                private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {

                        isInErrorState = false;
                        mWebView.reload();
                    }
                };

                /**
                 * Replaces the browser's script dialogs with SweetAlertDialog and forwards page
                 * titles to HomeActivity.
                 */
                public class MyWebChromeClient extends WebChromeClient
                {
                    /**
                     * Only assigned in onCreateWindow.
                     */
                    public Context sContext;

                    @Override
                    public void onCloseWindow(WebView window)
                    {
                        super.onCloseWindow(window);
                    }

                    /**
                     * Stretches mWebView to fill its FrameLayout parent and records its context,
                     * then defers to the default implementation, which returns false and so
                     * creates no new window.
                     */
                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
                    {
                        mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        sContext = mWebView.getContext();
                        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                    }

                    /**
                     * Returning true stops the WebView from showing its own dialog; the script
                     * stays blocked until the non-cancelable dialog is confirmed. If building the
                     * dialog throws, the alert is confirmed at once so the script does not hang.
                     */
                    @Override
                    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result)
                    {
                        try
                        {
                            final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(view.getContext(), SweetAlertDialog.NORMAL_TYPE);
                            sweetAlertDialog.setCancelable(false);
                            sweetAlertDialog.setTitleText("提示").setConfirmText("确定").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                            {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog)
                                {
                                    sweetAlertDialog.dismissWithAnimation();
                                    result.confirm();
                                }
                            }).show();
                        }
                        catch (Exception e)
                        {
                            result.confirm();
                        }
                        return true;
                    }

                    @Override
                    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
                    {
                        return super.onJsBeforeUnload(view, url, message, result);
                    }

                    /**
                     * The two buttons map to confirm and cancel, so the page's confirm() returns
                     * true or false; if building the dialog throws, the result is cancelled and
                     * the script receives false.
                     */
                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
                    {
                        try
                        {
                            final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(view.getContext(), SweetAlertDialog.NORMAL_TYPE);
                            sweetAlertDialog.setCancelable(false);
                            sweetAlertDialog.setTitleText("提示").setConfirmText("确定").setCancelText("取消").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                            {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog)
                                {
                                    sweetAlertDialog.dismissWithAnimation();
                                    result.confirm();
                                }
                            }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
                            {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog)
                                {
                                    sweetAlertDialog.dismissWithAnimation();
                                    result.cancel();
                                }
                            }).show();
                        }
                        catch (Exception e)
                        {
                            result.cancel();
                        }
                        return true;
                    }

                    /**
                     * The dialog has no input field, so OK returns defaultValue unchanged and
                     * cancel returns null. For example, prompt("x", "a") yields "a" on OK.
                     */
                    @Override
                    public boolean onJsPrompt(WebView view, String url, final String message, final String defaultValue, final JsPromptResult result)
                    {
                        try
                        {
                            final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(view.getContext(), SweetAlertDialog.NORMAL_TYPE);
                            sweetAlertDialog.setCancelable(false);
                            sweetAlertDialog.setTitleText("提示").setConfirmText("确定").setCancelText("取消").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                            {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog)
                                {
                                    sweetAlertDialog.dismissWithAnimation();
                                    result.confirm(defaultValue);
                                }
                            }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
                            {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog)
                                {
                                    sweetAlertDialog.dismissWithAnimation();
                                    result.cancel();
                                }
                            }).show();
                        }
                        catch (Exception e)
                        {
                            result.cancel();
                        }
                        return true;
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress)
                    {
                        super.onProgressChanged(view, newProgress);
                    }

                    @Override
                    public void onReceivedIcon(WebView view, Bitmap icon)
                    {
                        super.onReceivedIcon(view, icon);
                    }

                    /**
                     * An empty title is replaced by the fallback string; onPageFinished also sets
                     * the title, and whichever runs later wins.
                     */
                    @Override
                    public void onReceivedTitle(WebView view, String title)
                    {
                        super.onReceivedTitle(view, title);
                        String t = title;
                        if (TextUtils.isEmpty(t))
                            t = "夺宝";
                        try
                        {
                            HomeActivity h = (HomeActivity) getActivity();
                            h.setTitleText(t);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFocus(WebView view)
                    {
                        super.onRequestFocus(view);
                    }
                }

                /**
                 * Bridge methods are invoked on a WebView background thread, so each one posts its
                 * work to mWebView's UI thread before it touches views or activities.
                 */
                public class AndroidJavaScript
                {
                    @JavascriptInterface
                    public void login()
                    {
                        mWebView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A negative request code means no result is delivered back, so
                                // this behaves like a plain startActivity.
                                getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), -1);
                            }
                        });
                    }

                    /**
                     * Expects JSON with "data" (itself a JSON string), "url", "money" and "des".
                     * It acts only while the current page shares host and scheme with the start
                     * URL; malformed input returns silently before any dialog is shown.
                     */
                    @JavascriptInterface
                    public void addMoney(final String param)
                    {
                        mWebView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isStartPageHost(mWebView.getUrl()))
                                {
                                    return;
                                }
                                try
                                {
                                    final JSONObject jsonObject = new JSONObject(param);
                                    // "data" is parsed from a string value, so the page must pass
                                    // nested JSON as an escaped string, for example
                                    // {"data":"{\"money\":\"1\"}"}.
                                    final JSONObject data = new JSONObject(jsonObject.getString("data"));
                                    final PasswordDialog payDialog = new PasswordDialog(getActivity(), R.style.paydialog, R.layout.passworddialog);
                                    PasswordDialog.InputDialogListener inputDialogListener = new PasswordDialog.InputDialogListener()
                                    {
                                        @Override
                                        public void onOK(String text)
                                        {
                                            try
                                            {
                                                // The entered password joins the other payment
                                                // fields before loadPwd posts them to the URL taken
                                                // from the same JSON.
                                                data.put("paypwd", text);
                                                loadPwd(jsonObject.getString("url"), data);
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    payDialog.setListener(inputDialogListener);
                                    // Closing the dialog without confirming steps the WebView back
                                    // one page when it has history.
                                    payDialog.setmCloseListener(new PasswordDialog.InputDialogCloseListner()
                                    {
                                        @Override
                                        public void onClose()
                                        {
                                            if (mWebView.canGoBack())
                                            {
                                                mWebView.goBack();
                                            }
                                        }
                                    });
                                    if (!payDialog.isShowing())
                                    {
                                        payDialog.payAmount = jsonObject.getString("money");
                                        payDialog.payDesc = jsonObject.getString("des");
                                        payDialog.show();
                                    }
                                }
                                catch (Exception e)
                                {
                                    return;
                                }

                            }
                        });
                    }

                    /**
                     * Copies seven fields from data into a flat string map; a missing key throws,
                     * and the empty catch stops the copy there, so earlier fields are kept and
                     * later ones are absent. A progress dialog blocks the screen until a response
                     * or a network error arrives.
                     */
                    private void loadPwd(String url, JSONObject data)
                    {
                        HashMap<String, String> map = new HashMap<String, String>();
                        try
                        {
                            map.put("merchant_no", data.getString("merchant_no"));
                            map.put("money", data.getString("money"));
                            map.put("outTradeNo", data.getString("outTradeNo"));
                            map.put("phone", data.getString("phone"));
                            map.put("sign", data.getString("sign"));
                            map.put("paypwd", data.getString("paypwd"));
                            map.put("notifyUrl", data.getString("notifyUrl"));
                        }
                        catch (Exception e)
                        {
                        }
                        // 初始化一个加载进度条的dialog对象
                        final ACProgressFlower dialog = new ACProgressFlower.Builder(getActivity()).direction(ACProgressConstant.DIRECT_CLOCKWISE).themeColor(Color.WHITE).text("正在请求数据...").fadeColor(Color.DKGRAY).build();
                        // 展示dialog
                        dialog.setCancelable(false);
                        dialog.show();
                        TTDataModel.LJRequest(url, map, new TTDataModel.LJRequestListner()
                        {
                            @Override
                            public void onRecv(JSONObject json, int retCode)
                            {
                                dialog.dismiss();
                                try
                                {
                                    // escape for the single-quoted JS string literal
                                    String escaped = json.toString().replace("\\", "\\\\").replace("'", "\\'");
                                    // The whole response is passed to the page's afterpay function
                                    // whatever retCode is; on a network error afterpay is never
                                    // called.
                                    mWebView.loadUrl("javascript:afterpay('" + escaped + "')");
                                    if (retCode != 0)
                                    {
                                        json.getString("retMsg");
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNetworkErr()
                            {
                                // A network failure only dismisses the progress dialog; the page
                                // receives no notification.
                                Log.e("onNetworkErr", "onNetworkErr");
                                dialog.dismiss();
                            }
                        });
                    }

                    /**
                     * Sets HomeActivity.home_tab_index to 1 before starting it. The clear-task
                     * flags leave the new HomeActivity as the only activity in the task, and the
                     * current host is finished as well.
                     */
                    @JavascriptInterface
                    public void plist()
                    {
                        mWebView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), HomeActivity.class);
                                HomeActivity.home_tab_index = 1;
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        });
                    }
                }

                /**
                 * Compares only scheme and host, ignoring letter case, port and path. A page that
                 * differs from the start URL only in path and host capitalization matches, while
                 * the same host over http versus https does not. It returns false when either URL
                 * is empty, the start URL lacks a host or scheme, or the page host is null.
                 */
                private boolean isStartPageHost(String pageUrl)
                {
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(pageUrl))
                    {
                        return false;
                    }
                    Uri start = Uri.parse(url);
                    Uri page = Uri.parse(pageUrl);
                    return start.getHost() != null && start.getScheme() != null
                            && start.getHost().equalsIgnoreCase(page.getHost())
                            && start.getScheme().equalsIgnoreCase(page.getScheme());
                }

                private void loadUrl()
                {
                    // The start URL comes from the fragment arguments and defaults to an empty
                    // string.
                    url = getArgmentString(WEB_URL, "");
                    if (TextUtils.isEmpty(url))
                    {
                        // An empty URL only shows an error toast; execution continues to the load
                        // below.
                        TTTools.showToast(getActivity(), "出错，稍后再试");
                    }
                    // Headers are rebuilt from TTRequest's current static values on every call.
                    extraHeaders.clear();
                    extraHeaders.put("Uid", TTRequest.uid);
                    extraHeaders.put("Token", TTRequest.token);
                    extraHeaders.put("Usertype", TTRequest.usertype);
                    {
                        try
                        {
                            // The flag is cleared first so onPageStarted for this load shows the
                            // page container.
                            isInErrorState = false;
                            mWebView.loadUrl(url, extraHeaders);
                        }
                        catch (Exception e)
                        {
                            // Any load exception's stack trace is written to a file through
                            // SdCardTools and then printed.
                            SdCardTools.writeFileSdcardFile("WebFragExcetion.txt", ExceptionTool.getStackTraceString(e));
                            e.printStackTrace();
                        }
                    }
                }
            }
