/*
 * Loads the URL from the launching intent in a WebView that fills the activity, and watches each
 * navigation. Any URL that starts with the callback string from resources ends the activity,
 * returning the verifier parameter as its result. Other URLs load normally.
 */
package com.tornerix.mobilelib.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tornerix.androidlib.R;

/**
 * Shows Twitter's authentication page from the extra "URL". When the page goes on to the callback
 * URL, the activity finishes with RESULT_OK and the extra "oauth_verifier" taken from that URL.
 * Backing out finishes it with RESULT_CANCELED, as any activity does.
 */
public class TwitterWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final String callbackURL = getResources().getString(R.string.twitter_callback);

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(!url.startsWith(callbackURL))
				{
					return false;
				}

				Intent result = new Intent();
				// A callback URL without oauth_verifier gives a null extra but still returns
				// RESULT_OK.
				result.putExtra("oauth_verifier", Uri.parse(url).getQueryParameter("oauth_verifier"));
				setResult(RESULT_OK, result);
				finish();
				// Returning true stops the WebView from loading the callback URL itself.
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
