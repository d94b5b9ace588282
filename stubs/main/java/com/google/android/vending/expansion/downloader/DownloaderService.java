/*
 * Stand-in for Google's downloader library (served by no registry): only what this project calls.
 * The real service checks the app's licence with Google Play, then downloads the expansion files
 * that Play names. Google Play is not here: its licence check always refuses, so every download
 * ends in state 15 (failed, unlicensed), whatever key and salt the app gives.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DownloaderService extends Service
{
	private static final int STATE_IDLE = 1;
	private static final int STATE_CONNECTING = 3;
	private static final int STATE_FAILED_UNLICENSED = 15;

	private int mState = STATE_IDLE;
	private Messenger mClient;

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
			{
				mClient = msg.replyTo;
				sendState();
			}
		}
	});

	/** The app's licence public key, as Google Play gives it. */
	public abstract String getPublicKey();

	/** The salt that obfuscates the app's stored licence answer. */
	public abstract byte[] getSALT();

	@Override
	public IBinder onBind(Intent intent)
	{
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		setState(STATE_CONNECTING);
		byte[] salt = getSALT();
		Log.i("LVLDL", "licence check with key " + getPublicKey() + " and a salt of "
			+ (salt == null ? 0 : salt.length) + " bytes: refused, Google Play is not here");
		setState(STATE_FAILED_UNLICENSED);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void setState(int state)
	{
		mState = state;
		sendState();
	}

	private void sendState()
	{
		if (mClient == null)
			return;
		try
		{
			mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
		}
		catch (RemoteException e)
		{
			mClient = null;
		}
	}
}
