/*
 * Holds one achievement in plain public fields; the constructor only copies its arguments and
 * turns the state into the locked flag.
 */
package com.tornerix.mobilelib.googleplaygames;

import com.google.android.gms.games.achievement.Achievement;

/**
 * One achievement as the last load saw it. Kept apart from the games buffer so the cache outlives
 * the buffer's close.
 */
public class AchievementInfo
{
	public String id;
	public String name;
	public String description;
	public boolean locked;
	
	public AchievementInfo(String _id, String _name, String _description, int _state)
	{
		id = _id;
		name = _name;
		description = _description;
		// Revealed and hidden achievements both count as locked.
		locked = _state != Achievement.STATE_UNLOCKED;
	}
}
