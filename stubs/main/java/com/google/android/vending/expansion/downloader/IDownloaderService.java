/*
 * Stand-in for Google's downloader library (served by no registry): only what this project calls.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What the download activity asks of the downloader service. */
public interface IDownloaderService
{
	/** Hands the service the client's messenger; the service answers with its current state. */
	void onClientUpdated(Messenger clientMessenger);
}
