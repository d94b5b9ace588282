/*
 * Tests the path from PangGameActivity's engine-facing social methods through SocialManager to
 * GooglePlayGameServices. PlayGames' PLAYER_NAME constant and its unlocked set are read back as
 * the results. Each test resets the SocialManager singleton before building its activity, so the
 * connection state starts fresh.
 */
package com.evsavex.pangadventures.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsavex.pangadventures.R;
import com.google.android.gms.games.PlayGames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The engine's social calls, through PangGameActivity, SocialManager and GooglePlayGameServices. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
	private PangGameActivity activity;

	@Before
	public void create() throws Exception
	{
		PangGameActivityTest.resetSocialManager();
		activity = Robolectric.buildActivity(PangGameActivity.class).setup().get();
	}

	@Test
	public void postedScoreIsReadBackFromTheLeaderboard()
	{
		activity.connect();
		assertTrue(activity.postScore("pang_score_leaderboard", 1200));
		// false asks for the world board. Only the world flag turns true; the friends flag stays
		// false.
		activity.requestLeaderboards("pang_score_leaderboard", false);

		assertTrue(activity.areScoresLoaded(false));
		assertFalse(activity.areScoresLoaded(true));
		// One posted score gives a single line: the player's own, at rank 1 with 1200 points.
		assertEquals(1, activity.getNbScores(false));
		assertEquals(PlayGames.PLAYER_NAME, activity.getScoreName(0, false));
		assertEquals(1200, activity.getScore(0, false));
		assertEquals(1, activity.getRank(0, false));
		assertEquals("the player's own line", 1, activity.getRank(-1, false));
	}

	@Test
	public void achievementIsUnlockedOnlyWhileConnected()
	{
		activity.connect();
		// The engine passes a resource name, and it is turned into a different id before
		// unlocking; the assertion checks that id.
		activity.postAchievement("str_achiev_id_freebie", false);
		assertTrue(PlayGames.unlocked.contains("CgkIjf6qnPYKEAIQAA"));

		activity.disconnect();
		activity.postAchievement("str_achiev_id_kingOfPop", false);
		assertFalse(PlayGames.unlocked.contains("CgkIjf6qnPYKEAIQAQ"));
		// While signed out, the achievement is not posted, and a toast with the
		// ggs_error_show_achiev text is shown instead.
		assertEquals(activity.getString(R.string.ggs_error_show_achiev), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disconnectSignsOut()
	{
		// True right after setup, because onStart signs in when the player has not signed out.
		assertTrue(activity.isConnected());
		activity.disconnect();
		assertTrue(activity.isSignedOut());
		assertFalse(activity.isConnected());
	}
}
