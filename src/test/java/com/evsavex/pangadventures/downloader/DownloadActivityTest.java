/*
 * Robolectric tests of the DownloadActivity launcher across the three download types. They cover
 * permission refusal, a missing network, the Google Play service path ending unlicensed, an
 * external download served by a local HTTP server, copying from assets, and validation of
 * downloaded zips. Two nested subclasses supply the external and internal package lists, while the
 * real LaunchActivity covers the default path. Helpers answer the permission prompt, skip the
 * extra entries Robolectric records among started activities and services, and idle the main
 * looper while unpacking runs in the background. Download state is seeded through the activity's
 * shared-preference keys.
 */
package com.evsavex.pangadventures.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evsavex.pangadventures.R;
import com.evsavex.pangadventures.activities.LaunchActivity;
import com.evsavex.pangadventures.activities.PangGameActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest
{
	/** A launcher that downloads from the game's server, as LaunchActivity downloads from Google Play. */
	public static class ExternalLaunchActivity extends DownloadActivity
	{
		/**
		 * Static so that each test can set it before the activity is built. It is set to the byte
		 * count of the data that the test serves or writes.
		 */
		static long zipSize;

		public DownloadType getDownloadType()
		{
			return DownloadType.External;
		}

		public DownloadPackage[] getDownloadPackages()
		{
			// Main file version 3, named data.zip and to be unpacked. The server path in the
			// external test uses the same version and name.
			return new DownloadPackage[] {new DownloadPackage(true, 3, zipSize, "data.zip", true)};
		}

		public Class<?> getActivityClass()
		{
			return PangGameActivity.class;
		}

		public int getBackgroundResource()
		{
			return 0;
		}

		public String getLicenseKey()
		{
			return null;
		}

		public byte[] getLicenseSalt()
		{
			return null;
		}
	}

	/** A launcher that copies the game's data from the app's assets. */
	public static class InternalLaunchActivity extends ExternalLaunchActivity
	{
		public DownloadType getDownloadType()
		{
			return DownloadType.Internal;
		}

		public DownloadPackage[] getDownloadPackages()
		{
			// Version 1 of levels.zip, which the Internal type takes from the app's assets.
			return new DownloadPackage[] {new DownloadPackage(true, 1, 234, "levels.zip", true)};
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountExternalStorage()
	{
		// Registers an external storage dir, so getExternalFilesDir has a place for the unpacked
		// files.
		ShadowEnvironment.addExternalDir("sdcard");
	}

	private <T extends DownloadActivity> T launch(Class<T> cls, boolean allow)
	{
		return answerPermission(Robolectric.buildActivity(cls).setup().get(), allow);
	}

	/** Answers the activity's storage permission prompt as the user does. */
	private <T extends DownloadActivity> T answerPermission(T activity, boolean allow)
	{
		// Granting before the callback means that any later permission check by the activity also
		// passes.
		if (allow)
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Reuses the request code of the activity's last permission request, so the answer matches
		// that request.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
			new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		return activity;
	}

	/** The next activity that the activity started, past the permission prompt. */
	private static Intent nextStartedActivity(Activity activity)
	{
		Intent started;
		// Skips intents without a component, which are the permission prompt. Returns null when no
		// real activity was started.
		do
			started = shadowOf(activity).getNextStartedActivity();
		while (started != null && started.getComponent() == null);
		return started;
	}

	/** The service that the activity started (binding it is recorded too). */
	private Intent startedService(Class<?> cls)
	{
		Intent service;
		// Skips entries for other classes and returns the first match, or null when the queue runs
		// out.
		do
			service = shadowOf(app).getNextStartedService();
		while (service != null && !service.getComponent().getClassName().equals(cls.getName()));
		return service;
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Polls for up to 10 s, idling the main looper every 10 ms so that results posted from
		// background threads run. On a timeout it returns without failing and leaves the verdict
		// to the assertion that follows.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static String status(Activity activity)
	{
		return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
	}

	private static void markDownloaded(int version, boolean validated)
	{
		// commit writes synchronously, so the activity created next reads these values.
		RuntimeEnvironment.getApplication().getSharedPreferences(DownloadActivity.DownPrefFile, 0).edit()
			.putInt(DownloadActivity.DownPrefMainFileVersion, version)
			.putBoolean(DownloadActivity.DownPrefZipFilesValidated, validated).commit();
	}

	/**
	 * Arguments alternate name and text. For example, zip("a.txt", "a") gives a single entry a.txt
	 * holding the byte 'a', compressed with the default method.
	 */
	private static byte[] zip(String... namesAndTexts) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (int i = 0; i < namesAndTexts.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/** Waits until the activity finishes, then checks the game it started and the two files unpacked from the levels.zip asset. */
	private void assertGameStartedOnUnpackedData(Activity activity, String mainFile) throws Exception
	{
		idleUntil(activity::isFinishing);
		Intent game = nextStartedActivity(activity);
		assertEquals(PangGameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(mainFile, game.getStringExtra("MAIN_FILE"));
		File dir = app.getExternalFilesDir(null);
		assertEquals("level one", new String(Files.readAllBytes(new File(dir, "levels/1.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("boing", new String(Files.readAllBytes(new File(dir, "sound.txt").toPath()), StandardCharsets.UTF_8));
		// The zip is gone from the OBB dir once it has been unpacked.
		assertFalse(new File(app.getObbDir(), mainFile).exists());
	}

	@Test
	public void refusedPermissionIsShown()
	{
		LaunchActivity activity = launch(LaunchActivity.class, false);
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_no_storage_permission), status(activity));
	}

	@Test
	public void noNetworkIsShown()
	{
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// The network is cleared before the permission is answered, so the check that follows the
		// grant finds none.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		answerPermission(activity, true);
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_network_unavailable), status(activity));
	}

	@Test
	public void defaultDownloadEndsUnlicensedAndBackIsNoLongerSwallowed()
	{
		LaunchActivity activity = launch(LaunchActivity.class, true);
		// Until the service answers, back is swallowed.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());

		// Android runs the service that the activity asked for, and binds it.
		Intent service = startedService(DefaultDownloaderService.class);
		ServiceController<DefaultDownloaderService> controller = Robolectric.buildService(DefaultDownloaderService.class, service).create();
		IBinder binder = controller.get().onBind(service);
		// Binding comes before the start command, and every recorded connection receives the
		// binder.
		controller.startCommand(0, 1);
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			connection.onServiceConnected(service.getComponent(), binder);
		shadowOf(Looper.getMainLooper()).idle();

		// The key arrives through DefaultDownloaderService's static setter, so the service reports
		// it even though the activity set it.
		assertEquals("YOUR_LICENSE_KEY", controller.get().getPublicKey());
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), status(activity));
		long now = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		// Once the unlicensed state is shown, back is no longer swallowed and finishes the
		// activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void externalDownloadIsUnpackedAndStartsTheGame() throws Exception
	{
		byte[] data;
		try (InputStream asset = app.getAssets().open("levels.zip"))
		{
			data = asset.readAllBytes();
		}
		// The expected size equals the number of bytes the server sends.
		ExternalLaunchActivity.zipSize = data.length;
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The path follows the format set below, with the package name, version 3 and data.zip in
		// its three slots.
		server.createContext("/download/com.evsavex.pangadventures/3/data.zip", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		// ExternalDownloaderService reads this property ahead of its default URL. Its placeholders
		// take the package name, the version and the file name.
		System.setProperty(ExternalDownloaderService.SERVER_URL_PROPERTY,
			"http://127.0.0.1:" + server.getAddress().getPort() + "/download/%s/%d/%s");
		try
		{
			ExternalLaunchActivity activity = launch(ExternalLaunchActivity.class, true);
			Intent service = startedService(ExternalDownloaderService.class);
			// Robolectric's ResultReceiver reports on the sender's thread, not its handler's: the
			// host runs the service's work on the main thread, where the reports belong.
			Robolectric.buildService(ExternalDownloaderService.class, service).create().get().onHandleIntent(service);

			assertGameStartedOnUnpackedData(activity, "data.zip");
		}
		finally
		{
			// Stopped in finally, so a failed assertion leaks neither the server nor the URL
			// property into other tests.
			server.stop(0);
			System.clearProperty(ExternalDownloaderService.SERVER_URL_PROPERTY);
		}
	}

	@Test
	public void internalDataIsCopiedFromTheAssetsAndUnpacked() throws Exception
	{
		InternalLaunchActivity activity = launch(InternalLaunchActivity.class, true);
		// levels.zip is the name InternalLaunchActivity gives, so it arrives as MAIN_FILE.
		assertGameStartedOnUnpackedData(activity, "levels.zip");
	}

	@Test
	public void validatedDataStartsTheGameAtOnce()
	{
		// With version 22 marked as validated, the game starts without a download. Its main file
		// is named main.<version>.<package>.obb, and the patch file is empty.
		markDownloaded(22, true);
		LaunchActivity activity = launch(LaunchActivity.class, true);
		Intent game = nextStartedActivity(activity);
		assertEquals(PangGameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("main.22.com.evsavex.pangadventures.obb", game.getStringExtra("MAIN_FILE"));
		assertEquals("", game.getStringExtra("PATCH_FILE"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void expansionFileOfTheWrongSizeFailsValidation() throws Exception
	{
		markDownloaded(22, false);
		// Writes a one-entry zip under the main file's name. Because the data is unvalidated, the
		// launcher checks the file instead of starting the game.
		Files.write(new File(app.getObbDir(), "main.22.com.evsavex.pangadventures.obb").toPath(), zip("a.txt", "a"));
		LaunchActivity activity = launch(LaunchActivity.class, true);

		String failed = app.getString(R.string.text_validation_failed);
		idleUntil(() -> status(activity).equals(failed));
		assertEquals(failed, status(activity));
		// Failed validation starts no game activity.
		assertNull(nextStartedActivity(activity));
	}

	/** Launches on a downloaded data.zip holding the given bytes, and checks that it fails validation. */
	private void assertDownloadFailsValidation(byte[] data) throws Exception
	{
		// zipSize equals the data length, so the size matches and any failure has to come from the
		// content.
		ExternalLaunchActivity.zipSize = data.length;
		// Version 3 matches the external package, and leaving the data unvalidated forces a check
		// of the file at launch.
		markDownloaded(3, false);
		try (FileOutputStream out = new FileOutputStream(new File(app.getObbDir(), "data.zip")))
		{
			out.write(data);
		}
		ExternalLaunchActivity activity = launch(ExternalLaunchActivity.class, true);

		String failed = app.getString(R.string.text_validation_failed);
		idleUntil(() -> status(activity).equals(failed));
		assertEquals(failed, status(activity));
		assertNull(nextStartedActivity(activity));
	}

	@Test
	public void zipEntryOutsideTheTargetFolderFailsValidation() throws Exception
	{
		// An entry named ../../ would land two levels above the target folder. Validation fails,
		// and nothing is written there.
		assertDownloadFailsValidation(zip("../../escaped.txt", "out"));
		assertFalse(new File(app.getExternalFilesDir(null), "../../escaped.txt").exists());
	}

	@Test
	public void entryWhoseChecksumDoesNotMatchFailsValidation() throws Exception
	{
		byte[] data = zip("a.txt", "a");
		CRC32 crc = new CRC32();
		crc.update('a');
		// Scans every 4-byte window for the little-endian CRC-32 of 'a' and flips the lowest bit
		// of each copy it finds. The entry's data stays the same while its recorded checksum no
		// longer matches.
		for (int i = 0; i + 4 <= data.length; i++)
			if (ByteBuffer.wrap(data, i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == (int) crc.getValue())
				data[i] ^= 1;
		assertDownloadFailsValidation(data);
	}

	@Test
	public void closingTheLauncherWhileUnpackingLeavesTheDataUnvalidated()
	{
		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so the activity can be destroyed before
		// any unpacking happens.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ActivityController<InternalLaunchActivity> controller = Robolectric.buildActivity(InternalLaunchActivity.class).setup();
		answerPermission(controller.get(), true);
		controller.pause().stop().destroy();
		// The queued tasks run only after destroy, and their main-thread results are then
		// delivered.
		background.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		// After the launcher is gone, the data stays unvalidated and no game starts.
		assertFalse(controller.get().isZipFilesValidated());
		assertNull(nextStartedActivity(controller.get()));
	}
}
