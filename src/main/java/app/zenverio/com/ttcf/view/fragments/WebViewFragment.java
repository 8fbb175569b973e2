/*
 * Shows one web page in an Android fragment and turns page links, JavaScript dialogs and a
 * JavaScript bridge into native screens and dialogs. onCreateView builds the WebView once and
 * caches its root view, then calls loadUrl on every creation; loadUrl reads the WEB_URL argument
 * and loads it with session headers taken from TTRequest. The WebViewClient routes clicked links
 * to system intents for mailto, geo and tel, to a DuobaoFragment or a fresh WebViewFragment pushed
 * on HomeActivity, to the browser for other hosts, or to finishing the activity. A load failure
 * sets isInErrorState, which onPageStarted, the refresh listener and loadUrl share to switch
 * between the error frame and the refresh layout. The static needLoadUrl flag, set by the bridge's
 * login call, makes the next onResume clear history and reload.
 */
package app.zenverio.com.ttcf.view.fragments;

import android.annotation.SuppressLint;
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
import app.zenverio.com.ttcf.view.TTApplication;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import cn.pedant.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The host activity must be a HomeActivity, since onResume, onRightButtonClicked and link routing
 * cast getActivity() to it.
 */
public class WebViewFragment extends TTFragment {
	private WebView mWebView;
	private String url;
	private View rootView;
	/**
	 * Set by onReceivedError and read by onPageStarted to keep the error frame up; only the
	 * refresh listener and loadUrl clear it, so a failed page stays in the error view until one of
	 * them runs.
	 */
	private boolean isInErrorState = false;
	/**
	 * Refilled on every loadUrl call so the headers carry the TTRequest session values current at
	 * that moment.
	 */
	private Map<String, String> extraHeaders = new HashMap<String, String>();
	public static final String WEB_URL = "WEB_URL";
	public static final String WEB_TITLE = "WEB_TITLE";
	
