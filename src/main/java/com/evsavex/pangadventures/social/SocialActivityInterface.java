package com.evsavex.pangadventures.social;

import android.content.Intent;

/** The activity's lifecycle, as a social service follows it. */
public interface SocialActivityInterface
{
	void onStart();

	void onStop();

	void onResume();

	void onPause();

	void onActivityResult(int requestCode, int responseCode, Intent intent);
}
