/*
 * Shows one web page inside a fragment and keeps it alive across view recreation. onCreateView
 * builds and configures the AdvancedWebView once, then loads the URL from the fragment arguments
 * with user headers taken from TTRequest. A WebViewClient keeps link clicks in the same view,
 * sends mailto/geo/tel links to the system, and switches between the refresh container and an
 * error frame using the shared isInErrorState flag. MyWebChromeClient shows JavaScript alert,
 * confirm and prompt as SweetAlertDialog popups, and AndroidJavaScript lets page scripts start
 * login or go back to the home tabs.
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
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.AdvancedWebView;
import app.zenverio.com.ttcf.controls.baseinterface.NoDoubleClickListener;
import app.zenverio.com.ttcf.controls.swiperefresh.ScrollSwipeRefreshLayout;
import app.zenverio.com.ttcf.model.ExceptionTool;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.model.TTTools;
import app.zenverio.com.ttcf.model.update.SdCardTools;
import app.zenverio.com.ttcf.view.AndroidBug5497Workaround;
import app.zenverio.com.ttcf.view.HomeActivity;
import app.zenverio.com.ttcf.view.LoginActivity;

import cn.pedant.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class FundFragment extends Fragment {

	/**
	 * Argument key whose string value loadUrl opens; when it is missing or mapped to null, the
	 * default site address is used instead.
	 */
	public static final String WEB_URL = "WEB_URL";

	public static final String WEB_TITLE = "WEB_TITLE";

	private View mErrorFram;

	private AdvancedWebView mWebView;

	private View rootView;

	/**
	 * Set by onReceivedError and cleared by refresh and loadUrl; onPageStarted reads it to decide
	 * whether the error frame or the refresh container is shown.
	 */
	private boolean isInErrorState = false;
	private String url;
	/**
	 * Cleared and refilled on each loadUrl call, and passed only to that first load; link loads in
	 * shouldOverrideUrlLoading use the one-argument loadUrl.
	 */
	private Map<String, String> extraHeaders = new HashMap<String, String>();

	private ScrollSwipeRefreshLayout refreshLayout;
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			isInErrorState = false;
			mWebView.reload();
		}
	};

	/**
	 * Assigned from outside; while null, the touch listener in initWebView leaves touch
	 * interception alone.
	 */
	public ViewPager pager;

	public FundFragment() {
	}

	/**
	 * Must run after mWebView is assigned, because the web view is handed to setViewGroup.
	 */
	private void initSwipRefresh() {
		refreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
		refreshLayout.setViewGroup(mWebView);
		refreshLayout.setOnRefreshListener(refreshListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Returns true only when it used the press to go back in web history; false on the first page
	 * or before the view exists, so the caller handles the press itself.
	 */
	public boolean onBackPressed() {
		boolean isback = false;
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			isback = true;
		}
		return isback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The view tree is built only on the first call; later calls reuse rootView, so the web
		// view, its settings and its clients are created once.
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.fragment_fund, container, false);
			mErrorFram = rootView.findViewById(R.id.web_error_frame);

			mWebView = (AdvancedWebView) rootView.findViewById(R.id.webView);
			initSwipRefresh();
			mWebView.setBackgroundColor(Color.parseColor("#fff0f0f0"));
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebChromeClient(new MyWebChromeClient());
			mErrorFram.setOnClickListener(new NoDoubleClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					refreshListener.onRefresh();
				}
			});

			initWebView();

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onScaleChanged(WebView view, float oldScale, float newScale) {

					super.onScaleChanged(view, oldScale, newScale);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String ovverrideUrl) {
					try {
						// These schemes open through an ACTION_VIEW intent rather than the web
						// view; a null URL would throw here and the catch returns false.
						if ((ovverrideUrl.startsWith("mailto:")) || (ovverrideUrl.startsWith("geo:")) || (ovverrideUrl.startsWith("tel:"))) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ovverrideUrl));
							startActivity(intent);

							return true;
						}
						if (TextUtils.isEmpty(ovverrideUrl)) {
							return false;
						}
						// This exact URL closes the host activity; returning false also lets the
						// web view go on loading it.
						if ("https://app.fund.example/home/back".equals(ovverrideUrl)) {

							getActivity().finish();
							return false;
						} else {

							// Both branches load the link by hand, so true is returned to stop the
							// web view loading it a second time.
							if ("https://app.fund.example/hmjj".equals(url)) {
								view.loadUrl(ovverrideUrl);
							} else {
								mWebView.loadUrl(ovverrideUrl);
							}
						}

						return true;
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// The spinner is hidden 500 ms after the page finishes rather than at once.
					refreshLayout.postDelayed(new Runnable() {
						public void run() {
							refreshLayout.setRefreshing(false);
						}
					}, 500);
				}

				@Override
				public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {

					// The refresh container is hidden and the page body is blanked with a script,
					// so the failed page's default error content is not shown behind the error
					// frame.
					refreshLayout.setVisibility(View.GONE);

					view.loadUrl("javascript:document.body.innerHTML=\"" + "   " + "\"");
					isInErrorState = true;
					mErrorFram.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// After an error the next page start keeps the error frame up until a refresh
					// or loadUrl clears the flag.
					if (isInErrorState) {
						mErrorFram.setVisibility(View.VISIBLE);
						refreshLayout.setVisibility(View.GONE);
					} else {
						mErrorFram.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);
					}
					super.onPageStarted(view, url, favicon);
				}

			});

			mWebView.requestFocus(View.FOCUS_DOWN);
		}

		// The cached rootView can still be attached from the previous onCreateView; returning a
		// view that already has a parent makes the fragment's addView throw IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// 软键盘弹出时调整页面大小
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AndroidBug5497Workaround.assistActivity(getActivity());
		}
		// Set on every view creation, so the host window resizes when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Runs on every onCreateView, so coming back to the fragment loads the start URL again in
		// the reused web view.
		loadUrl();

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

	/**
	 * Shows the spinner and scrolls to the top before starting the same reload used by
	 * pull-to-refresh.
	 */
	protected void onRightButtonClicked() {
		refreshLayout.setRefreshing(true);
		mWebView.scrollTo(0, 0);
		refreshListener.onRefresh();
	}

	/**
	 * Registered under the name lj in initWebView, so page scripts call lj.login() and lj.plist();
	 * methods with JavascriptInterface run on a WebView background thread, not the UI thread.
	 */
	public class AndroidJavaScript {

		@JavascriptInterface
		public void login() {
			// With a negative request code no result comes back to onActivityResult.
			getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), -1);
		}

		@JavascriptInterface
		public void plist() {
			Intent intent = new Intent();
			intent.setClass(getActivity(), HomeActivity.class);
			// The static tab index is set before the launch; the flags clear the current task so
			// HomeActivity starts as the new root, and this activity is then finished.
			HomeActivity.home_tab_index = 1;
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			getActivity().finish();
		}
	}

	/**
	 * 初始化 WebView 设置
	 */
	private void initWebView() {
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new AndroidJavaScript(), "lj");

		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.requestFocus();
		mWebView.getSettings().setLoadWithOverviewMode(true);
		// Always returns false, so the web view still handles each touch; this only decides
		// whether the ViewPager may take the gesture.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// ACTION_MOVE falls through to ACTION_DOWN. A touch at (200, 150) stops the pager
				// from intercepting so the page can scroll sideways; (200, 600) or (5, 150) lets
				// the pager swipe.
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_DOWN: {

					if (pager != null) {
						// 在页面上部区域触摸时，禁止 ViewPager 拦截触摸事件
						if (event.getX() > 10 && event.getY() < 400) {
							pager.requestDisallowInterceptTouchEvent(true);
						} else {
							pager.requestDisallowInterceptTouchEvent(false);
						}
					}
				}
					break;

				// Lifting or cancelling the touch always gives interception back to the pager.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					if (pager != null) {
						pager.requestDisallowInterceptTouchEvent(false);
					}
				}
					break;
				}

				return false;

			}
		});

	}

	/** 加载页面，并带上用户信息请求头 */
	private void loadUrl() {
		// If getArguments() returns null, getString throws, the exception is caught and the
		// default URL stays.
		url = "https://www.fund.example/";
		try {
			Bundle arg = getArguments();
			url = arg.getString(WEB_URL, "https://www.fund.example/");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An empty URL only shows a toast; the load below still runs.
		if (TextUtils.isEmpty(url)) {
			TTTools.showToast(getActivity(), "出错，稍后再试");
		}
		// Clearing first drops headers left from an earlier call; the values are read from
		// TTRequest's static fields at load time.
		extraHeaders.clear();
		extraHeaders.put("Uid", TTRequest.uid);// 设置你要传入的值（多个）
		extraHeaders.put("Token", TTRequest.token);
		extraHeaders.put("Usertype", TTRequest.usertype);

		try {
			isInErrorState = false;

			mWebView.loadUrl(url, extraHeaders);

		} catch (Exception e) {
			// A failed load has its stack trace written to a file through SdCardTools.
			SdCardTools.writeFileSdcardFile("WebFragExcetion.txt", ExceptionTool.getStackTraceString(e));
			e.printStackTrace();
		}

	};

	public class MyWebChromeClient extends WebChromeClient {
		public Context sContext;

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			// Stretches mWebView to fill its parent and keeps its context in sContext, then uses
			// the default behaviour, which returns false, so no new window is opened.
			mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			sContext = mWebView.getContext();
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);

		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

			// Returning true stops the web view from showing its own dialog; the JsResult must be
			// confirmed, by the button or by the catch when the dialog cannot be built, or the
			// page script stays blocked.
			try {
				SweetAlertDialog pDialog = new SweetAlertDialog(view.getContext(), SweetAlertDialog.NORMAL_TYPE);
				pDialog.setCancelable(false);
				pDialog.setTitleText("提示").setConfirmText("确定").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						result.confirm();
					}
				}).show();
			} catch (Exception e) {
				result.confirm();
			}
			return true;

		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

			// The buttons map to confirm and cancel; if the dialog cannot be shown the result is
			// cancelled, so the script sees false.
			try {
				SweetAlertDialog pDialog = new SweetAlertDialog(view.getContext(), SweetAlertDialog.NORMAL_TYPE);
				pDialog.setCancelable(false);
				pDialog.setTitleText("提示").setConfirmText("确定").setCancelText("取消").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						result.confirm();
					}
				}).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						result.cancel();
					}
				}).show();
			} catch (Exception e) {
				result.cancel();
			}

			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, final String defaultValue, final JsPromptResult result) {
			// The dialog has no text field, so confirming returns the page's defaultValue
			// unchanged as the prompt answer.
			try {
				SweetAlertDialog pDialog = new SweetAlertDialog(view.getContext(), SweetAlertDialog.NORMAL_TYPE);
				pDialog.setCancelable(false);
				pDialog.setTitleText("提示").setConfirmText("确定").setCancelText("取消").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						result.confirm(defaultValue);
					}
				}).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						result.cancel();
					}
				}).show();
			} catch (Exception e) {
				result.cancel();
			}

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onRequestFocus(WebView view) {
			super.onRequestFocus(view);
		}

	}

	@Override
	public void onDestroyView() {
		if (getActivity() != null && !getActivity().isFinishing()) {
		}
		super.onDestroyView();
	}
}
