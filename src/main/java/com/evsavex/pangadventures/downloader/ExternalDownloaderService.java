package com.evsavex.pangadventures.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads each package of the "packages" extra from the game's server into the OBB folder and
 * reports to the "receiver" extra: 1 started (with "size"), 2 progress (with "length" and "time",
 * both since the last report), 3 once every package is finished, 0 on an error.
 */
public class ExternalDownloaderService extends IntentService
{
	/** The system property that points the server somewhere else than SERVER_URL. */
	public static final String SERVER_URL_PROPERTY = "pangadventures.server.url";

	public ExternalDownloaderService()
	{
		super("ExternalDownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		DownloadPackage[] packages = (DownloadPackage[]) intent.getSerializableExtra("packages");
		try
		{
			// The first failing package stops the rest; files of the packages before it stay in
			// the OBB folder.
			for (DownloadPackage downloadPackage : packages)
				download(downloadPackage, receiver);
			receiver.send(3, Bundle.EMPTY);
		}
		catch (IOException e)
		{
			Log.e("LVLDL", "External download failed", e);
			receiver.send(0, Bundle.EMPTY);
		}
	}

	private void download(DownloadPackage downloadPackage, ResultReceiver receiver) throws IOException
	{
		String address = String.format(Locale.ENGLISH, System.getProperty(SERVER_URL_PROPERTY, DownloadActivity.SERVER_URL),
			getPackageName(), downloadPackage.getFileVersion(), downloadPackage.getFileName());
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		File saveFile = new File(getObbDir(), downloadPackage.getFileName());
		try
		{
			// Any answer but 200 throws, so the catch below deletes the file and the receiver gets
			// 0.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(address + " answered " + connection.getResponseCode());

			Bundle started = new Bundle();
			started.putLong("size", downloadPackage.getFileSize());
			receiver.send(1, started);

			byte[] buf = new byte[32768];
			long lastReport = SystemClock.uptimeMillis();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(saveFile))
			{
				int read;
				// read returns -1 at the end; with a non-empty buffer it never returns 0.
				while ((read = in.read(buf)) > 0)
				{
					out.write(buf, 0, read);
					long now = SystemClock.uptimeMillis();
					Bundle progress = new Bundle();
					progress.putInt("length", read);
					// The first gap runs from the answer to the first chunk; "length" over "time"
					// gives the rate of that chunk.
					progress.putLong("time", now - lastReport);
					receiver.send(2, progress);
					lastReport = now;
				}
			}
		}
		catch (IOException e)
		{
			// A partial file does not stay in the OBB folder under the package's name.
			saveFile.delete();
			throw e;
		}
		finally
		{
			// Runs on success and failure alike.
			connection.disconnect();
		}
	}
}
