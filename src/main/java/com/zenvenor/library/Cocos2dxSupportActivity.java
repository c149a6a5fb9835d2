/*
 * Picks one of two screens from the intent extras. The two static helpers fill those extras, and
 * onCreate shows a WebView when "ver" is absent or a text-and-button update screen when it is
 * present. A static field holds the most recently created instance, so finishActivityDelay can
 * later close whichever screen is current on the main looper. onDestroy clears that field only
 * when it still points at the instance being destroyed.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One activity for the web page and the update screen, its views built in code. Without a
 * version in its intent it shows the url in a WebView.
 */
public class Cocos2dxSupportActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy. The delayed close in finishActivityDelay reads it
	 * on the main looper.
	 */
	private static Cocos2dxSupportActivity mActivity = null;

	/**
	 * Sets no "ver" extra, so onCreate takes the WebView branch.
	 */
	public static void createWebViewActivity(Context context, String url) {
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	/**
	 * ver must be non-null for the update screen; a null ver falls back to the WebView. A missing
	 * info shows as "null" through string concatenation.
	 */
	public static void createUpdateActivity(Context context, String ver, String url, String info) {
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		intent.putExtra("ver", ver);
		intent.putExtra("url", url);
		intent.putExtra("info", info);
		context.startActivity(intent);
	}

	// 延迟关闭当前打开的界面，没有则什么都不做
	public static void finishActivityDelay(long delayMillis) {
		// The field is read when the delay expires, not when the close is scheduled. So it closes
		// whichever instance is current at that moment, and this works from any calling thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (mActivity != null) {
					mActivity.finish();
				}
			}
		}, delayMillis);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before either branch, so both screens can be closed by finishActivityDelay.
		mActivity = this;
		final String url = getIntent().getStringExtra("url");
		String ver = getIntent().getStringExtra("ver");
		if (ver == null) {
			WebView webView = new WebView(this);
			// A plain WebViewClient keeps links followed from the page inside this WebView instead
			// of handing them to another app.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(url);
			setContentView(webView);
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(this);
		textView.setText("发现新版本 " + ver + "\n" + getIntent().getStringExtra("info"));
		layout.addView(textView);
		Button button = new Button(this);
		button.setText("立即更新");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// url is captured as final from onCreate. ACTION_VIEW lets the system choose an
				// app to open it, such as a browser.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		layout.addView(button);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		// A newer instance created before this one is destroyed has already replaced the field.
		// Clearing it unconditionally would stop finishActivityDelay from closing the newer
		// screen.
		if (mActivity == this) {
			mActivity = null;
		}
		super.onDestroy();
	}
}
