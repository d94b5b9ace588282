package com.evsavex.pangadventures.downloader;

import com.google.android.vending.expansion.downloader.DownloaderService;

/** Google's downloader service, with the licence key and salt that DownloadActivity hands it. */
public class DefaultDownloaderService extends DownloaderService
{
	/**
	 * Static, so DownloadActivity can set them before Android creates the service; both are null
	 * until set.
	 */
	private static String publicKey;
	private static byte[] salt;

	public static void setPublicKey(String key)
	{
		publicKey = key;
	}

	public static void setSALT(byte[] newSalt)
	{
		salt = newSalt;
	}

	@Override
	public String getPublicKey()
	{
		return publicKey;
	}

	@Override
	public byte[] getSALT()
	{
		return salt;
	}
}
