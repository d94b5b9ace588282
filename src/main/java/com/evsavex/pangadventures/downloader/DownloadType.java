package com.evsavex.pangadventures.downloader;

/** Where DownloadActivity gets the game's data from. */
public enum DownloadType
{
	/** Google Play's expansion files, through DefaultDownloaderService. */
	Default,
	/** The game's own server, through ExternalDownloaderService. */
	External,
	/** The app's own assets. */
	Internal
}
