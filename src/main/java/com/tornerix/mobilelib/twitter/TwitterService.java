/*
 * Drives Twitter sign-in and tweet posting through twitter4j, and reports each outcome as a
 * numeric code to MobileLib callbacks. Sign-in takes two steps. First, startLogin fetches a
 * request token on a background task and opens TwitterWebView. Then onActivityResult trades the
 * returned verifier for an access token, which it stores in shared preferences. postStatus
 * remembers the text and link and starts sign-in when no token is held; otherwise it shows an
 * inflated compose view over the activity, whose send button posts through a client built from the
 * stored token. The static mTwitter and mRequestToken carry sign-in state between the two steps,
 * and mPostStatus carries a pending post across a sign-in.
 */
package com.tornerix.mobilelib.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.tornerix.androidlib.R;
import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibService;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterService extends MobileLibService {

	private final static String TAG = "TwitterService";

	/**
	 * Created in startLogin and reused in onActivityResult. The access-token exchange uses the
	 * same instance that fetched the request token, so startLogin must run before a result
	 * arrives.
	 */
	private static Twitter mTwitter = null;
	private static RequestToken mRequestToken;

	private static SharedPreferences mSharedPreferences = null;
	/**
	 * isSignedIn needs both token fields to be non-null. They are loaded in onCreate, filled after
	 * a successful sign-in and cleared by logout.
	 */
	private String mAccessToken = null;
	private String mAccessTokenSecret = null;

	/**
	 * Pending tweet text. It stays non-empty after postStatus until closePost clears it, and
	 * onActivityResult uses it to reopen the compose view once sign-in succeeds.
	 */
	private String mPostStatus = "";
	private String mPostLink = "";
	private View mPostView = null;
	/**
	 * Button bounds in parent coordinates. Whichever compose button is touched captures them on
	 * ACTION_DOWN, and the same button checks them on ACTION_UP.
	 */
	private Rect mTouchPos = null;

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult, so both must
	 * see the same value.
	 */
	private int TWITTER_AUTH;
	
	@Override
	public String getServiceType()
	{
		return "Twitter";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Tokens are read under the same two keys that onActivityResult writes, so an earlier
		// sign-in carries over to a new instance.
		mSharedPreferences = activity.getSharedPreferences(MobileLib.utils_getSimpleName(), Activity.MODE_PRIVATE);
		mAccessToken = mSharedPreferences.getString("twitter_access_token", null);
		mAccessTokenSecret = mSharedPreferences.getString("twitter_access_token_secret", null);
	}

	public void showLogin()
	{
		// Code 0 is reported when getNetworkType finds no active network, and code 2 when tokens
		// are already held.
		if(MobileLib.utils_getNetworkType() == 0)
		{
			MobileLib.twitterOnLoginStateChanged(0);
			return;
		}

		if(!isSignedIn())
		{
			startLogin();
			return;
		}
		
		MobileLib.twitterOnLoginStateChanged(2);
	}
	
	protected void startLogin()
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... args)
			{
				// A fresh client is made for each attempt, and mRequestToken is reset so a failed
				// fetch leaves no token from an earlier attempt.
				mTwitter = new TwitterFactory().getInstance();
				mRequestToken = null;

				mTwitter.setOAuthConsumer(activity.getResources().getString(R.string.twitter_consumer_key), activity.getResources().getString(R.string.twitter_consumer_secret));
				String callbackURL = activity.getResources().getString(R.string.twitter_callback);
						
				try
				{
					mRequestToken = mTwitter.getOAuthRequestToken(callbackURL);
				} 
				catch (TwitterException e)
				{
					e.printStackTrace();

					// No request token, so no login page: the login failed.
					MobileLib.twitterOnLoginStateChanged(1);
					return "";
				}
					
				Intent intent = new Intent(activity, TwitterWebView.class);
				// The web view gets the request token's authentication URL, and its result comes
				// back through onActivityResult under TWITTER_AUTH.
				intent.putExtra("URL", mRequestToken.getAuthenticationURL());

				activity.startActivityForResult(intent, TWITTER_AUTH);		
							
				return "";
			}

			@Override
			protected void onPostExecute(String msg)
			{
			}
		}.execute(null, null, null);
	}

	public void logout()
	{
		MobileLib.twitterOnLoginStateChanged(0);

		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.remove("twitter_access_token");
		e.remove("twitter_access_token_secret");
		e.commit();

		mAccessToken = null;
		mAccessTokenSecret = null;
	}

	public boolean isSignedIn()
	{
		return mAccessToken != null && mAccessTokenSecret != null;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if(requestCode == TWITTER_AUTH)
		{
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... args)
				{
					// A web view that does not return RESULT_OK, or a lost network, reports code
					// 1. The verifier extra is only read on RESULT_OK.
					if(resultCode == Activity.RESULT_OK && MobileLib.utils_getNetworkType() > 0)
					{
						String oauthVerifier = (String) data.getExtras().get("oauth_verifier");

						AccessToken at;
						try
						{
							at = mTwitter.getOAuthAccessToken(oauthVerifier);
							String theToken = at.getToken();
							String theTokenSecret = at.getTokenSecret();

							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.putString("twitter_access_token", theToken);
							editor.putString("twitter_access_token_secret", theTokenSecret);
							editor.commit();

							// The fields are read back from preferences after commit, so memory
							// matches what was stored.
							mAccessToken = mSharedPreferences.getString("twitter_access_token", null);
							mAccessTokenSecret = mSharedPreferences.getString("twitter_access_token_secret", null);

							MobileLib.twitterOnLoginStateChanged(2);

							// Empty arguments keep the remembered text and link, so this call
							// resumes the post that started the sign-in.
							if(!mPostStatus.isEmpty())
							{
								postStatus("", "");
							}
						} 
						catch (TwitterException e)
						{
							MobileLib.twitterOnLoginStateChanged(1);
							
							e.printStackTrace();
						}
					}
					else
					{
						MobileLib.twitterOnLoginStateChanged(1);
					}

					return "";
				}

				@Override
				protected void onPostExecute(String msg)
				{
				}
			}.execute(null, null, null);
		}
	}

	public void postStatus(String msg, String link)
	{
		// Empty arguments leave the earlier values in place; for example, postStatus("", "")
		// reuses both.
		if(!msg.isEmpty())
		{
			mPostStatus = msg;
		}

		if(!link.isEmpty())
		{
			mPostLink = link;
		}

		// Without tokens the text is kept and sign-in starts, and onActivityResult calls back here
		// after a successful sign-in.
		if(!isSignedIn())
		{
			startLogin();
			return;
		}
		
		if(MobileLib.utils_getNetworkType() > 0)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The view and its listeners are built once and then reused; later calls only
					// refresh the text and the length limit.
					if(mPostView == null)
					{
						mPostView = activity.getLayoutInflater().inflate(R.layout.twitter_postview, null);

						Button button = mPostView.findViewById(R.id.tweet_button_send);
						// Being clickable lets the button's own touch handling take ACTION_DOWN
						// after the listener returns false, so the listener also receives the
						// matching ACTION_UP.
						button.setClickable(true);
						button.setOnTouchListener(new View.OnTouchListener()
					    {
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								switch(event.getAction())
								{
									case MotionEvent.ACTION_DOWN:
										mTouchPos = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
										break;
										
									case MotionEvent.ACTION_UP:
									{
										// only react if the touch is released inside the button
										// Event coordinates are relative to the view, so left and
										// top are added to compare them with the stored
										// parent-space rectangle.
										if(mTouchPos.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
										{
											onTweetClicked();
										}
									}
									break;
								}
								
								return false;
							}
					    });
						
						Button close = mPostView.findViewById(R.id.tweet_button_cancel);
						close.setClickable(true);
						close.setOnTouchListener(new View.OnTouchListener()
					    {
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								switch(event.getAction())
								{
									case MotionEvent.ACTION_DOWN:
										mTouchPos = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
										break;
									
									case MotionEvent.ACTION_UP:
									{
										if(mTouchPos.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
										{
											onTweetClosed();
										}
									}	
									break;
								}
								
								return false;
							}
					    });
					}
					
					EditText text = mPostView.findViewById(R.id.tweet_text);
					text.setText(mPostStatus);

					// The tweet is sent as message + " " + link, so the text limit leaves room for
					// both. For example, a 23-character link allows 116 characters, and 116 + 1 +
					// 23 = 140.
					InputFilter maxLengthFilter = new InputFilter.LengthFilter(139 - mPostLink.length());
					text.setFilters(new InputFilter[] { maxLengthFilter });

					mPostView.setVisibility(View.VISIBLE);

	                // Attached unless it is already shown; closePost detaches it again.
	                if(mPostView.getParent() == null)
	                {
	                    activity.addContentView(mPostView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	                }
				}			
			});
		}
		else
		{
			MobileLib.twitterOnPostStateChanged(0);
		}
	}
	
	public void onTweetClicked()
	{
		// The text is read before closePost, because closePost detaches the view on the UI thread.
		EditText text = mPostView.findViewById(R.id.tweet_text);
		
		final String message = text.getText().toString();

		closePost();

		if(MobileLib.utils_getNetworkType() > 0)
		{
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... args)
				{
					// A new client is built from the stored access token rather than using
					// mTwitter, so posting works after a restart without a new sign-in.
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey(activity.getResources().getString(R.string.twitter_consumer_key));
					builder.setOAuthConsumerSecret(activity.getResources().getString(R.string.twitter_consumer_secret));
					builder.setOAuthAccessToken(mAccessToken);
					builder.setOAuthAccessTokenSecret(mAccessTokenSecret);

					Configuration conf = builder.build();
					Twitter t = new TwitterFactory(conf).getInstance();

					try
					{							
						t.updateStatus(message + " " + mPostLink);
						
						// Post codes used here: 2 on success, and 0 on failure or with no network;
						// onTweetClosed reports 1.
						MobileLib.twitterOnPostStateChanged(2);
					} 
					catch (TwitterException e)
					{
						MobileLib.twitterOnPostStateChanged(0);

						e.printStackTrace();
					}
					return "";
				}

				@Override
				protected void onPostExecute(String msg)
				{
				}
			}.execute(null, null, null);
		}
		else
		{
			MobileLib.twitterOnPostStateChanged(0);
		}
	}
	
	public void onTweetClosed()
	{		
		MobileLib.twitterOnPostStateChanged(1);
		
		closePost();
	}

	public void closePost()
	{
		// The post is sent or cancelled, so a later login does not reopen it.
		mPostStatus = "";

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);  
				// mPostView must already exist here, so closePost only applies after postStatus
				// has inflated the view.
				EditText text = mPostView.findViewById(R.id.tweet_text);
				text.clearFocus();
				imm.hideSoftInputFromWindow(text.getWindowToken(), 0);  

				// addContentView made the view a child of the content frame. Removing it sets
				// getParent back to null, which lets postStatus attach it again.
				ViewGroup rootView = activity.findViewById(android.R.id.content);  
				 for (int i = 0; i < rootView.getChildCount(); i++) 
				 {
					if (rootView.getChildAt(i) == mPostView)
					{
						rootView.removeViewAt(i);
						break;
					}
				}
			}
		});
	}	
}
