/*
 * Shows one fixed page from the server host in a WebView, with a progress bar that stays up until
 * the page-finished callback hides it.
 */
package info.plus.dental.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import info.plus.dental.EnvConfig;
import info.plus.dental.R;

public class Activity_AboutAuthor extends Activity {

	WebView webView;
	ProgressBar progress;
	private final String subUrl_aboutAuthor = EnvConfig.HOSTNAME + "/webview/about_author.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_author);

		setUIControl();
		setUrl();
	}

	private void setUIControl() {
		webView = (WebView) findViewById(R.id.activity_aboutAuthor_webView);
		progress = (ProgressBar) findViewById(R.id.activity_aboutAuthor_progress);
		webView.setBackgroundColor(Color.rgb(238, 238, 238));
	}

	private void setUrl() {
		// The client is set before loadUrl so that the first page's finish is seen. Nothing shows
		// the bar again, so later page loads run without it.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
			}
		});

		webView.loadUrl(subUrl_aboutAuthor);
	}

}
