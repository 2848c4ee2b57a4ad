/*
 * Loads a help page from the server into a WebView. onCreate binds the views, reads the optional
 * "fileName" and "aHref" extras, and then builds and loads the URL. The extras must be read before
 * setUrl runs, because setUrl builds the address from them. Links open inside the WebView, except
 * mailto links, which go to an e-mail app.
 */
package info.plus.dental.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import info.plus.dental.EnvConfig;
import info.plus.dental.R;

public class Activity_AppDescription extends Activity {

    WebView webView;
    ProgressBar progress;

    private final String subUrl_appDescription_full = EnvConfig.HOSTNAME + "/webview/app_desc.html";
    private final String subUrl_appDescription = EnvConfig.HOSTNAME + "/webview";
    // values passed in from the calling activity
    private String fileName = "";
    private String aHref = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_description);

        setUIControl();
        setintentData();
        setUrl();

    }



    private void setintentData() {
        if(getIntent() != null) {
            if(getIntent().hasExtra("aHref")) {
                // The leading "#" is stored with the anchor so it can be appended to either URL.
                // Without the extra, aHref stays empty and no fragment is added.
                aHref = "#" +  getIntent().getExtras().getString("aHref");
            }
            if(getIntent().hasExtra("fileName")) {
                fileName = getIntent().getExtras().getString("fileName");
            }
        }
    }


    private void setUIControl() {
        webView = (WebView) findViewById(R.id.activity_appDescription_webView);
        progress = (ProgressBar) findViewById(R.id.activity_appDescription_progress);
        webView.setBackgroundColor(Color.rgb(238, 238, 238));
    }

    private void setUrl() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links open an e-mail app, everything else stays in this WebView
                if (url.startsWith("mailto:")) {
                    // MailTo splits the link into recipient, subject and body, which are sent to
                    // an e-mail app instead of being loaded as a page.
                    MailTo tmp_mt = MailTo.parse(url);
                    startEmailIntent(tmp_mt.getTo(), tmp_mt.getSubject(), tmp_mt.getBody());
                }  else {
                    view.loadUrl(url);
                }
                // Returning true marks every link as handled here. Other links were already loaded
                // by the line above, and mailto links never reach the WebView.
                return true;
            }
        });


        // Example: with no fileName and aHref "price", the page loaded is HOSTNAME +
        // "/webview/app_desc.html#price". A fileName is appended directly after "/webview", so any
        // separator has to come from the extra itself.
        if(!fileName.equals("")) {
            webView.loadUrl(subUrl_appDescription + fileName + aHref);
        } else {
            webView.loadUrl(subUrl_appDescription_full + aHref);
        }
    }

    private void startEmailIntent(String p_address, String p_subject, String p_body) {
        Intent tmp_intent = new Intent(Intent.ACTION_SEND);
        tmp_intent.putExtra(Intent.EXTRA_EMAIL, new String[] { p_address });
        tmp_intent.putExtra(Intent.EXTRA_TEXT, p_body);
        tmp_intent.putExtra(Intent.EXTRA_SUBJECT, p_subject);
        tmp_intent.setType("message/rfc822");
        startActivity(tmp_intent);
    }

}
