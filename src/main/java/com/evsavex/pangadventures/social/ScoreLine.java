/*
 * An immutable leaderboard entry made from a PlayGames score and stored in SocialManager.
 */
package com.evsavex.pangadventures.social;

/** One line of a leaderboard. */
public class ScoreLine
{
	public final String playerName;
	public final long playerScore;
	public final long playerRank;

	public ScoreLine(String playerName, long playerScore, long playerRank)
	{
		this.playerName = playerName;
		this.playerScore = playerScore;
		this.playerRank = playerRank;
	}
}