	private ScrollSwipeRefreshLayout refreshLayout;
	/**
	 * Pull-to-refresh and the error frame's click both run this; clearing the flag first lets
	 * onPageStarted of the reload hide the error frame and show the page again.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			isInErrorState = false;
			mWebView.reload();
		}
	};
	/**
	 * Must run after mWebView is looked up, because it passes the WebView to the layout;
	 * onCreateView keeps that order.
	 */
	private void initSwipRefresh(){
		refreshLayout = (ScrollSwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefresh);
		refreshLayout.setViewGroup(mWebView);
		refreshLayout.setOnRefreshListener(refreshListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Default title; onResume and onRightButtonClicked compare mTitle against one specific title,
	 * so only a fragment pushed with that title gets the help button.
	 */
	public WebViewFragment() {
		mTitle = "辣椒理财";
	}

	/**
	 * Returns true after stepping back in the WebView history; false tells the caller nothing was
	 * consumed and it must handle back itself.
	 */
	public boolean onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Error frame shown in place of the refresh layout after a failed load; tapping it retries
	 * through refreshListener.
	 */
	private View mErrorFram;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view tree is built once and kept in rootView, so a fragment coming back from the
		// back stack reuses the same WebView instead of inflating again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_webview, container,
					false);
			mErrorFram = rootView.findViewById(R.id.web_error_frame);
			mWebView = (WebView) rootView.findViewById(R.id.webView);
			initSwipRefresh();
			mWebView.setBackgroundColor(Color.parseColor("#fff0f0f0"));
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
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
				public void onScaleChanged(WebView view, float oldScale,
						float newScale) {
					super.onScaleChanged(view, oldScale, newScale);
				}

				@SuppressLint("DefaultLocale")
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String ovverrideUrl) {
					try {
						// A null link makes startsWith throw; the catch below swallows it and the
						// method returns false.
						if (ovverrideUrl.startsWith("mailto:") || ovverrideUrl.startsWith("geo:") || ovverrideUrl.startsWith("tel:")) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(ovverrideUrl));
							startActivity(intent);
							return true;
						}
						// An empty link matches no branch and falls through to the final return
						// false, so the WebView handles it.
						if (TextUtils.isEmpty(ovverrideUrl)) {

						} else if ("https://app.finance-portal.example/home/back".equals(ovverrideUrl)) {
							getActivity().finish();
							return false;
						} else if ("https://app.finance-portal.example/hmjj".equals(url)) {
							view.loadUrl(ovverrideUrl);
							return true;
						} else if (ovverrideUrl.contains("//duobao.finance-portal.example") || ovverrideUrl.contains("//d.finance-portal.example")){
							DuobaoFragment web = new DuobaoFragment();
							Bundle bundle = new Bundle();
							bundle.putString("WEB_URL", ovverrideUrl);
							web.setArguments(bundle);
							web.setTitle("夺宝");
							((HomeActivity) getActivity()).pushFragment(web);
							return true;
						} else if (!TextUtils.equals(Uri.parse(ovverrideUrl).getHost(), Uri.parse(url).getHost())) {
							// an outside site gets no session headers nor the bridge: the browser opens it
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ovverrideUrl)));
							return true;
						} else {
							// A same-host link adds a screen to the fragment stack rather than an
							// entry to this WebView's history.
							WebViewFragment web = new WebViewFragment();
							Bundle bundle = new Bundle();
							bundle.putString(WEB_URL, ovverrideUrl);
							web.setArguments(bundle);
							web.setTitle("辣椒理财");
							((HomeActivity) getActivity()).pushFragment(web);
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// The spinner is stopped half a second after the page finishes, not at once.
					refreshLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
						}
					}, 500);
				}

				@SuppressWarnings("deprecation")
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Blanks the body, sets the flag, then shows the error frame; the flag keeps
					// the frame up at the next onPageStarted until a refresh or loadUrl clears it.
					refreshLayout.setVisibility(View.GONE);
					view.loadUrl("javascript:document.body.innerHTML=\"   \"");
					isInErrorState = true;
					mErrorFram.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					// Each load start re-applies visibility from the flag, so after an error only
					// a path that clears the flag first brings the page back.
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
		// A reused rootView may still be attached to the previous container; a view can have only
		// one parent, so it is detached before the fragment manager adds it again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// The layout workaround is applied on KITKAT and above for every address but one; a
		// missing WEB_URL argument yields the default string, which never matches, so the
		// workaround applies.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !getArgmentString(WEB_URL, "worng").equalsIgnoreCase("https://app.finance-portal.example/eb/start/game")) {
			AndroidBug5497Workaround.assistActivity(getActivity());
		}
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Runs on every onCreateView, so returning to this fragment reloads the argument address
		// even though rootView was reused.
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
		HomeActivity h = (HomeActivity) getActivity();
			if ("我的特权".compareTo(mTitle) == 0) {
				setupRightButton();
				h.setRightButton(getResources().getDrawable(R.drawable.icon_help));
			}
			// needLoadUrl is static, so whichever WebViewFragment resumes first after a login
			// consumes it; clearing history first means back can no longer return to pages viewed
			// before the reload.
			if (needLoadUrl) {
				mWebView.clearHistory();
				loadUrl();
				needLoadUrl = false;
			}
	}

	@Override
	protected void onRightButtonClicked() {
		// With that title the button opens an explanation page in a new fragment; otherwise it
		// acts as a manual refresh: spinner on, scroll to top, then reload through the listener,
		// which also clears the error flag.
		if ("我的特权".compareTo(mTitle) == 0) {
			HomeActivity h = (HomeActivity) getActivity();
			WebViewFragment web = new WebViewFragment();
			Bundle bundle = new Bundle();
			bundle.putString(WEB_URL, "https://app.finance-portal.example/category/cg/showtag?tag=active");
			web.setArguments(bundle);
			web.mTitle = "特权说明";
			h.pushFragment(web);
		}else{
			refreshLayout.setRefreshing(true);
			mWebView.scrollTo(0,0);
			refreshListener.onRefresh();
		}
	}

	@SuppressLint("NewApi")
	public class MyWebChromeClient extends WebChromeClient {
		public Context sContext;
		// 打开一个新的窗口
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			// 将WebView 设置为全屏
			mWebView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			sContext = mWebView.getContext();
			// The default implementation returns false, so no new window is created.
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		// 关闭一个窗口
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);

		}

		// 告诉客户端显示一个Javascript alert 对话框
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

			// If building or showing the dialog throws, the catch still confirms the result so the
			// page script does not stay blocked on the alert.
			try {
				SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(view.getContext(), SweetAlertDialog.NORMAL_TYPE);
				sweetAlertDialog.setCancelable(false);
				sweetAlertDialog.setTitleText("提示").setConfirmText("确定").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
						result.confirm();
					}
				}).show();
			} catch (Exception e) {
				result.confirm();
			}
			return true;
		}

		// 报告文档卸载前的javascript 提示确认对话框是否应该显示
		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message,
				JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		// 告诉客户端显示一个 Javascript confirm 对话框
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// Like the alert, but a failure while showing counts as a cancel, so the page's
			// confirm() gets false.
			try {
				SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(view.getContext(), SweetAlertDialog.NORMAL_TYPE);
				sweetAlertDialog.setCancelable(false);
				sweetAlertDialog.setTitleText("提示").setConfirmText("确定").setCancelText("取消").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
						result.confirm();
					}
				}).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
						result.cancel();
					}
				}).show();
			} catch (Exception e) {
				result.cancel();
			}
			return true;
		}

		// 告诉客户端显示一个Javascript prompt 对话框
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
                                  final String defaultValue, final JsPromptResult result) {
			// The dialog has no text field: confirming passes the page's defaultValue back
			// unchanged, so prompt() yields that default, or null on cancel.
			try{
				SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(view.getContext(), SweetAlertDialog.NORMAL_TYPE);
				sweetAlertDialog.setCancelable(false);
				sweetAlertDialog.setTitleText("提示").setConfirmText("确定").setCancelText("取消").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
						result.confirm(defaultValue);
					}
				}).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
						result.cancel();
					}
				}).show();
			}catch (Exception e){
				result.cancel();
			}
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}

		@Override
		public void onRequestFocus(WebView view) {
			super.onRequestFocus(view);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposes AndroidJavaScript to page scripts as the global object lj; only its
		// @JavascriptInterface methods are callable from the page.
		mWebView.addJavascriptInterface(new AndroidJavaScript(), "lj");
 		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true); // 允许访问文件
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.requestFocus();
		mWebView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		// Keeps a parent ViewPager from taking gestures that start in the upper part of the
		// WebView away from its left edge.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						if (pager != null) {
							// Example: a touch at x 50, y 300 stops the pager from intercepting; a
							// touch at x 5 or at y 500 lets the pager take the swipe.
							if (event.getX() > 10 && event.getY() < 400) {
								pager.requestDisallowInterceptTouchEvent(true);
							} else {
								pager.requestDisallowInterceptTouchEvent(false);
							}
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (pager != null) {
							pager.requestDisallowInterceptTouchEvent(false);
						}
						break;
				}
				// Returning false leaves the event to the WebView, so scrolling and taps still
				// work.
				return false;
			}
		});

	}

	private void loadUrl() {
		// An empty address only shows a toast; the method still goes on to build headers and load
		// it.
		url = getArgmentString(WEB_URL, "");
		if(TextUtils.isEmpty(url)) {
			TTTools.showToast(getActivity(), "出错，稍后再试");
		}

		extraHeaders.clear();
		extraHeaders.put("Uid", TTRequest.uid);
		extraHeaders.put("Token", TTRequest.token);
		extraHeaders.put("Usertype", TTRequest.usertype);
		extraHeaders.put("Version", TTApplication.getVersionName());
		try {
			// Cleared before loading so onPageStarted shows the page rather than the error frame.
			isInErrorState = false;
			mWebView.loadUrl(url, extraHeaders);
		} catch(Exception e) {
			// Load failures are written to a file through SdCardTools as well as printed.
			SdCardTools.writeFileSdcardFile("WebFragExcetion.txt", ExceptionTool.getStackTraceString(e));
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		if (getActivity() != null && !getActivity().isFinishing()) {
		}
		super.onDestroyView();
	}

	/**
	 * Set from outside; while null the touch listener leaves gesture interception alone.
	 */
	public ViewPager pager;
	public class AndroidJavaScript {
        @JavascriptInterface
        public void login() {
            // A negative request code delivers no result, so the reload after login relies on
            // needLoadUrl being read in the next onResume.
            Intent intent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivityForResult(intent, -1);
			needLoadUrl = true;
        }

		@JavascriptInterface
		public void addMoney(final String param) {
			// the bridge calls in on its own thread: the dialog is built on the main thread
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Expects an object with string fields url, money and des plus a data
						// field holding a JSON object encoded as a string; any missing field or
						// bad JSON throws, is swallowed, and no dialog appears.
						final JSONObject jsonObject = new JSONObject(param);
						final JSONObject data = new JSONObject(jsonObject.getString("data"));
						PasswordDialog payDialog = new PasswordDialog(getActivity(),
								R.style.paydialog, R.layout.passworddialog);
						PasswordDialog.InputDialogListener inputDialogListener = new PasswordDialog.InputDialogListener() {
							@Override
							public void onOK(String text) {
								try {
									// The typed password joins the parsed data under paypwd, and
									// the url from the same input goes with it to loadPwd.
									data.put("paypwd", text);
									loadPwd(jsonObject.getString("url"), data);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						payDialog.setListener(inputDialogListener);
						if (!payDialog.isShowing()) {
							payDialog.payAmount = jsonObject.getString("money");
							payDialog.payDesc =jsonObject.getString("des");
							payDialog.show();
						}
					} catch (Exception e) {

					}
				}
			});
		}

		/**
		 * 支付
		 */
		private void loadPwd(String url, JSONObject data) {
			// Copies seven fields from data in a fixed order; the first missing one throws, the
			// rest are skipped, and the request still goes out with the fields put so far.
			final HashMap<String, String> map = new HashMap<String, String>();
			try {
				map.put("merchant_no", data.getString("merchant_no"));
				map.put("money", data.getString("money"));
				map.put("outTradeNo", data.getString("outTradeNo"));
				map.put("phone", data.getString("phone"));
				map.put("sign", data.getString("sign"));
				map.put("paypwd", data.getString("paypwd"));
				map.put("notifyUrl", data.getString("notifyUrl"));
			} catch (Exception e) {

			}
			// Modal spinner for the request; each of the three listener callbacks dismisses it.
			final ACProgressFlower dialog = new ACProgressFlower.Builder(
					getActivity())
					.direction(ACProgressConstant.DIRECT_CLOCKWISE)
					.themeColor(Color.WHITE)
					.text("正在请求数据...")
					.fadeColor(Color.DKGRAY).build();
			dialog.setCancelable(false);
			dialog.show();
			TTDataModel.request(url, map,
					new TTDataModel.TTRequestListener() {
						@Override
						public void onRecv(JSONObject json) {
							// escape for the single-quoted JS string literal
							String escaped = json.toString().replace("\\", "\\\\").replace("'", "\\'");
							// The page must define a global afterpay function, which receives the
							// response JSON as a string.
							mWebView.loadUrl("javascript:afterpay('" + escaped + "')");
							dialog.dismiss();
						}
						@Override
						public void onError(String msg) {
							// Server errors are logged and shown as a toast; a network error below
							// is only logged.
							Log.e("onError", msg.toString());
							TTTools.showToast(TTApplication.getAppContext(), msg);
							dialog.dismiss();
						}

						@Override
						public void onNetworkErr() {
							Log.e("onNetworkErr", "onNetworkErr");
							dialog.dismiss();
						}

					});

		}



        @JavascriptInterface
        public void plist() {

            Intent intent=new Intent();
            intent.setClass(getActivity(), HomeActivity.class);
            // The static tab index is set before the activity starts; the new-task and clear-task
            // flags discard the current task, and this activity is finished as well.
            HomeActivity.home_tab_index = 1;
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
			getActivity().finish();
        }

	}

	/**
	 * Static, so shared by every WebViewFragment; set by the bridge's login and cleared by the
	 * first onResume that reloads.
	 */
	private static boolean needLoadUrl = false;

}
