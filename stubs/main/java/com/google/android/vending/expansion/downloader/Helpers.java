/*
 * Stand-in for Google's downloader library (served by no registry): only what this project calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Helpers
{
	/** The text for a download state; 20, the storage permission refused, is this project's own. */
	public static int getDownloaderStringResourceIDFromState(int state)
	{
		switch (state)
		{
			case 1:
				return R.string.state_idle;
			case 2:
				return R.string.state_fetching_url;
			case 3:
				return R.string.state_connecting;
			case 4:
				return R.string.state_downloading;
			case 5:
				return R.string.state_completed;
			case 8:
				return R.string.state_paused_wifi_disabled;
			case 9:
				return R.string.state_paused_network_unavailable;
			case 15:
				return R.string.state_failed_unlicensed;
			case 16:
				return R.string.state_failed_fetching_url;
			case 17:
				return R.string.state_failed_sdcard_full;
			case 18:
				return R.string.state_failed_cancelled;
			case 19:
				return R.string.state_failed;
			case 20:
				return R.string.state_no_storage_permission;
			// States 6, 7 and 10 to 14, which have their own texts in the library, come out as
			// unknown here.
			default:
				return R.string.state_unknown;
		}
	}

	/** "main.&lt;version&gt;.&lt;package&gt;.obb", or "patch..." */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** The file's path in the app's OBB folder. */
	public static String generateSaveFileName(Context c, String fileName)
	{
		return new File(c.getObbDir(), fileName).getPath();
	}

	/** Whether the file is in the OBB folder with the given size; a wrong size may delete it. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
	{
		File file = new File(generateSaveFileName(c, fileName));
		if (!file.exists())
			return false;
		if (file.length() == fileSize)
			return true;
		if (deleteFileOnMismatch)
			file.delete();
		return false;
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal)
	{
		if (overallTotal == 0)
			return "";
		return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}
}
