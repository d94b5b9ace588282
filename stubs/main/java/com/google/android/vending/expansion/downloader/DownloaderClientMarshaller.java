/*
 * Stand-in for Google's downloader library (served by no registry): only what this project calls.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/** Connects a download activity to a downloader service and starts that service. */
public class DownloaderClientMarshaller
{
	static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	static final String EXTRA_PENDING_INTENT = "EPI";

	/**
	 * Returns the client's end: a messenger that hands the service's state messages to the
	 * client, and the binding to the service.
	 */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService)
	{
		return new IStub()
		{
			private boolean bound;

			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Only state changes are passed on, so onDownloadProgress is never called
					// here, unlike the library, which also forwards progress.
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
						client.onDownloadStateChanged(msg.arg1);
				}
			});

			private final ServiceConnection connection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					if (service != null)
						client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			@Override
			public Messenger getMessenger()
			{
				return messenger;
			}

			@Override
			public void connect(Context c)
			{
				if (!bound)
					bound = c.bindService(new Intent(c, downloaderService), connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c)
			{
				if (bound)
					c.unbindService(connection);
				bound = false;
			}
		};
	}

	/**
	 * Starts the downloader service, which reopens the activity through notificationClient.
	 * @return 2, a download is required: this stand-in keeps no record of earlier downloads.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
		Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return 2;
	}
}
