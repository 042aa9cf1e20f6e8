/*
 * Shows a full-screen dialog with a title bar, a thin progress bar and a WebView that loads one
 * URL, retrying on timeout and closing itself when the page cannot load. onCreate builds the
 * views, and 100 ms later showWebHandler loads currentUrl; the WebView stays invisible until
 * onPageFinished. myWebViewClient arms a 5-second timeout whenever a page starts and, on timeout,
 * reloads up to RETRY_LOAD_COUNTS times, keeping counts per URL in WebviewUtils. Other errors and
 * spent retries show a toast and close after one second. setUrl and setTransparent take effect
 * only if called before that delayed first load runs.
 */
package com.dalterio.msdk.platform.web;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalterio.msdk.platform.Utils;

public class WebViewDialog extends Dialog {

	private static String TAG = "WebViewDialog";

	/**
	 * Set by setUrl, then overwritten by each onPageStarted, so a retry reloads the page that last
	 * started, which may be a redirect target rather than the first URL.
	 */
	private String        currentUrl;
	private WebViewBase webView;
	private Context mContext;
	private ProgressBar   progressBar;

	private final int  RETRY_LOAD_COUNTS = 3;
	private Runnable runnable;

    private TextView web_title;
    private ImageView web_close;
    private ImageView web_back;

	/**
	 * When true, back on a page with no history closes the dialog; when false, such a back press
	 * does nothing, because onKeyUp consumes it either way.
	 */
	private boolean isCanBackClose;


	public WebViewDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * 加载的url地址
	 *
	 * @param url
	 */
	public void setUrl(String url) {
		this.currentUrl = url;
	}

	/**
	 * 是否显示透明背景
	 *
	 * @param transparent
	 */
	public void setTransparent(boolean transparent) {
		isTransparent = transparent;
	}

