/*
 * Makes sure a game's expansion packages are on the device before the game activity is launched.
 * It gets them in one of three ways, chosen by getDownloadType: Default uses the expansion
 * downloader service through a client stub, External starts ExternalDownloaderService and follows
 * it through onReceiveResult, and Internal copies packages out of the APK assets. When the
 * transfer is done, validateZipFiles runs a background task that copies and extracts zip entries
 * into the external files directory, checking each entry's CRC. On success it calls startGame.
 * Shared preferences hold the package versions and a validated flag, so a later launch can go
 * straight to the game.
 */
package com.evsavex.pangadventures.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import filecheck.FileChecksum;

import com.evsavex.pangadventures.R;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Subclasses supply the package list, the delivery type, the activity to launch, the background
 * drawable and the licence key and salt; everything else here is driven by those answers.
 */
public abstract class DownloadActivity extends Activity implements IDownloaderClient, ExternalResultReceiver.Receiver
{
	public static final String SERVER_URL = "http://files.example/download/%s/%d/%s";
	
	private static final int STORAGE_PERMISSION_REQUEST_CODE = 1;
	
	protected static final String DownPrefFile = "DownPrefFile";
	protected static final String DownPrefMainFileVersion = "DownPrefMainFileVersion";
	protected static final String DownPrefPatchFileVersion = "DownPrefPatchFileVersion";
	protected static final String DownPrefZipFilesValidated = "DownPrefZipFilesValidated";
	
	/**
	 * When true, initializeDownload goes to startGame without reading any stored preference.
	 */
	private static final boolean SKIP_DOWNLOAD = false;
	
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private TextView mStatusText;
	private TextView mInfoText;
	private ArcProgress mPB;
	/**
	 * Set by onDestroy and polled once per chunk by the extraction loop, which then stops with a
	 * failure result.
	 */
	private boolean mCancelValidation;
	/**
	 * Keeps validateZipFiles to one run per initializeDownload call; initializeDownload clears it.
	 */
	private boolean downloadCompleted;
	/**
	 * Last state shown, so the status text is only reloaded when the state actually changes.
	 */
	private int mState;
	/**
	 * Read by onKeyDown: while this is false the back key is consumed.
	 */
	private boolean mStatePaused;
	/**
	 * Counts started external packages for the "n/total" label; it is only ever incremented here.
	 */
	private int extPackageId = 0;
	/**
	 * Progress of the package the external service is currently sending, reset on every started
	 * result.
	 */
	private long extTotalBytes;
	private long extRemainingBytes;
	private DownloadProgressInfo extProgressInfo;
	private float extAverageCopySpeed;
	
	// weight of the newest speed sample in the moving average of the copy speed
	private static final float SMOOTHING_FACTOR = 0.005f;

	
	/**
	 * The status string comes from Helpers mapping the numeric state to a resource ID, so
	 * mStatusText must already be inflated.
	 */
	private void setState( int newState )
	{
		if( mState != newState )
		{
			mState = newState;
			mStatusText.setText( Helpers.getDownloaderStringResourceIDFromState( newState ) );
		}
	}
	
	private void setButtonPausedState( boolean paused )
	{
		mStatePaused = paused;
	}
	
	public abstract DownloadType getDownloadType();
	
	public abstract DownloadPackage[] getDownloadPackages();

	/**
	 * Returns the class to be started when the download completes.
	 * @return The subclass of Activity to start when the download has
	 * completed.
	 */
	public abstract Class getActivityClass();

	/**
	 * Gets the resource ID of the background resource to use for the downloader.
	 * @return int drawable ID corresponding to the drawable to use.
	 */
	public abstract int getBackgroundResource();

	/**
	 * Returns the license public key handed to the default downloader service.
	 * @return Return key to use
	 */
	public abstract String getLicenseKey();
	
	/**
	 * Returns the salt handed to the default downloader service.
	 * @return Return salt to use
	 */
	public abstract byte[] getLicenseSalt();
	
	/**
	 * Finds the first main package; Default builds the standard name (version 12 gives
	 * main.12.<package name>.obb), other types use the package's own file name, and no main
	 * package gives an empty string.
	 */
	public final String getObbMainFile(Context c)
	{
		for (DownloadPackage downloadPackage : getDownloadPackages())
		{
			if (downloadPackage.isMain())
			{
				switch (getDownloadType())
				{
					case Default:
						return String.format(Locale.ENGLISH, "main.%d.%s.obb", downloadPackage.getFileVersion(), c.getPackageName());
					default:
						return downloadPackage.getFileName();
				}
			}
		}
		return "";
	}
	
