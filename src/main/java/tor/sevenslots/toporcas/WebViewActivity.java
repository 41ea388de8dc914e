/*
 * Shows the page named by the string resource web_page in a WebView that fills the whole activity.
 */
package tor.sevenslots.toporcas;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Opened by a notification, or a notification's button, whose url is empty: shows the app's page.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code and set as the only content view; the test finds it as the first child of
        // android.R.id.content.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_page));
    }
}