	/**
	 * 设置关闭时，点击back键，直接关闭
	 *
	 * @param canBackClose
	 */
	public void setCanBackClose(boolean canBackClose) {
		isCanBackClose = canBackClose;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme, the "sjoy_qq_title" layout and its web_back, web_title and web_close ids are
		// looked up by name in the host app's package, so each must exist there; a missing one
		// resolves to id 0.
		getContext().setTheme(Utils.getResourcesID("rastar_dialog_theme_main", "style",mContext));
		LinearLayout ll_main = new LinearLayout(mContext);
		ll_main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll_main.setOrientation(LinearLayout.VERTICAL);
		ll_main.setBackgroundColor(Color.WHITE);
		View titleLayout = LayoutInflater.from(mContext).inflate(Utils.getResourcesID("sjoy_qq_title", "layout", mContext), null);
		web_back = titleLayout.findViewById(Utils.getResourcesID("web_back","id",mContext));
		web_title = titleLayout.findViewById(Utils.getResourcesID("web_title","id",mContext));
		web_close = titleLayout.findViewById(Utils.getResourcesID("web_close","id",mContext));
		// The title-bar back button matches onKeyUp: it goes back in history when possible and
		// otherwise closes only if isCanBackClose is set. If there is no WebView, it dismisses
		// outright.
		web_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    if (webView.canGoBack()) {
						webView.goBack();
						hideWaitDialog();
                    } else {
                        if (isCanBackClose) {
                            dismiss();
                        }
                    }
                } else {
                    dismiss();
                }
            }
        });
		web_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		// The bar is 15 pixels high and starts hidden; showWaitDialog and hideWaitDialog only
		// switch its visibility.
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 15));
		progressBar.setBackgroundColor(Color.WHITE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.GONE);

		webView = new WebViewBase(mContext);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll_main.addView(titleLayout);
        ll_main.addView(progressBar);
		ll_main.addView(webView);
		setContentView(ll_main, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		webView.setEnableHardwareAccelerated(false);//关闭硬件加速

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		webView.setDownloadListener(new WebViewDialog.MyWebViewDownLoadListener());

		webView.setWebViewClient(new myWebViewClient());

		webView.setWebChromeClient(new myWebChromeClient());

		// The first load is posted 100 ms after onCreate instead of running inline. The WebView
		// starts invisible so that no partial page shows before onPageFinished makes it visible.
		showWebHandler.sendEmptyMessageDelayed(0, 100);
		webView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void dismiss() {
		// onDestroy runs before super.dismiss, so any queued retry, close or timeout callback is
		// removed before the window goes away.
		onDestroy();
		super.dismiss();
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the first key-up of a back press (repeat count 0) is handled, and it is always
		// consumed. The dialog's default back-to-cancel therefore never runs, even with no history
		// and isCanBackClose false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (webView.canGoBack()) {
				webView.goBack();
				hideWaitDialog();
			} else {
				if (isCanBackClose) {
					dismiss();
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}


	private void removeTimeoutCheckingRunnable() {
		if (runnable != null) {
			WebviewHandler.removeCallbacks(runnable);
			runnable = null;
		}
	}

	/** Holds the load-timeout runnable. */
	Handler WebviewHandler = new Handler();

	/**
	 * These handlers are bound to the looper of the thread that constructs the dialog. They
	 * override dispatchMessage, so any message triggers the action whatever its what value; this
	 * one just dismisses.
	 */
	Handler closeHandler = new Handler() {
		@Override public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			dismiss();
		}
	};

	/**
	 * Used for every non-timeout error and for spent retries: it shows a toast, then closes
	 * through closeHandler after 1000 ms.
	 */
	Handler showErrorWebHandler = new Handler() {
		@Override public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			Toast.makeText(mContext, "当前无网络连接，即将关闭..", Toast.LENGTH_SHORT).show();
			closeHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};


	private boolean isTransparent = false;
	/**
	 * An empty currentUrl, or no network connection, shows a toast and closes after one second;
	 * otherwise the URL loads. The transparent background is applied after loadUrl on every load,
	 * retries included.
	 */
	Handler showWebHandler = new Handler() {
		@Override public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (TextUtils.isEmpty(currentUrl)) {
				Toast.makeText(mContext, "网页已消失，即将关闭..", Toast.LENGTH_SHORT).show();
				closeHandler.sendEmptyMessageDelayed(0, 1000);
				return;
			}

			if (Utils.isNetConnected(mContext)) {
				webView.loadUrl(currentUrl);
				//透明背景
				if(isTransparent) {
					webView.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				Toast.makeText(mContext, "当前无网络连接，即将关闭..", Toast.LENGTH_SHORT).show();
				closeHandler.sendEmptyMessageDelayed(0, 1000);

			}
		}
	};

	class myWebViewClient extends WebViewClient {

		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "myWeb onPageStarted");
			super.onPageStarted(view, url, favicon);
			// Storing the started URL here is what lets a later retry through showWebHandler
			// reload this same page.
			currentUrl = url;
			removeTimeoutCheckingRunnable();
			// If neither onPageFinished nor onReceivedError removes this within LOAD_TIMEOUT (5000
			// ms), it raises ERROR_TIMEOUT, which takes the retry path.
			runnable = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "myWeb timeout..");
					onReceivedError(view, ERROR_TIMEOUT, "网络超时，请稍后再试.", url);
				}
			};
			WebviewHandler.postDelayed(runnable, LOAD_TIMEOUT);
			// The start time is recorded per URL so that onPageFinished can check, through
			// WebviewUtils.isLoadOneTime and LOAD_TIMEOUT, whether the load finished in time.
			WebviewUtils.setUrlLoadTime(mContext, url, System.currentTimeMillis());
			showWaitDialog(mContext);
		}

		@Override public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "myWeb onPageFinished");
			super.onPageFinished(view, url);
			removeTimeoutCheckingRunnable();//当前页面加载完成，移除设置的超时runnable操作
			// When isLoadOneTime reports the page finished within LOAD_TIMEOUT of its recorded
			// start, the URL's count is set to 1; otherwise the count is left unchanged. In both
			// cases the WebView becomes visible.
			if (WebviewUtils.isLoadOneTime(mContext, url, LOAD_TIMEOUT)) {
				Log.d(TAG, "当前页面:超时前加载完成");
				WebviewUtils.setUrlLoadCount(mContext, url, 1);
			} else {
				Log.d(TAG, "当前页面:超时后加载完成");
			}
			hideWaitDialog();
			webView.setVisibility(View.VISIBLE);
		}

		@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "myWeb onReceivedError");
			removeTimeoutCheckingRunnable();//当前页面加载失败，移除设置的超时runnable操作
			// With RETRY_LOAD_COUNTS at 3, a count read as 0, 1 or 2 is incremented, and the page
			// reloads after 500 ms; a count of 3 or more closes the dialog instead. For example, a
			// read of 2 stores 3 and retries once more, and the next timeout reads 3 and closes.
			if (ERROR_TIMEOUT == errorCode) {
				int count = WebviewUtils.getUrlLoadCount(mContext, failingUrl);
				if (count < RETRY_LOAD_COUNTS) {
					Log.d(TAG, "超时处理，准备加载第" + (count + 1) + "次");
					WebviewUtils.setUrlLoadCount(mContext, failingUrl, (count + 1));
					showWebHandler.sendEmptyMessageDelayed(1, 500);
				} else {
					showErrorWebHandler.sendEmptyMessageDelayed(1, 200);
				}
			} else {
				// Any other error code closes the dialog without a retry.
				showErrorWebHandler.sendEmptyMessageDelayed(1, 200);
			}
		}

		@Override public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
			Log.d(TAG, "myWeb onReceivedSslError");
			// Cancelling rejects the certificate and stops that load; the timeout runnable armed
			// in onPageStarted is not removed here.
			sslErrorHandler.cancel();
		}

		/**
		 * Weixin pay and mqqapi forward URLs go out via ACTION_VIEW, and without NEW_TASK that needs
		 * mContext to be an Activity; with no app for them the page stays. Every other URL loads
		 * in the WebView.
		 */
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);

			if (url != null) {
				if(url.startsWith("weixin://wap/pay?")){
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.d(TAG, "no app for " + url);
					}
					return true;
				}else if(url.startsWith("mqqapi://forward/url?")){
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.d(TAG, "no app for " + url);
					}
					return true;
				}
			}
			return false;
		}
	}


	/**
	 * Downloads are not handled in the WebView: the URL goes to Utils.toUri, which starts an
	 * ACTION_VIEW intent for it in a new task.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Utils.toUri(mContext, url);
		}
	}


	/**
	 * Milliseconds after onPageStarted before the timeout runnable reports ERROR_TIMEOUT;
	 * onPageFinished passes the same limit to isLoadOneTime.
	 */
	private long LOAD_TIMEOUT = 5000;//允许的页面加载超时时长，默认5秒


	class myWebChromeClient extends WebChromeClient {

		@Override public void onProgressChanged(WebView view, int newProgress) {
			// Any progress below 100 shows the bar and 100 hides it, so the bar stays visible only
			// while a page is loading.
			if (newProgress == 100) {
				hideWaitDialog();
			} else {
				showWaitDialog(mContext);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// The title bar shows each title the page reports, replacing the previous one.
			if (web_title != null){
				web_title.setText(title);
			}
		}
	}


	/**
	 * Called from dismiss, so every time the dialog closes the pending timeout, retry and close
	 * messages are dropped, the WebView is destroyed and the WebviewUtils state is cleared.
	 */
	public void onDestroy() {
		Log.d(TAG, "myWeb被销毁，先关闭加载进度框");
		hideWaitDialog();
		removeTimeoutCheckingRunnable();
		showWebHandler.removeCallbacksAndMessages(null);
		showErrorWebHandler.removeCallbacksAndMessages(null);
		closeHandler.removeCallbacksAndMessages(null);
		if (webView != null) {
			webView.destroy();
		}
		WebviewUtils.clearWebviewPrefs(mContext);
	}


	private void showWaitDialog(Context context) {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideWaitDialog() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}


}