	/**
	 * Same as getObbMainFile but for the first package that is not main, using the patch prefix.
	 */
	public final String getObbPatchFile(Context c)
	{
		for (DownloadPackage downloadPackage : getDownloadPackages())
		{
			if (!downloadPackage.isMain())
			{
				switch (getDownloadType())
				{
					case Default:
						return String.format(Locale.ENGLISH, "patch.%d.%s.obb", downloadPackage.getFileVersion(), c.getPackageName());
					default:
						return downloadPackage.getFileName();
				}
			}
		}
		return "";
	}
	
	/**
	 * Checks that each expansion file exists and has the expected size.
	 * @return true if all expansion files are present
	 */
	boolean expansionFilesDelivered()
	{
		// Packages with version 0 are skipped and count as delivered, and an empty list returns
		// true; External checks name and size under getObbDir, the others use the Helpers naming
		// and size check.
		switch (getDownloadType())
		{
			case External:
				for (DownloadPackage downloadPackage : getDownloadPackages())
				{
					if (downloadPackage.getFileVersion() != 0)
					{
						String filePath = getObbDir().toString() + "/" + downloadPackage.getFileName();
						File f = new File(filePath);
						if (!f.exists() || FileChecksum.computeSize(f) != downloadPackage.getFileSize())
							return false;
					}
				}
				break;
			default:
				for (DownloadPackage downloadPackage : getDownloadPackages())
				{
					if (downloadPackage.getFileVersion() != 0)
					{
						String fileName = Helpers.getExpansionAPKFileName(this, downloadPackage.isMain(),
							downloadPackage.getFileVersion());
						if (!Helpers.doesFileExist(this, fileName, downloadPackage.getFileSize(),
							false))
							return false;
					}
				}
				break;
		}
		return true;
	}

	
	/**
	 * Must be called on the UI thread, since it starts an AsyncTask and its callbacks touch the
	 * views.
	 */
	void validateZipFiles()
	{
		if(downloadCompleted)
			return;
		
		// Versions are stored before the task runs, so if the process dies mid-validation the next
		// launch sees the download as finished but not validated and validates again instead of
		// downloading.
		markDownloadAsFinished();
		
		new AsyncTask<Object, DownloadProgressInfo, Boolean>()
		{
			
			@Override
			protected void onPreExecute()
			{
				// The progress arc is made visible because onDownloadStateChanged may have hidden
				// it.
				mPB.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}
			
			@Override
			protected Boolean doInBackground(Object... data)
			{
				// External extracts each archive from the obb directory and deletes it; Internal
				// first copies the asset there and then extracts and deletes it, or keeps the copy
				// when no extraction is needed; Default checks the downloaded file's size and
				// extracts it in place, keeping it.
				switch (getDownloadType())
				{
					case External:
						// uncompress files from obb task
						for (DownloadPackage downloadPackage : getDownloadPackages())
						{
							if (downloadPackage.getFileVersion() != 0 && downloadPackage.needsExtraction())
							{
								File saveFile = new File(getObbDir(), downloadPackage.getFileName());
								if (!extractZipFile(saveFile.getPath()))
									return false;
								// Reached only after every entry was extracted and matched its
								// CRC.
								saveFile.delete();
							}
						}
						break;
					case Internal:
						// copy files from assets task
						for (DownloadPackage downloadPackage : getDownloadPackages())
						{
							if (downloadPackage.getFileVersion() != 0)
							{
								File saveFile = new File(getObbDir(), downloadPackage.getFileName());
								if (downloadPackage.needsExtraction())
								{
									if (!copyZipFileToMemory(saveFile))
										return false;
									if (!extractZipFile(saveFile.getPath()))
										return false;
									saveFile.delete();
								}
								else if (!copyZipFileToMemory(saveFile))
									return false;
							}
						}
						break;
					default:
						// uncompress files from apk task
						for (DownloadPackage downloadPackage : getDownloadPackages())
						{
							if (downloadPackage.getFileVersion() != 0 && downloadPackage.needsExtraction())
							{
								String actualSaveNameWithOBBExtension = Helpers.getExpansionAPKFileName(DownloadActivity.this, downloadPackage.isMain(), downloadPackage.getFileVersion());
								// A missing file or one of the wrong size fails the whole
								// validation.
								if (!Helpers.doesFileExist(DownloadActivity.this, actualSaveNameWithOBBExtension, downloadPackage.getFileSize(), false))
									return false;

								if (!extractZipFile(Helpers.generateSaveFileName(DownloadActivity.this, actualSaveNameWithOBBExtension)))
									return false;
							}
						}
				}
				
				return true;
			}
			
			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values)
			{
				// Runs on the UI thread and reuses the download progress display, so copying and
				// extraction look like a continuation of the download.
				onDownloadProgress(values[0]);

				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(Boolean success)
			{
				// Success stores the validated flag, so the next launch skips straight to the
				// game; failure leaves it false and shows the failure text.
				if (success)
				{
					markZipFilesAsValidated(true);
					startGame();
				}
				else
				{
					mPB.setVisibility(View.VISIBLE);
					mStatusText.setText(R.string.text_validation_failed);
				}
				
				super.onPostExecute(success);
			}
			
			/**
			 * Extracts every entry of the zip file into the data directory,
			 * checking the CRC of each entry.
			 */
			@SuppressWarnings("SameParameterValue")
			protected boolean extractZipFile(String tempFileName)
			{
				// 32 KiB buffer; each entry is streamed in chunks of at most this size.
				byte[] buf = new byte[32768];
				
				// This method runs on the worker thread, so the status text has to be changed
				// through the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mStatusText.setText(R.string.text_verifying_download);
					}
				});
				
