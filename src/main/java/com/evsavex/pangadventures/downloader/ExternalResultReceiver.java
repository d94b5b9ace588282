/*
 * Passes each result code and bundle that this ResultReceiver gets on to the Receiver given to
 * setReceiver. Results that arrive while no Receiver is set are dropped. The Handler passed to the
 * constructor goes straight to ResultReceiver.
 */
package com.evsavex.pangadventures.downloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/** Carries ExternalDownloaderService's reports to the Receiver set on it. */
public class ExternalResultReceiver extends ResultReceiver
{
	public interface Receiver
	{
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private Receiver mReceiver;

	public ExternalResultReceiver(Handler handler)
	{
		super(handler);
	}

	public void setReceiver(Receiver receiver)
	{
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData)
	{
		if (mReceiver != null)
			mReceiver.onReceiveResult(resultCode, resultData);
	}
}
