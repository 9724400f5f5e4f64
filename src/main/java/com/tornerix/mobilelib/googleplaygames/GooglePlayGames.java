package com.tornerix.mobilelib.googleplaygames;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps a Games API client and reports login state to MobileLib as 0 for not connected, 1 for
 * connecting and 2 for connected.
 */
public class GooglePlayGames extends MobileLibService implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<Achievements.LoadAchievementsResult>
{
	public static final int REQUEST_ACHIEVEMENTS = 1;
	public static final int REQUEST_LEADERBOARD = 2;
	
	private GoogleApiClient m_GoogleApiClient;
	
	/**
	 * Filled only by onResult and rebuilt on every achievement load.
	 */
	private List<AchievementInfo> m_AchievementCache = new ArrayList<AchievementInfo>();
	/**
	 * Counts reconnect attempts made without a resolution. Capped at three per signIn.
	 */
	private int retryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_GoogleApiClient = new GoogleApiClient.Builder(activity)
			.addApi(Games.API)
			.addScope(Games.SCOPE_GAMES)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
	}
	
	public void signIn()
	{
		//Tell our cpp listeners that the connection process has started.
		MobileLib.googlePlayGamesOnLoginStateChanged(1);
		
		m_GoogleApiClient.connect();
		
		// Each sign-in gets a fresh set of three automatic reconnects.
		retryCount = 0;
	}
	
	public void signOut()
	{
		m_GoogleApiClient.disconnect();
	}
	
	public boolean isSignedIn()
	{
		return m_GoogleApiClient.isConnected();
	}
	
	public void unlockAchievement(String _id)
	{
		Games.Achievements.unlock(m_GoogleApiClient, _id);
	}
	
	public void showAchievementsOverlay()
	{
		activity.startActivityForResult(Games.Achievements.getAchievementsIntent(m_GoogleApiClient), REQUEST_ACHIEVEMENTS);
	}
	
	public void loadAchievements()
	{
		PendingResult<Achievements.LoadAchievementsResult> p = Games.Achievements.load(m_GoogleApiClient, false);
		p.setResultCallback(this);
	}
	
	public boolean isAchievementLocked(String _id)
	{
		// Linear scan. An id that is not cached, including before the first load finishes, falls
		// through and counts as locked.
		for (int i = 0; i < m_AchievementCache.size(); ++i)
		{
			String cachedId = m_AchievementCache.get(i).id;
			// The reference check matches two null ids, and the null guard keeps equals from being
			// called on a null id.
			if (cachedId == _id || (cachedId != null && cachedId.equals(_id)))
			{
				return m_AchievementCache.get(i).locked;
			}
		}
		
		return true;
	}

	public void submitScore(String _id, int _val)
	{
		Games.Leaderboards.submitScore(m_GoogleApiClient, _id, _val);
	}

	public void showAllLeaderboardOverlay()
	{
		activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(m_GoogleApiClient), REQUEST_LEADERBOARD);
	}
	
	public void showSpecificLeaderboardOverlay(String _id)
	{
		activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(m_GoogleApiClient, _id), REQUEST_LEADERBOARD);
	}
	
	//ResultCallback for request loadAchievements
	@Override
	public void onResult(Achievements.LoadAchievementsResult result)
	{
		// Cleared first so entries from a previous login or load do not survive.
		m_AchievementCache.clear();
		
		AchievementBuffer buffer = result.getAchievements();
		
		Iterator<Achievement> iter = buffer.iterator();
		while (iter.hasNext())
		{
			Achievement a = iter.next();
			AchievementInfo inf = new AchievementInfo(a.getAchievementId(), a.getName(), a.getDescription(), a.getState());
			m_AchievementCache.add(inf);
		}
		
		// Each entry is copied into an AchievementInfo before the buffer is released, so the cache
		// stays usable after close.
		buffer.close();
	}

	@Override
	public String getServiceType()
	{
		return "GooglePlayGames";
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		//Load the achievements every login so we can cache their locked state
		loadAchievements();
		
		//Tell our cpp library the player info
		Player player = Games.Players.getCurrentPlayer(m_GoogleApiClient);
		// Name first, then id, as the native side expects.
		MobileLib.googlePlayGamesSetPlayerInfo(player.getDisplayName(), player.getPlayerId());
		
		//Tell our cpp listeners that we have connected
		MobileLib.googlePlayGamesOnLoginStateChanged(2);
	}

	/**
	 * State 0 is sent even when a resolution or reconnect has just started. A later onConnected
	 * then reports 2.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		//Handle reconnecting logic
		if (result.hasResolution())
		{
			try
			{
				//Request code 117 marks the resolution flow in onActivityResult
				result.startResolutionForResult(activity, 117);
			}
			catch (IntentSender.SendIntentException e)
			{
				
			}
		}
		else
		{
			//We only try to sign in a set number of times after which we assume it was not a command by the user to be disconnected.
			if (retryCount++ < 3)
			{
				//Try to resolve it ourselves without user interaction.
				m_GoogleApiClient.reconnect();
			}
		}
		
		//Tell everyone that we are not connected
		MobileLib.googlePlayGamesOnLoginStateChanged(0);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		//Tell everyone that we are not connected
		MobileLib.googlePlayGamesOnLoginStateChanged(0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		//Respond to the resolution flow started in onConnectionFailed
		if (requestCode == 117)
    	{
	    	// A cancelled resolution leaves the player signed out without retrying.
	    	if (resultCode == Activity.RESULT_OK)
	    	{
	    		if (!isSignedIn())
	    		{
	    			// Goes through signIn so listeners see state 1 again and the retry count
	    			// resets.
	    			signIn();
	    		}
	    	}
    	}
	}
}
