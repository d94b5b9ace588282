/*
 * An immutable description of one data file: whether it is the main file, its version, expected
 * size in bytes, file name, and whether it must be unpacked after it arrives. It is Serializable
 * so that an array of them can travel as the "packages" intent extra that
 * ExternalDownloaderService reads.
 */
package com.evsavex.pangadventures.downloader;

import java.io.Serializable;

/** One file of the game's data, as DownloadActivity fetches and unpacks it. */
public class DownloadPackage implements Serializable
{
	private final boolean isMain;
	private final int fileVersion;
	private final long fileSize;
	private final String fileName;
	private final boolean needsExtraction;

	public DownloadPackage(boolean isMain, int fileVersion, long fileSize, String fileName, boolean needsExtraction)
	{
		this.isMain = isMain;
		this.fileVersion = fileVersion;
		this.fileSize = fileSize;
		this.fileName = fileName;
		this.needsExtraction = needsExtraction;
	}

	public boolean isMain()
	{
		return isMain;
	}

	public int getFileVersion()
	{
		return fileVersion;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public String getFileName()
	{
		return fileName;
	}

	public boolean needsExtraction()
	{
		return needsExtraction;
	}
}
