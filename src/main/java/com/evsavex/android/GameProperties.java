/*
 * Loads the raw properties resource once and offers string, boolean and integer lookups keyed by
 * the constants below. getInstance lazily creates a shared instance. If loading fails, the table
 * becomes null and every getter returns its default: null, false or -1.
 */
package com.evsavex.android;

import android.content.Context;

import com.evsavex.pangadventures.R;

import java.io.InputStream;
import java.util.Properties;

public final class GameProperties {
	public enum SocialType {
		GOOGLE, AMAZON
	};

	/**
	 * Created by the first getInstance call; later calls ignore the context they pass.
	 */
	private static GameProperties instance;

	private Properties properties = new Properties();

	public static final String ANALYTICS_NAME = "analytics.enable";
	public static final String ANALYTICS_ID_NAME = "analytics.id";
	public static final String AMAZON_ENABLED = "amazon.enabled";
	public static final String GOOGLE_LICENSING_ENABLED = "google.licensing.enabled";
	public static final String MAIN_PACKAGE_NAME_NAME = "package.main.name";
	public static final String MAIN_PACKAGE_SIZE_NAME = "package.main.filesize";
	public static final String MAIN_PACKAGE_FILE_NAME = "package.main.filename";
	public static final String MAIN_PACKAGE_URL_NAME = "package.main.url";
	public static final String PIXEL_TRACKING_NAME = "pixel_tracking.enable";
	public static final String PIXEL_TRACKING_ID_NAME = "pixel_tracking.id";
	public static final String PROXY_NAME = "proxy.enable";
	public static final String PROXY_URL_NAME = "proxy.url";
	public static final String SOCIAL_ENABLED = "social.enabled";
	public static final String SOCIAL_TYPE_NAME = "social.type";
	public static final String SOCIAL_NAME = "social.enable";
	public static final String SOCIAL_TYPE = "social.type";
	public static final String PLAY_LICENSING_NAME = "play_licensing.enable";

	public static GameProperties getInstance(Context context) {
		if (instance == null) {
			instance = new GameProperties(context);
		}
		return instance;
	}

	public GameProperties(Context context) {
		try {
			InputStream is = context.getResources().openRawResource(
					R.raw.game);
			properties.load(is);
			is.close();

		} catch (Exception e) {
			// On any failure, partly loaded entries are discarded as well, so lookups fall back to
			// defaults.
			properties = null;
			e.printStackTrace();
		}
	}

	public final String getProperty(String propertyName) {
		if (properties != null)
			return properties.getProperty(propertyName);

		return null;
	}

	public final boolean getBooleanProperty(String propertyName) {
		String property = getProperty(propertyName);
		// Boolean.valueOf is true only for "true", ignoring case, so values like "yes" or "1" give
		// false.
		return (property != null) ? Boolean.valueOf(property) : false;
	}

	public final int getIntegerProperty(String propertyName) {
		String property = getProperty(propertyName);
		// A missing key gives -1, while a non-numeric value such as "abc" makes Integer.valueOf
		// throw NumberFormatException.
		return (property != null) ? Integer.valueOf(property) : -1;
	}
}
