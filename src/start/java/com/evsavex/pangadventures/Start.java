/*
 * A command-line entry point that runs a single JUnit test under Robolectric to act out a start
 * from the launcher. The test can first seed the download preferences. It then launches the
 * launcher activity, grants the storage permission, and runs and binds whichever service was
 * started. After that it either prints the status screen or launches the game activity and drives
 * its renderer for three frames. main passes the --downloaded flag to the test through a system
 * property, because runClasses takes only classes. Failures are printed and also decide the exit
 * code.
 */
package com.evsavex.pangadventures;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evsavex.android.GameActivity;
import com.evsavex.android.ShadowGameActivity;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric, its host here, as Android starts it from the launcher, and
 * prints what it shows. With --downloaded, the game's data counts as downloaded and validated.
 */
public final class Start
{
	public static void main(String[] args)
	{
		// Only the first argument counts. "--downloaded" sets the property to "true"; any other
		// argument, or none, sets it to "false".
		System.setProperty("start.downloaded", String.valueOf(args.length > 0 && args[0].equals("--downloaded")));
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit code is 0 when the test passed and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run
	{
		@Test
		public void start() throws Exception
		{
			Application app = RuntimeEnvironment.getApplication();
			// Boolean.getBoolean reads the property that main set. commit writes synchronously, so
			// the launcher created next sees version 22 and the validated flag.
			if (Boolean.getBoolean("start.downloaded"))
				app.getSharedPreferences("DownPrefFile", 0).edit().putInt("DownPrefMainFileVersion", 22)
					.putBoolean("DownPrefZipFilesValidated", true).commit();

			// The launch intent names the activity that the manifest declares as the launcher, and
			// launch builds whatever class that is.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity launcher = launch(launch);

			// The user allows the storage permission that the launcher asks for.
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

			// Android runs the service that the launcher asked for, and binds it (Robolectric records
			// the binding as a start too: the last one is the start).
			Intent service = null;
			// Drains the started-service queue and keeps its last entry. When nothing was started
			// the queue is empty, service stays null and the service step is skipped.
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
				service = next;
			if (service != null)
			{
				System.out.println("service: " + service.getComponent().getShortClassName());
				// Builds the service from the class named in the intent and creates it. It then
				// binds before delivering a start command, and gives the binder to every recorded
				// connection, as the system would.
				ServiceController<?> controller = Robolectric.buildService(
					Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service).create();
				IBinder binder = controller.get().onBind(service);
				controller.startCommand(0, 1);
				for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
					connection.onServiceConnected(service.getComponent(), binder);
			}
			// Runs the work posted to the main thread, so callbacks from the service reach the
			// launcher before its started activities are read.
			shadowOf(Looper.getMainLooper()).idle();

			Intent game = shadowOf(launcher).getNextStartedActivity();
			// Only one component-less entry is skipped. A null after it still means that no game
			// was started.
			if (game != null && game.getComponent() == null) // the permission prompt
				game = shadowOf(launcher).getNextStartedActivity();
			if (game == null)
			{
				TextView status = launcher.findViewById(R.id.statusText);
				ArcProgress progress = launcher.findViewById(R.id.progressBar);
				// The progress arc is printed only while it is visible.
				System.out.println("screen: " + status.getText() + (progress.getVisibility() == View.VISIBLE
					? " | progress " + progress.getProgress() + "% " + progress.getBottomText() : ""));
				return;
			}

			GameActivity activity = (GameActivity) launch(game);
			// Android's GL thread gives the renderer its surface and draws a few frames.
			activity.onSurfaceCreated(null, null);
			// A portrait surface: width 1080, height 1920.
			activity.onSurfaceChanged(null, 1080, 1920);
			for (int i = 0; i < 3; i++)
				activity.onDrawFrame(null);
			System.out.println("extras: MAIN_FILE=" + game.getStringExtra("MAIN_FILE") + " PATCH_FILE=" + game.getStringExtra("PATCH_FILE"));
			System.out.println("engine received: " + ShadowGameActivity.calls);
		}

		private static Activity launch(Intent intent) throws ClassNotFoundException
		{
			// setup takes the activity through create, start, resume and visible before it is
			// returned.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			System.out.println("activity: " + cls.getSimpleName());
			return activity;
		}
	}
}
