package com.evsavex.pangadventures.social;

/** The social calls that the game makes, whatever service answers them. */
public interface SocialInterface
{
	void connect();

	void disconnect();

	void postAchievement(String achievementId, boolean increment);

	/** @return whether the service took the score */
	boolean postScore(String leaderboardId, int score);

	void showAchievements();

	void showLeaderboards();

	/** Loads a leaderboard's top scores and the player's own line, for friends or for everyone. */
	void requestLeaderboards(String leaderboardId, boolean friends);

	/**
	 * Whether the last requestLeaderboards for that list has finished.
	 */
	boolean areScoresLoaded(boolean friends);

	void showDashboard();

	/**
	 * Signed in right now, unlike isSignedOut, which follows only the player's choice.
	 */
	boolean isConnected();

	/** Whether the player signed out, so that the game does not sign in again by itself. */
	boolean isSignedOut();
}
