/*
 * Stand-in for Google's downloader library (served by no registry): only what this project calls.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/** Builds the proxy through which the activity talks to the downloader service's messenger. */
public class DownloaderServiceMarshaller
{
	static final int MSG_REQUEST_CLIENT_UPDATE = 1;

	/**
	 * Unlike the library, no pause or abort requests.
	 */
	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			@Override
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				try
				{
					service.send(msg);
				}
				catch (RemoteException e)
				{
					Log.w("LVLDL", "downloader service is gone", e);
				}
			}
		};
	}
}