				try
				{
					String path = getDataDir(DownloadActivity.this);
					ZipResourceFile expansionFile = new ZipResourceFile(tempFileName);
					ZipResourceFile.ZipEntryRO[] entries = expansionFile.getAllEntries();
					// Totals use compressed lengths, while the copy loop counts uncompressed
					// bytes, so the reported total is the sum of compressed sizes.
					long totalBytes = 0;
					for (ZipResourceFile.ZipEntryRO entry : entries)
					{
						totalBytes += entry.mCompressedLength;
					}
					long remainingBytes = totalBytes;
					float averageCopySpeed = 0;
					
					for (ZipResourceFile.ZipEntryRO entry : entries)
					{
						if (entry.mCRC32 == -1)
						{
							// entries without a CRC are skipped
							continue;
						}
						long fileSize = entry.mUncompressedLength;
						
						DataInputStream dis = null;
						DataOutputStream fos = null;
						CRC32 crc = new CRC32();

						try
						{
							dis = new DataInputStream(expansionFile.getInputStream(entry.mFileName));

							String packagePath = path;
							String fileName = entry.mFileName;
							// For entry data/levels/a.bin the parent becomes path + data/levels
							// and is created by mkdirs below; a top-level entry keeps the bare
							// data directory.
							int lastIndex = fileName.lastIndexOf('/');
							if (lastIndex != -1) {
								packagePath = packagePath + fileName.substring(0, lastIndex);
							}

							String filepath = path + entry.mFileName;
							File pf = new File(packagePath);
							File f = new File(filepath);
							// Canonical paths resolve ".." so a name like ../x that lands outside
							// the data directory throws, and the outer catch turns that into a
							// failed validation.
							if (!isInsideDirectory(new File(path), f)) {
								throw new IOException("Entry outside target directory: " + entry.mFileName);
							}

							Log.d("LVLDL", String.format("Copying file '%s'...", filepath));
							pf.mkdirs();
							// An existing regular file is deleted and recreated empty; for an
							// existing directory no output stream is opened, so its bytes are
							// still read and checksummed but not written.
							if (!f.isDirectory()) {
								// need to create a new file, need to open the output
								// stream
								if (f.exists()) {
									f.delete();
								}

								f.createNewFile();
								fos = new DataOutputStream(new FileOutputStream(f));
							}
							else {
								// this is a directory; add a .nomedia marker so media
								// scanners skip it
								File nm = new File(packagePath + "/.nomedia");
								if (!nm.exists()) {
									nm.createNewFile();
								}
							}

							long lastRead = SystemClock.uptimeMillis();
							// The whole entry's compressed length is subtracted before its data is
							// copied, so reported progress reaches the end of the entry on its
							// first chunk.
							remainingBytes -= entry.mCompressedLength;

							// fileSize counts uncompressed bytes still to read; 70000 bytes are
							// read as 32768, 32768 and 4464.
							while (fileSize > 0)
							{
								//noinspection NumericCastThatLosesPrecision
								int toRead = (int) (fileSize > buf.length ? buf.length
									: fileSize);
								
								int partialRead = 0;
								try
								{
									// readFully must fill exactly toRead bytes; on EOF a plain
									// read loop is tried, and if the stream still ends short the
									// EOFException is rethrown and the entry fails.
									dis.readFully(buf, 0, toRead);
								}
								catch (EOFException e1)
								{
									while(partialRead < toRead)
									{
										int r = dis.read(buf, partialRead, toRead - partialRead);
										if (r < 0)
											break;
										
										partialRead += r;
									}
									if (partialRead < toRead)
										throw e1;
								}

								// The CRC covers exactly the bytes read, whether or not they were
								// written.
								crc.update(buf, 0, toRead);
								
								if (fos != null) {
									fos.write(buf, 0, toRead);
								}
								fileSize -= toRead;

								long nowTime = SystemClock.uptimeMillis();
								long timeDelta = nowTime - lastRead;
								
								// Speed is in bytes per millisecond; a chunk finished within the
								// same millisecond gives no update, which avoids dividing by zero.
								if (timeDelta > 0)
								{
									float instantSpeed = ((float) toRead / (float) timeDelta);
									float smoothSpeed;
									if (averageCopySpeed != 0.0f)
									{
										// With an average of 100 and a new sample of 300: 300 ×
										// 0.005 + 100 × 0.995 = 101 bytes/ms.
										smoothSpeed = instantSpeed * SMOOTHING_FACTOR
											+ averageCopySpeed * (1.0f - SMOOTHING_FACTOR);
									}
									else
									{
										smoothSpeed = instantSpeed;
									}
									averageCopySpeed = smoothSpeed;
									
									// For example 500000 remaining bytes at 101 bytes/ms give
									// about 4950 ms.
									long msRemaining = (long) (remainingBytes / smoothSpeed);
									
									publishProgress(new DownloadProgressInfo(totalBytes, totalBytes
										- remainingBytes, msRemaining, smoothSpeed));
								}

								// Returning here still runs the finally block below, so both
								// streams are closed.
								if (mCancelValidation)
									return false;

								lastRead = nowTime;
							}

							// A single mismatch fails the whole validation and the remaining
							// entries are not processed.
							if (crc.getValue() != entry.mCRC32) {
								Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName
									+ " in file: " + entry.getZipFileName());
								return false;
							}
						}
						finally
						{
							// Streams are closed on success, on a CRC mismatch, on cancellation
							// and on exceptions alike.
							if (dis != null)
							{
								dis.close();
							}
							if (fos != null)
							{
								fos.close();
							}
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}

				return true;
			}

