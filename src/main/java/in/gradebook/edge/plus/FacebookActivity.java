/*
 * Shows a fixed mobile web page in an embedded WebView, with an up button in the action bar.
 */
package in.gradebook.edge.plus;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FacebookActivity extends BaseActivity {
	static String FACEBOOK_LIKE_URL = "http://m.facebook.com/examplepage";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook);

		WebView wv = (WebView) findViewById(R.facebook_activitity_id.webview);
		wv.setWebViewClient(new Callback());
		wv.loadUrl(FACEBOOK_LIKE_URL);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private class Callback extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every link loading inside this WebView rather than handing it
			// to another app.
			return (false);
		}
	}
}
