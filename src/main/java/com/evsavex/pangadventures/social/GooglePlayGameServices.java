/*
 * Implements the game's social calls over the PlayGames API. Of the lifecycle callbacks, only
 * onStart does anything. A signedOut flag is set by disconnect and cleared by connect, and it
 * stops onStart from signing in again once the player has left. requestLeaderboards loads scores
 * synchronously and stores the top lines and the player's own line in the SocialManager singleton.
 * It marks the friends or world set as loaded only after both are stored. The three screens all go
 * through show, which logs the error when no activity can answer the intent instead of throwing.
 */
package com.evsavex.pangadventures.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.PlayGames;

import java.util.ArrayList;

/** The game's social calls, answered by Google Play Games. */
public class GooglePlayGameServices implements SocialInterface, SocialActivityInterface
{
	private static final int RC_UNUSED = 5001;

	private final Activity activity;
	private boolean signedOut;
	private boolean scoresLoadedFriends;
	private boolean scoresLoadedWorld;

	public GooglePlayGameServices(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void connect()
	{
		// Cleared before signing in, so that a later onStart connects again.
		signedOut = false;
		PlayGames.signIn();
	}

	@Override
	public void disconnect()
	{
		PlayGames.signOut();
		// Set after signOut, so that isSignedOut reports true and onStart skips connect from then
		// on.
		signedOut = true;
	}

	@Override
	public void postAchievement(String achievementId, boolean increment)
	{
		// When increment is true, one step is added to an incremental achievement; otherwise the
		// achievement is unlocked outright.
		if (increment)
			PlayGames.incrementAchievement(achievementId, 1);
		else
			PlayGames.unlockAchievement(achievementId);
	}

	@Override
	public boolean postScore(String leaderboardId, int score)
	{
		return PlayGames.submitScore(leaderboardId, score);
	}

	@Override
	public void showAchievements()
	{
		show(PlayGames.getScreenIntent("ACHIEVEMENTS"));
	}

	@Override
	public void showLeaderboards()
	{
		show(PlayGames.getScreenIntent("LEADERBOARDS"));
	}

	@Override
	public void showDashboard()
	{
		show(PlayGames.getScreenIntent("DASHBOARD"));
	}

	private void show(Intent screen)
	{
		try
		{
			activity.startActivityForResult(screen, RC_UNUSED);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e("Pasta", "no Play Games screen", e);
		}
	}

	@Override
	public void requestLeaderboards(String leaderboardId, boolean friends)
	{
		// The flag is cleared first, so areScoresLoaded(friends) reads false while the lists are
		// being replaced. The world flag and the friends flag are kept apart, so loading one never
		// touches the other.
		setScoresLoaded(friends, false);
		ArrayList<ScoreLine> topScore = new ArrayList<ScoreLine>();
		for (PlayGames.Score score : PlayGames.loadTopScores(leaderboardId))
			topScore.add(new ScoreLine(score.playerName, score.value, score.rank));
		SocialManager socialManager = SocialManager.getInstance(activity);
		socialManager.setTopScore(topScore, friends);
		PlayGames.Score own = PlayGames.loadPlayerScore(leaderboardId);
		// loadPlayerScore can return null. In that case no player line is set for this board.
		if (own != null)
			socialManager.setPlayerScore(new ScoreLine(own.playerName, own.value, own.rank), friends);
		setScoresLoaded(friends, true);
	}

	private void setScoresLoaded(boolean friends, boolean loaded)
	{
		if (friends)
			scoresLoadedFriends = loaded;
		else
			scoresLoadedWorld = loaded;
	}

	@Override
	public boolean areScoresLoaded(boolean friends)
	{
		return friends ? scoresLoadedFriends : scoresLoadedWorld;
	}

	@Override
	public boolean isConnected()
	{
		return PlayGames.isSignedIn();
	}

	@Override
	public boolean isSignedOut()
	{
		return signedOut;
	}

	@Override
	public void onStart()
	{
		// Signs in on every start unless the player signed out through disconnect.
		if (!signedOut)
			connect();
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
	}
}
