/*
 * Stand-in for Google's downloader library (served by no registry): only what this project calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** The client side of the connection to the downloader service. */
public interface IStub
{
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