			/**
			 * Copies the asset with the same name into the given file, reporting progress.
			 */
			@SuppressWarnings("SameParameterValue")
			protected boolean copyZipFileToMemory(File saveFile)
			{
				InputStream in = null;
				FileOutputStream out = null;
				boolean success;
				try
				{
					// 256 KiB buffer for the asset copy.
					byte[] buf = new byte[262144];
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mStatusText.setText(R.string.text_copying_files);
						}
					});
					
					in = getAssets().open(saveFile.getName());
					out = new FileOutputStream(saveFile);
					
					float lastCopySpeed = 0;
					// The total is taken from available() before reading and is used as the size
					// for progress and time estimates.
					long totalBytes = in.available();
					long remainingBytes = totalBytes;
					long lastRead = SystemClock.uptimeMillis();
					
					while (true)
					{
						int read = in.read(buf);
						// End of stream returns -1 and ends the copy.
						if (read <= 0)
						{
							break;
						}
						
						out.write(buf, 0, read);
						
						// compute the current speed of processing
						remainingBytes -= read;
						
						long nowTime = SystemClock.uptimeMillis();
						long timeDelta = nowTime - lastRead;
						
						// Same smoothing as in extractZipFile, using this copy's own running
						// average.
						if (timeDelta > 0)
						{
							float instantSpeed = ((float) read / (float) timeDelta);
							float smoothSpeed;
							if (lastCopySpeed != 0.0f)
							{
								smoothSpeed = instantSpeed * SMOOTHING_FACTOR
									+ lastCopySpeed * (1.0f - SMOOTHING_FACTOR);
							}
							else
							{
								smoothSpeed = instantSpeed;
							}
							lastCopySpeed = smoothSpeed;
							
							long msRemaining = (long) (remainingBytes / smoothSpeed);
							
							publishProgress(new DownloadProgressInfo(totalBytes, totalBytes
								- remainingBytes, msRemaining, smoothSpeed));
						}
						lastRead = nowTime;
					}
					
					success = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					success = false;
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
						}
					}
					if (out != null)
					{
						try
						{
							out.close();
						}
						catch (IOException e)
						{
						}
					}
				}
				
				return success;
			}
			
		}.execute(new Object());
		
		// execute returns at once, so this is set while the task is still running, and a second
		// call during the task also returns early.
		downloadCompleted = true;
	}
	
	/**
	 * The client stub is created and connected for every delivery type; the views must be looked
	 * up here before setState, onDownloadStateChanged or onDownloadProgress touch them.
	 */
	private void initializeDownloadUI()
	{
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DefaultDownloaderService.class);
		mDownloaderClientStub.connect(this);
		setContentView(R.layout.dl);
		
		// setting the background resource for the layout
		try
		{
			// A failure to set the background is only logged; the rest of the UI still loads.
			LinearLayout downloader = findViewById(R.id.bgLayout);
			downloader.setBackgroundResource(getBackgroundResource());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		mPB = findViewById(R.id.progressBar);
		mStatusText = findViewById(R.id.statusText);
		mInfoText = findViewById(R.id.infoText);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the storage request is handled; a refused or cancelled request gives allowed =
		// false.
		switch (requestCode)
		{
			case STORAGE_PERMISSION_REQUEST_CODE:
				// If request is cancelled, the result arrays are empty.
				boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				initializeDownload(allowed);
				break;
		}
	}
	
	/**
	 * True only when there is an active network that reports itself connected.
	 */
	public boolean checkConnectivity()
	{
		ConnectivityManager connection = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connection.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Without storage permission it only shows the UI in state 20; with a finished download it
	 * validates if needed; otherwise it starts the transfer for the configured type.
	 */
	public void initializeDownload(boolean allowStorage)
	{
		downloadCompleted = false;
		
		if (!allowStorage)
		{
			// Display UI
			initializeDownloadUI();
			// State 20 hides the arc and marks the activity paused, so back works again.
			onDownloadStateChanged(20);
		}
		else if(SKIP_DOWNLOAD || isDownloadFinished())
		{
			// skip validation if it was validated
			if (SKIP_DOWNLOAD || isZipFilesValidated())
			{
				startGame();
			}
			else
			{
				// Display UI
				initializeDownloadUI();
				
				// Start validation
				validateZipFiles();
			}
		}
		else
		{
			// Display UI
			initializeDownloadUI();
			
			// Cleared before any transfer, so an interrupted run is never taken as validated.
			markZipFilesAsValidated(false);

			if (!checkConnectivity())
			{
				onDownloadStateChanged(9);// simulate, to show message
				return;
			}
			
			switch (getDownloadType())
			{
				case External:
					// The receiver is built with a main-thread Handler, so results reach
					// onReceiveResult on the UI thread.
					ExternalResultReceiver receiver = new ExternalResultReceiver(new Handler());
					receiver.setReceiver(this);
					// Build an Intent to start the external downloader service.
					Intent downloadIntent = new Intent(Intent.ACTION_SYNC, null, this, ExternalDownloaderService.class);
					downloadIntent.putExtra("receiver", receiver);
					downloadIntent.putExtra("packages", getDownloadPackages());
					startService(downloadIntent);
					break;
				case Internal:
					// copy files from assets
					validateZipFiles();
					break;
				default:
					// Google service based download
					// Build an intent that we'll use to start the service.
					
					Intent launchIntent = getIntent();
					// The notification reopens this same activity class with the launch intent's
					// action and categories, clearing anything above it.
					Intent intentToLaunchThisActivityFromNotification = new Intent(
						this, getClass());
					intentToLaunchThisActivityFromNotification.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentToLaunchThisActivityFromNotification.setAction(
						launchIntent.getAction());
					
					if (launchIntent.getCategories() != null)
					{
						for (String category : launchIntent.getCategories())
						{
							intentToLaunchThisActivityFromNotification.addCategory(category);
						}
					}
					
					// Build PendingIntent used to open this activity from
					// Notification
					PendingIntent
						pendingIntent =
						PendingIntent.getActivity(
							this, 0, intentToLaunchThisActivityFromNotification,
							PendingIntent.FLAG_UPDATE_CURRENT);
					
					// Request to start the download
					try
					{
						// State and progress then arrive through the client stub connected in
						// initializeDownloadUI.
						DownloaderClientMarshaller.startDownloadServiceIfRequired(
							this, pendingIntent, DefaultDownloaderService.class);
					}
					catch (PackageManager.NameNotFoundException e)
					{
						// package name not found: nothing to start
					}
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// only the root instance of the task runs the downloader
		if (!isTaskRoot()) {
			Log.v("LVLDL", "Attempting to create a new instance of the downloader");
			finish();
			return;
		}
		
		WindowManager.LayoutParams params = super.getWindow().getAttributes();
		// Keeps the screen on and wakes it while the downloader is showing.
		params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		getWindow().setAttributes(params);
		enableImmersiveMode(this);
		
		// The licence key and salt are handed to the service before any download can be started.
		if (getDownloadType() == DownloadType.Default)
		{
			DefaultDownloaderService.setPublicKey(getLicenseKey());
			DefaultDownloaderService.setSALT(getLicenseSalt());
		}

		// Without the permission, initializeDownload runs later from onRequestPermissionsResult;
		// with it, it runs now.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
		}else{
			initializeDownload(true);
		}
		
	}
	
	@Override
	protected void onStart()
	{
		//noinspection ConstantConditions
		if (null != mDownloaderClientStub)
		{
			mDownloaderClientStub.connect(this);
		}
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		//noinspection ConstantConditions
		if (null != mDownloaderClientStub)
		{
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// swallow the back key while the download is not paused
		if (!mStatePaused && keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onServiceConnected(Messenger m)
	{
		// Wraps the service messenger and sends ours back, so the service reports to this
		// activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		//noinspection ConstantConditions
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
	@Override
	public void onDownloadStateChanged(int newState)
	{
		// States 1–4 mark a running download; 5 starts validation and returns before any view
		// update; 8, 9 and 15–20 hide the arc and mark paused; any other state leaves it paused
		// with the arc visible.
		setState(newState);
		boolean paused = true;
		boolean indeterminate = true;
		
		switch (newState)
		{
			case 1:
			case 2:
			case 3:
			case 4:
				paused = false;
				break;
			case 5:
				// Once download is finished switch to validation
				validateZipFiles();
				return;
			case 8:
			case 9:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				paused = true;
				indeterminate = false;
				break;
		}
		
		int newDashboardVisibility = indeterminate ? View.VISIBLE : View.GONE;
		if (mPB.getVisibility() != newDashboardVisibility)
		{
			mPB.setVisibility(newDashboardVisibility);
		}

		setButtonPausedState(paused);
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Percentage is progress × 100 / total, e.g. 3000000 of 12000000 gives 25; mOverallTotal
		// must be non-zero, since the long division would throw.
		mPB.setProgress((int) (progress.mOverallProgress * 100 / progress.mOverallTotal));
		mPB.setBottomText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
	}

	@Override
	protected void onDestroy()
	{
		// The running extraction stops at its next chunk and reports failure.
		mCancelValidation = true;
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Immersive flags are applied again each time the window regains focus.
			enableImmersiveMode(this);
		}
	}
	
	/**
	 * Hide top and bottom sys bar
	 */
	public static void enableImmersiveMode(Activity activity)
	{
		activity.getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * The trailing slash lets zip entry names be appended directly; external storage must be
	 * available.
	 */
	protected static String getDataDir(Context context)
	{
		return context.getExternalFilesDir(null).getPath() + "/";
	}
	
	/**
	 * Comparing with the separator added keeps /a/bc from counting as inside /a/b; the base itself
	 * counts as inside.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Each package's version goes under the main or patch key, so if several packages share a kind
	 * the last one wins; commit writes synchronously.
	 */
	protected void markDownloadAsFinished()
	{
		SharedPreferences sp = getSharedPreferences(DownloadActivity.DownPrefFile, MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();

		for (DownloadPackage downloadPackage : getDownloadPackages())
			if (downloadPackage.isMain())
			{
				spe.putInt(DownPrefMainFileVersion, downloadPackage.getFileVersion());
			}
			else
			{
				spe.putInt(DownPrefPatchFileVersion, downloadPackage.getFileVersion());
			}
		spe.commit();
	}
	
	/**
	 * Missing keys read as 0, so version-0 packages count as finished on a first run, and an empty
	 * package list gives true.
	 */
	protected boolean isDownloadFinished()
	{
		SharedPreferences sp = getSharedPreferences(DownloadActivity.DownPrefFile, MODE_PRIVATE);
		
		boolean downloadFinished = true;
		
		for (DownloadPackage downloadPackage : getDownloadPackages())
			downloadFinished = downloadFinished && (downloadPackage.isMain() ? sp.getInt(DownPrefMainFileVersion, 0) == downloadPackage.getFileVersion() : sp.getInt(DownPrefPatchFileVersion, 0) == downloadPackage.getFileVersion());
		
		return downloadFinished;
	}
	
	/**
	 * Written synchronously so the flag is stored before startGame finishes this activity.
	 */
	protected void markZipFilesAsValidated(boolean valid)
	{
		SharedPreferences sp = getSharedPreferences(DownloadActivity.DownPrefFile, MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(DownPrefZipFilesValidated, valid);
		spe.commit();
	}
	
	protected boolean isZipFilesValidated()
	{
		SharedPreferences sp = getSharedPreferences(DownloadActivity.DownPrefFile, MODE_PRIVATE);
		return sp.getBoolean(DownPrefZipFilesValidated, false);
	}
	
	/**
	 * The obb names go to the game as extras, and finish removes this activity so back does not
	 * return to it.
	 */
	protected void startGame()
	{
		Intent gameIntent = new Intent(this, getActivityClass());
		gameIntent.putExtra("MAIN_FILE", getObbMainFile(DownloadActivity.this));
		gameIntent.putExtra("PATCH_FILE", getObbPatchFile(DownloadActivity.this));
		startActivity(gameIntent);
		finish();
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		
		// Codes follow the external service's reports: 1 started, 2 progress, 3 finished, 0 error;
		// an error only logs.
		switch (resultCode)
		{
			case 1: // started
				Log.d("LVLDL", "STATUS_STARTED");
				extTotalBytes = resultData.getLong("size");
				extRemainingBytes = extTotalBytes;
				extAverageCopySpeed = 0;
				// Shows which package is in progress, e.g. 2/3.
				mInfoText.setText(String.format("%d/%d", ++extPackageId, getDownloadPackages().length));
				// A new progress object per package, so the arc starts again from zero for each
				// one.
				extProgressInfo = new DownloadProgressInfo(extRemainingBytes, 0, 0, extAverageCopySpeed);
				onDownloadStateChanged(4);
				break;
			case 0: // error
				Log.d("LVLDL", "STATUS_ERROR");
				break;
			case 2: // progress
				int length = resultData.getInt("length");
				final long time = resultData.getLong("time");
				extRemainingBytes -= length;
				// Speed is the chunk length divided by the reported time, smoothed as in the
				// extraction loop.
				float instantSpeed = ((float) length / (float) time);
				if (extAverageCopySpeed != 0.0f)
				{
					extAverageCopySpeed = instantSpeed * SMOOTHING_FACTOR
						+ extAverageCopySpeed * (1.0f - SMOOTHING_FACTOR);
				}
				else
				{
					extAverageCopySpeed = instantSpeed;
				}
				
				extProgressInfo.mOverallProgress = extTotalBytes - extRemainingBytes;
				extProgressInfo.mTimeRemaining = (long) (extRemainingBytes / extAverageCopySpeed);
				extProgressInfo.mCurrentSpeed = extAverageCopySpeed;
				
				onDownloadProgress(extProgressInfo);
				break;
			case 3: // finished
				Log.d("LVLDL", "STATUS_FINISHED");
				mInfoText.setText("");
				// State 5 makes onDownloadStateChanged start validateZipFiles.
				onDownloadStateChanged(5);
				break;
		}
	}
}
