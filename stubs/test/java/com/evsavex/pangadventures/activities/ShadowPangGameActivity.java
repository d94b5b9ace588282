/*
 * Stand-in for libpang's native method of PangGameActivity: a Robolectric shadow, named in
 * robolectric.properties, that records the call as ShadowGameActivity does. No game logic.
 */
package com.evsavex.pangadventures.activities;

import android.app.Activity;

import com.evsavex.android.ShadowGameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PangGameActivity.class)
public class ShadowPangGameActivity extends ShadowGameActivity
{
	@Implementation
	protected void setEnv(Activity activity)
	{
		record("setEnv", activity.getClass().getSimpleName());
	}
}
