/*
 * Hosts the game in a native-backed activity. It loads the pang library, passes itself to native
 * code, and offers public methods for social features, shared preferences, a rating prompt and TV
 * detection. Social calls and lifecycle events go to the SocialManager obtained in onCreate, so
 * those methods need onCreate to have run first. Preferences live in the pangadventures_pref file,
 * except the rating flag, which has its own ratingPrefs file.
 */
package com.evsavex.pangadventures.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.evsavex.android.GameActivity;
import com.evsavex.android.GameProperties;
import com.evsavex.pangadventures.R;
import com.evsavex.pangadventures.downloader.DownloadActivity;
import com.evsavex.pangadventures.social.ScoreLine;
import com.evsavex.pangadventures.social.SocialInterface;
import com.evsavex.pangadventures.social.SocialManager;

import java.util.ArrayList;
import java.util.List;

public class PangGameActivity extends GameActivity implements SocialInterface
{
	/**
	 * Implemented in the pang library; onCreate passes this activity to it after the base activity
	 * has been created.
	 */
	public native void setEnv(Activity activity);

	private SocialManager socialManager;
	private boolean facebookSdkEnabled = false;
	/**
	 * Set in onCreate only when SocialManager.type is TSTORE; the rating dialog reads it before
	 * opening the store URI.
	 */
	private boolean oneStoreClientPresent = false;
	private ArrayList<ScoreLine> topScore;
	private ScoreLine playerScore;

	private SharedPreferences ratingPrefs;
	private GameProperties gameProperties;

	/**
	 * Loading the library when the class initializes means setEnv can be resolved by the time
	 * onCreate calls it.
	 */
	static
	{
		System.loadLibrary("pang");
	}
	
	/**
	 * Copies settings from GameProperties into the inherited prop fields. propSocialType changes
	 * only when the property matches GOOGLE or AMAZON, ignoring case; any other value, or no
	 * value, leaves it as it was.
	 */
	@Override
	protected final void loadProperties()
	{
		gameProperties = new GameProperties(this);

		propAnalyticsEnabled = gameProperties.getBooleanProperty(GameProperties.ANALYTICS_NAME);
        propAnalyticsId = gameProperties.getProperty(GameProperties.ANALYTICS_ID_NAME);
        propPixelTrackingEnabled = gameProperties.getBooleanProperty(GameProperties.PIXEL_TRACKING_NAME);
        propPixelTrackingId = gameProperties.getProperty(GameProperties.PIXEL_TRACKING_ID_NAME);
        propSocialEnabled = gameProperties.getBooleanProperty(GameProperties.SOCIAL_NAME);
        String socialType = gameProperties.getProperty(GameProperties.SOCIAL_TYPE_NAME);
        if (GameProperties.SocialType.GOOGLE.toString().equalsIgnoreCase(socialType)) propSocialType = GameProperties.SocialType.GOOGLE;
        else if (GameProperties.SocialType.AMAZON.toString().equalsIgnoreCase(socialType)) propSocialType = GameProperties.SocialType.AMAZON;
        propProxyEnabled = gameProperties.getBooleanProperty(GameProperties.PROXY_NAME);
        propProxyURL = gameProperties.getProperty(GameProperties.PROXY_URL_NAME);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setEnv runs after super.onCreate, so the base activity setup has already happened when
		// native code receives the activity.
		setEnv(this);
		socialManager = SocialManager.getInstance(this);
		
		SharedPreferences prefs = getSharedPreferences("pangadventures_pref", MODE_PRIVATE);
		Editor editor = prefs.edit();
		// Launch counter: the first launch reads the default 0 and stores 1. commit writes
		// synchronously before onCreate goes on.
		int nbLaunch = prefs.getInt("nbLaunch", 0);
		editor.putInt("nbLaunch", ++nbLaunch);
		editor.commit();
		
		// The installed-package scan runs on each create, but only for the TSTORE type, and its
		// result is kept in oneStoreClientPresent.
		if (SocialManager.type == SocialManager.SocialType.TSTORE)
			oneStoreClientPresent = CheckOneStoreClient();
		
	    DownloadActivity.enableImmersiveMode(this);
	}

	public void onStart() 
	{
		super.onStart();
		socialManager.onStart();
	}

	public void onResume()
	{
		super.onResume();
		socialManager.onResume();
	}

	public void onPause()
	{
		// The manager is paused before super.onPause, the reverse of the order used in onResume.
		socialManager.onPause();
		super.onPause();
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		socialManager.onActivityResult(requestCode, resultCode, intent);
	}
	
	public void postAchievement(final String achievementID, final boolean achievementIncrement)
	{
		// Posts to the UI thread through the static instance, so callers on other threads can
		// start the manager's UI work.
		instance.runOnUiThread(new Runnable()
		{
			public final void run()
			{
				socialManager.postAchievement(achievementID, achievementIncrement);
			}
		});
		
	}
	public void showAchievements()
	{
		instance.runOnUiThread(new Runnable()
		{
			public final void run()
			{
				socialManager.showAchievements();
			}
		});
	}
	
	/**
	 * Unlike postAchievement and showAchievements, this method and the social calls after it run
	 * on the caller's thread.
	 */
	public boolean postScore(final String leaderBoardID, final int value)
	{
		return socialManager.postScore(leaderBoardID, value);
	}
	
	public void showLeaderboards()
	{
		socialManager.showLeaderboards();
	}
	
	public void requestLeaderboards(final String leaderBoardID, final boolean global)
	{
		socialManager.requestLeaderboards(leaderBoardID, global);
	}
	
