/*
 * Shows the terms page in a WebView with a progress bar that is hidden when loading finishes. The
 * agree button starts Activity_Join for a result.
 */
package info.plus.dental.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import info.plus.dental.EnvConfig;
import info.plus.dental.R;

/**
 * First step of sign-up: shows the terms. Agreeing opens Activity_Join, whose result is handed
 * back to the caller as it is.
 */
public class Activity_Terms extends Activity {

	WebView webView;
	ProgressBar progress;
	Button btn_agree;
	private final String subUrl_terms = EnvConfig.HOSTNAME + "/webview/terms.html";

	private final int REQUEST_JOIN = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);

		setUIControl();
		setUrl();
	}

	@Override
	protected void onActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {
		super.onActivityResult(p_requestCode, p_resultCode, p_data);

		if(p_requestCode == REQUEST_JOIN) {
			// Any result for this request, a cancel included, is passed on and closes this screen,
			// so the caller never comes back to the terms.
			setResult(p_resultCode, p_data);
			finish();
		}
	}

	private void setUIControl() {
		webView = (WebView) findViewById(R.id.activity_terms_webView);
		progress = (ProgressBar) findViewById(R.id.activity_terms_progress);
		btn_agree = (Button) findViewById(R.id.activity_terms_button_agree);
		webView.setBackgroundColor(Color.rgb(238, 238, 238));

		btn_agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p_view) {
				startJoinActivity();
			}
		});
	}

	private void setUrl() {
		// The client is set before loadUrl so that the finish of the terms page is seen.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
			}
		});

		webView.loadUrl(subUrl_terms);
	}

	private void startJoinActivity() {
		Intent tmp_intent = new Intent(this, Activity_Join.class);
		// SINGLE_TOP keeps a second Activity_Join from being stacked when one is already on top
		// and agree is tapped again.
		tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivityForResult(tmp_intent, REQUEST_JOIN);
	}

}
