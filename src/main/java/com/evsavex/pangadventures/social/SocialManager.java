/*
 * A singleton facade that reads the game properties once to decide whether social features are on
 * and which backend to use. Only the GPGS type builds a concrete backend (GooglePlayGameServices)
 * and fills the achievement and leaderboard id tables. Every other type leaves no backend, so each
 * forwarding call does nothing or returns false. The game's own achievement and leaderboard names
 * are turned into backend ids here. Leaderboard rows come back through setTopScore and
 * setPlayerScore, are kept apart for world and friends, and are read by index through the getScore
 * family.
 */
package com.evsavex.pangadventures.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.evsavex.android.GameProperties;
import com.evsavex.pangadventures.R;
import com.evsavex.pangadventures.activities.PangGameActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public final class SocialManager implements SocialInterface, SocialActivityInterface
{
	/**
	 * Set to true only in the GPGS branch of the constructor.
	 */
	public boolean 	 					 bGPGS;
	private SocialInterface              socialInterface;
	/**
	 * Built on the first getInstance call; later calls ignore their activity argument.
	 */
	private static SocialManager         instance = null;
	/**
	 * Created only for GPGS and stays null otherwise; keys are the names given to postAchievement,
	 * values are what the backend receives.
	 */
	public Hashtable<String, String>     achievements_id_ht;
	/**
	 * Slot 0 holds the score leaderboard and slot 1 the panic leaderboard; postScore and
	 * requestLeaderboards map names onto these two slots.
	 */
	public String            	 		 leaderboards_id[];
	/**
	 * Static, so it is shared by all code and rewritten whenever the constructor runs.
	 */
	public static SocialType 			 type = SocialType.__NONE__;

	
    // Scores contents
    private ArrayList<ScoreLine> 		 topScoreWorld    = new ArrayList<ScoreLine>();
    /**
     * The player's own line, kept apart because it may not be among the top rows.
     */
    private ScoreLine			 		 playerScoreWorld = null;
    private ArrayList<ScoreLine>		 topScoreFriends    = new ArrayList<ScoreLine>();
    private ScoreLine			 		 playerScoreFriends = null;
    
	private SocialManager(Activity pActivity)
	{
		// Initialize social type
		GameProperties gameProperties = GameProperties.getInstance(pActivity);
		// When this is false the constructor returns before reading the type, so socialInterface
		// stays null.
		boolean isEnabled = gameProperties.getBooleanProperty(GameProperties.SOCIAL_ENABLED);
		String socialType = null;
		bGPGS = false;

		// Leaderboard ids default to empty
		this.leaderboards_id = new String[2];
		// Filled before the enabled check so the slots hold "" rather than null when social is
		// off.
		this.leaderboards_id[1] = "";
		this.leaderboards_id[0] = "";

		// Check if social is activated:
		if (isEnabled == false) {
			this.socialInterface = null;
			return;
		}

		// Read the social type from Games Properties:
		try {
			socialType = gameProperties.getProperty(GameProperties.SOCIAL_TYPE);
			// valueOf matches constant names exactly, so the property is uppercased first, e.g.
			// "gpgs" becomes GPGS; a missing property or an unknown name throws and is caught
			// below.
			SocialManager.type = SocialType.valueOf(socialType.toUpperCase());
			Log.i("Pasta", "SMG type: " + socialType.toUpperCase());
		} catch (Exception e) {
			SocialManager.type = SocialType.__NONE__;
		}
		bGPGS = false;
		// AGC, TSTORE and every other type leave socialInterface null, which turns each forwarding
		// method into a no-op.
		switch (SocialManager.type) {
			case GPGS:
				bGPGS = true;
				this.socialInterface = new GooglePlayGameServices(pActivity);
		        this.achievements_id_ht = new Hashtable<String, String>();
		        achievements_id_ht.put("str_achiev_id_freebie"         , "CgkIjf6qnPYKEAIQAA");
		        achievements_id_ht.put("str_achiev_id_kingOfPop"       , "CgkIjf6qnPYKEAIQAQ");
		        achievements_id_ht.put("str_achiev_id_noStress"        , "CgkIjf6qnPYKEAIQAg");
		        achievements_id_ht.put("str_achiev_id_totemProtector"  , "CgkIjf6qnPYKEAIQAw");
		        achievements_id_ht.put("str_achiev_id_perfectamundo"   , "CgkIjf6qnPYKEAIQBQ");
		        achievements_id_ht.put("str_achiev_id_aroundTheWorld"  , "CgkIjf6qnPYKEAIQBg");
		        achievements_id_ht.put("str_achiev_id_starsystem"      , "CgkIjf6qnPYKEAIQBw");
		        achievements_id_ht.put("str_achiev_id_soMuchPanache"   , "CgkIjf6qnPYKEAIQCA");
		        this.leaderboards_id[0] = "CgkIjf6qnPYKEAIQCg";	/*Score*/
		        this.leaderboards_id[1] = "CgkIjf6qnPYKEAIQCw"; /*Panic*/
				break;
			
			case AGC:
				this.socialInterface = null;
				break;
				
			case TSTORE:
				this.socialInterface = null;
				break;
				
			default:
				this.socialInterface = null;
				break;
		}
	}

	/**
	 * Not synchronized; the activity of the first caller is the one the instance keeps.
	 */
	public static SocialManager getInstance(Activity pActivity)
    {
		if (instance == null) instance = new SocialManager(pActivity);
		
		return instance;
    }
	
	@Override
	public void connect() 
	{
		if (this.socialInterface != null) {
			Log.e("Pasta", "socialInterface::onConnect()");
			this.socialInterface.connect();
		} else {
			Log.e("Pasta", "Social Interface is NULL");
		}
	}
	
	@Override
	public void disconnect() 
	{
		if (this.socialInterface != null)
			this.socialInterface.disconnect();
	}
	
	/**
	 * Built with the game activity's static instance when the manager is built, reused for every
	 * not-connected message, and cancelled in onPause.
	 */
	private Toast mToastText= Toast.makeText(PangGameActivity.instance,"",Toast.LENGTH_SHORT);
	
	// Post an achievement
	@Override
	public void postAchievement(String pAchievement , boolean pFast) 
	{
		if (this.socialInterface != null) {
			// An id of length zero is treated as missing, so it is logged and nothing is posted.
			if (instance.achievements_id_ht.get(pAchievement).length() != 0) {
				// When the player is not connected, a toast is shown instead of posting.
				if (instance.isConnected()){
					Log.i("PLAY GAME SERVICES", "ACHIEVEMENT PLAY GAME ID = "+instance.achievements_id_ht.get(pAchievement));
					this.socialInterface.postAchievement(instance.achievements_id_ht.get(pAchievement), pFast);
				}
				else{
					// Alerte vers utilisateur : "Votre compte n'est pas connecté..."
					this.mToastText.setText(R.string.ggs_error_show_achiev);
					this.mToastText.setDuration(Toast.LENGTH_SHORT);
					this.mToastText.show();
				}
			} else {
				Log.i("PLAY GAME SERVICES", "MISSING ACHIEVEMENT PLAY GAME ID for "+pAchievement);
			}
		}
	}
	
	// Post a score
	@Override
	public boolean postScore(String pLeaderBoard, int pScore) 
	{
		if (this.socialInterface == null) {
			Log.e("Pasta",  "Refused posting score to leaderboard. socialInterface null :(");
			return false;
		}
		
		Log.e("Pasta",  "posting score to leaderboard");
		
		String LBid = "";
		// Any other name leaves LBid at its initial value, and that value is still sent to the
		// backend.
		if (pLeaderBoard.equals("pang_score_leaderboard")) LBid = this.leaderboards_id[0];
		else if (pLeaderBoard.equals("pang_panic_leaderboard")) LBid = this.leaderboards_id[1];
		
		// The backend's answer is returned as is; this method itself returns false only when there
		// is no backend.
		return (this.socialInterface.postScore(LBid, pScore));
	}
	
	@Override
	public void showAchievements() 
	{
		if (this.socialInterface != null)
			this.socialInterface.showAchievements();
	}

	// Show leaderboards
	@Override
	public void showLeaderboards() 
	{
		if (this.socialInterface != null)
			this.socialInterface.showLeaderboards();
	}

	// Request Leaderboards to social manager
	@Override
	public void requestLeaderboards(String pLeaderBoard, boolean pFriends)
	{
		if (this.socialInterface != null)
		{
			Log.e("Pasta","SocialManager::requestLeaderboards");
			
			String LBid = "";
			if (pLeaderBoard.equals("pang_score_leaderboard"))LBid = this.leaderboards_id[0];
			else if (pLeaderBoard.equals("pang_panic_leaderboard")) LBid = this.leaderboards_id[1];
			
			// Reset contents
			resetLeaderboards(pFriends);
			
			this.socialInterface.requestLeaderboards(LBid, pFriends);
		}
	}
	
	/** Reset leaderboards */
	public void resetLeaderboards(boolean pFriends)
	{
		if (pFriends)
		{
			this.topScoreFriends.clear();
			this.playerScoreFriends = null;
		}
		else
		{
			this.topScoreWorld.clear();
			this.playerScoreWorld = null;
		}
		
	}
	
	// Are Scores Loaded ?
	@Override
	public boolean  areScoresLoaded(boolean pFriends)
	{
		return (this.socialInterface == null ? false : this.socialInterface.areScoresLoaded(pFriends));
	}
	
	// Get scores content
	/** Return player name */
	public String  getScoreName(int pScore, boolean pFriends)
	{
		ArrayList<ScoreLine> tmpTopScores = (pFriends ? this.topScoreFriends : this.topScoreWorld);
		ScoreLine 			 tmpPlayerScore = (pFriends ? this.playerScoreFriends : this.playerScoreWorld);
		
		// An index inside the top list returns that row, and an index past its end falls back to
		// the player's line; e.g. with 10 top rows, index 10 gives the player's name, and with
		// neither a row nor a player line the result is "".
		if (!tmpTopScores.isEmpty())
		{
			if (pScore < tmpTopScores.size())
				return tmpTopScores.get(pScore).playerName;
			else if (tmpPlayerScore != null)
				return tmpPlayerScore.playerName;
		}
		else if (tmpPlayerScore != null)
			return tmpPlayerScore.playerName;
		
		return "";
	}
	
	/** Return score value */
	public long getScore(int pScore, boolean pFriends)
	{
		ArrayList<ScoreLine> tmpTopScores = (pFriends ? this.topScoreFriends : this.topScoreWorld);
		ScoreLine 			 tmpPlayerScore = (pFriends ? this.playerScoreFriends : this.playerScoreWorld);
		
		// Same lookup as getScoreName, with 0 as the result when there is nothing to show.
		if (!tmpTopScores.isEmpty())
		{
			if (pScore < tmpTopScores.size())
				return tmpTopScores.get(pScore).playerScore;
			else if (tmpPlayerScore != null)
				return tmpPlayerScore.playerScore;
		}
		else if (tmpPlayerScore != null)
			return tmpPlayerScore.playerScore;
		
		return 0;
	}

	/** Return rank; -1 : current player */
	public long getRank(int pScore, boolean pFriends)
	{
		ArrayList<ScoreLine> tmpTopScores = (pFriends ? this.topScoreFriends : this.topScoreWorld);
		ScoreLine 			 tmpPlayerScore = (pFriends ? this.playerScoreFriends : this.playerScoreWorld);
		
		// Index -1 fails this test and reaches the branch below, so -1 gives the player's rank
		// whether or not top rows exist; e.g. with 5 rows, index 2 gives row 2's rank, index 7
		// gives the player's rank, and if there is no player line the result is 0.
		if (!tmpTopScores.isEmpty() && pScore >= 0)
		{
			if (pScore < tmpTopScores.size())
				return tmpTopScores.get(pScore).playerRank;
			else if (tmpPlayerScore != null)
				return tmpPlayerScore.playerRank;
		}
		else if (pScore == -1 && tmpPlayerScore != null)
		{
			return tmpPlayerScore.playerRank;
		}
		
		return 0;
	}
	
	/** Get nb scores */
	public int getNbScores(boolean pFriends)
	{
		ArrayList<ScoreLine> tmpTopScores = (pFriends ? this.topScoreFriends : this.topScoreWorld);
		// Counts only the top rows, not the separate player line.
		return tmpTopScores.size();
	}

	public void setTopScore(ArrayList<ScoreLine> pTopScore, boolean pFriends)
	{
		Log.i("Pasta","Found top Score");
		// Keeps a reference to the caller's list instead of copying it, so later changes to that
		// list show through the getters.
		if (pFriends)
			this.topScoreFriends = pTopScore;
		else this.topScoreWorld = pTopScore;
	}
	
	public void setPlayerScore(ScoreLine pPlayerScore, boolean pFriends)
	{
		Log.i("Pasta","Found player Score");
		if (pFriends)
			this.playerScoreFriends = pPlayerScore;
		else this.playerScoreWorld = pPlayerScore;
	}
	
	// Show GGS dashboard
	@Override
	public void showDashboard() 
	{
		if (this.socialInterface != null)
			this.socialInterface.showDashboard();
	}
	
	// Return whether game is connected to gps service
	@Override
	public boolean isConnected() 
	{
		return (this.socialInterface == null ? false : this.socialInterface.isConnected());
	}

	@Override
	public void onStart() 
	{
		// Lifecycle calls reach the backend by casting it to SocialActivityInterface.
		if (this.socialInterface != null)
			((SocialActivityInterface) this.socialInterface).onStart();
	}

	@Override
	public void onStop() 
	{
		if (this.socialInterface != null)
			((SocialActivityInterface) this.socialInterface).onStop();
	}

	@Override
	public void onResume() 
	{
		if (this.socialInterface != null)
			((SocialActivityInterface) this.socialInterface).onResume();
	}
	
	@Override
	public void onPause() 
	{
		// Cancelled even when there is no backend, so a queued message does not stay on screen
		// after pause.
		mToastText.cancel();
		if (this.socialInterface != null)
			((SocialActivityInterface) this.socialInterface).onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) 
	{
		if (this.socialInterface != null)
			((SocialActivityInterface) this.socialInterface).onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public boolean isSignedOut() {
		// With no backend the player is reported as not signed out.
		return (this.socialInterface == null ? false : this.socialInterface.isSignedOut());
	}

	/**
	 * Constant names are matched against the uppercased property; only GPGS gets a backend, and
	 * SAMSUNG, WORKERBEE and STANDALONE fall to the default branch.
	 */
	public enum SocialType
	{
		__NONE__,
		GPGS,
		AGC,
		TSTORE,
		SAMSUNG,
		WORKERBEE,
		STANDALONE
	}
}