	public boolean areScoresLoaded(final boolean global)
	{
		return socialManager.areScoresLoaded(global);
	}
	
	public String getScoreName(final int rank, final boolean global)
	{
		return socialManager.getScoreName(rank, global);
	}
	
	public long getScore(final int rank, final boolean global)
	{
		return socialManager.getScore(rank, global);
	}
	
	public long getRank(final int rank, final boolean global)
	{
		return socialManager.getRank(rank, global);
	}
	
	public int getNbScores(final boolean global)
	{
		return socialManager.getNbScores(global);
	}

	public void showDashboard()
	{
		socialManager.showDashboard();
	}
	
	public void connect()
	{
		socialManager.connect();
	}
	
	public void disconnect()
	{
		socialManager.disconnect();
	}

	public boolean isConnected()
	{
		return socialManager.isConnected();
	}
	
	public boolean isSignedOut()
	{
		return socialManager.isSignedOut();
	}	
	
	public boolean getBoolSharedPref(String key)
	{
		// Same file that holds nbLaunch; a key that was never written reads as false.
		SharedPreferences prefs = getSharedPreferences("pangadventures_pref", MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}
	
	public void setBoolSharedPref(String key, boolean value)
	{
		SharedPreferences prefs = getSharedPreferences("pangadventures_pref", MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public int getIntSharedPref(String key)
	{
		SharedPreferences prefs = getSharedPreferences("pangadventures_pref", MODE_PRIVATE);
		// A key that was never written reads as 0.
		return prefs.getInt(key, 0);
	}
	
	public void setIntSharedPref(String key, int value)
	{
		SharedPreferences prefs = getSharedPreferences("pangadventures_pref", MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void rateThisApp()
	{
		// Does nothing until GameActivity.instance has been set.
		if(instance == null)
		{
			return;	
		}
		
		instance.runOnUiThread(new Runnable()
 		{
			public void run()
			{
				ratingPrefs = GameActivity.instance.getSharedPreferences("ratingPrefs", MODE_PRIVATE);
				// askedForRating defaults to true, so the prompt keeps showing until a choice
				// writes false. Only the Later button writes true, which keeps the prompt for
				// later calls.
				if(ratingPrefs.getBoolean("askedForRating", true) == false)
				{
					return;
				}
			
				AlertDialog.Builder builder1 = new AlertDialog.Builder(GameActivity.instance);
				builder1.setTitle(R.string.android_rate_popup1_title);
			
				// Items map by position: 0 and 1 open the second dialog, while 2 and 3 store false
				// so the prompt never shows again.
				builder1.setItems(new CharSequence[] {builder1.getContext().getString(R.string.android_rate_popup1_btn1), builder1.getContext().getString(R.string.android_rate_popup1_btn2), builder1.getContext().getString(R.string.android_rate_popup1_btn3), builder1.getContext().getString(R.string.android_rate_popup1_btn4)},
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case 0:
							case 1:
							{
								//RateApp
								AlertDialog.Builder builder2 = new AlertDialog.Builder(GameActivity.instance);
								builder2.setTitle(R.string.android_rate_popup2_title);
							
								builder2.setPositiveButton(builder2.getContext().getText(R.string.ios_rate_popup_rate),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// bGPGS takes priority and opens the market link.
										// Otherwise the store URI opens only for TSTORE with the
										// client present. With neither, no activity starts, but
										// the flag is still cleared.
										if(socialManager.bGPGS)
										{
											GameActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GameActivity.instance.getApplicationContext().getPackageName())));
										}
										else if(SocialManager.type == SocialManager.SocialType.TSTORE && oneStoreClientPresent)
										{
											GameActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://common/product/0000699348?view_type=1")));
										}
										ratingPrefs.edit().putBoolean("askedForRating",false).commit();
									}
								});
							
								builder2.setNeutralButton(builder2.getContext().getText(R.string.ios_rate_popup_later),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										ratingPrefs.edit().putBoolean("askedForRating",true).commit();
									}
								});
							
								builder2.setNegativeButton(builder2.getContext().getText(R.string.ios_rate_popup_cancel),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										ratingPrefs.edit().putBoolean("askedForRating",false).commit();
									}
								});
							
								builder2.show();
								break;
							}
							case 2:
							case 3:
							{
								//Never ask again
								ratingPrefs.edit().putBoolean("askedForRating",false).commit();
								break;
							}
						}
					}
				});
			
				// Cancel only closes the first dialog and writes nothing, so the prompt shows
				// again on the next call.
				builder1.setNegativeButton(builder1.getContext().getText(R.string.android_rate_popup1_cancel),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) {}
				});
			
				builder1.show();
			}
		});
	}
	
	public boolean isOnTv()
	{
		// Returns false until instance exists; after that it is true only when the current UI mode
		// type is television.
		if (instance == null)
		{
			return false;
		}
		
		UiModeManager uiManager = (UiModeManager)instance.getSystemService(UI_MODE_SERVICE);
	    if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
	    {
			return true;
	    }

	    return false;
	}
	
	/**
	 * Walks every installed application and returns true at the first package name that contains
	 * the given text. The test is a substring match, not an equality check.
	 */
	public boolean CheckOneStoreClient()
	{
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		
		for (int i = 0, count = packages.size(); i < count; i++)
		{
			ApplicationInfo packageInfo = packages.get(i);
			String packageName = packageInfo.packageName;

			if(packageName.indexOf("com.skt.skaf.A000Z00040") != -1)
			{
				return true;
			}
		}
		return false;
	}
}
