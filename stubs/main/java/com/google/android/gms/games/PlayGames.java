/*
 * Stand-in for Google Play Games, a sign-in service that is not rebuilt here: made from the calls
 * of GooglePlayGameServices only. One player is always signed in on request; achievements and
 * scores are kept in memory, and leaderboards are computed from the scores submitted. Its screens
 * are not drawn: their intents name no installed activity.
 */
package com.google.android.gms.games;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayGames
{
	public static final String PLAYER_NAME = "Player";

	/** One line of a leaderboard. */
	public static final class Score
	{
		public final String playerName;
		public final long value;
		public final long rank;

		Score(String playerName, long value, long rank)
		{
			this.playerName = playerName;
			this.value = value;
			this.rank = rank;
		}
	}

	private static boolean signedIn;
	/** Unlocked achievement ids; read by tests. */
	public static final Set<String> unlocked = new HashSet<String>();
	private static final Map<String, Integer> steps = new HashMap<String, Integer>();
	/** Leaderboard id to the player's best score. */
	private static final Map<String, Long> best = new HashMap<String, Long>();

	public static void signIn()
	{
		signedIn = true;
	}

	public static void signOut()
	{
		signedIn = false;
	}

	public static boolean isSignedIn()
	{
		return signedIn;
	}

	public static void unlockAchievement(String id)
	{
		if (signedIn)
			unlocked.add(id);
	}

	public static void incrementAchievement(String id, int count)
	{
		if (signedIn)
			steps.put(id, steps.getOrDefault(id, 0) + count);
	}

	/** Keeps the player's best score; a player who is not signed in, or no board id, is refused. */
	public static boolean submitScore(String leaderboardId, long score)
	{
		if (!signedIn || leaderboardId.isEmpty())
			return false;
		best.merge(leaderboardId, score, Math::max);
		return true;
	}

	/** The board's top scores, best first: the one player's best, where he submitted one. */
	public static List<Score> loadTopScores(String leaderboardId)
	{
		List<Score> top = new ArrayList<Score>();
		Score own = loadPlayerScore(leaderboardId);
		if (own != null)
			top.add(own);
		return top;
	}

	public static Score loadPlayerScore(String leaderboardId)
	{
		Long score = best.get(leaderboardId);
		return score == null ? null : new Score(PLAYER_NAME, score, 1);
	}

	/** The intent of one of Play Games' screens: ACHIEVEMENTS, LEADERBOARDS or DASHBOARD. */
	public static Intent getScreenIntent(String screen)
	{
		return new Intent("com.google.android.gms.games.SHOW_" + screen);
	}
}
