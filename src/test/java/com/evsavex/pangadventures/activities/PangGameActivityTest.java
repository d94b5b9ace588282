/*
 * Robolectric tests of PangGameActivity against a shadowed engine. Every native call is recorded
 * as text in ShadowGameActivity.calls, and each test compares that list with the order it expects.
 * Before each test the SocialManager singleton is reset, the call list is emptied and a new
 * activity is taken through setup. Helpers build touch, key and joystick events, register fake
 * gamepads, and act out the GL thread's surface callbacks. Touches are handed to the GL thread, so
 * their test polls the recorded calls instead of reading them at once.
 */
package com.evsavex.pangadventures.activities;

import static com.evsavex.android.ShadowGameActivity.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.evsavex.android.GamepadManager;
import com.evsavex.pangadventures.social.SocialManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class PangGameActivityTest
{
	private ActivityController<PangGameActivity> controller;
	private PangGameActivity activity;

	/** The SocialManager singleton outlives each test's activity: each test starts without one. */
	static void resetSocialManager() throws Exception
	{
		// The field is private, hence setAccessible. set(null, null) writes the static field, so
		// the next activity does not inherit the last test's manager.
		Field instance = SocialManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void create() throws Exception
	{
		resetSocialManager();
		// Emptied after the reset and before setup, so received() holds exactly the calls made
		// while this activity was being created.
		calls.clear();
		controller = Robolectric.buildActivity(PangGameActivity.class).setup();
		activity = controller.get();
	}

	/** What Android's GL thread does once the surface is there: its size, then a frame. */
	private void firstFrame()
	{
		activity.onSurfaceCreated(null, null);
		activity.onSurfaceChanged(null, 1080, 1920);
		activity.onDrawFrame(null);
		// Emptied so that tests see only what happens after the first frame.
		calls.clear();
	}

	/** The calls since the last clear, less the focus checks. */
	private static List<String> received()
	{
		// The list is locked while it is copied, because calls can be appended from the GL thread
		// while the touch test polls.
		synchronized (calls)
		{
			List<String> list = new java.util.ArrayList<String>(calls);
			list.removeIf("nativeInitDone()"::equals);
			return list;
		}
	}

	private boolean touch(int action, int[] ids, int... xy)
	{
		// ids and xy run in parallel. Pointer i takes id ids[i] at x = xy[2i] and y = xy[2i+1], so
		// xy needs twice as many values as ids.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The pointer index of a POINTER_DOWN or POINTER_UP stays encoded in action, exactly as
		// the caller built it.
		MotionEvent event = MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		boolean handled = activity.onTouch(glView(), event);
		// As the framework does once the listener returns: the next obtain reuses the event.
		event.recycle();
		return handled;
	}

	private GLSurfaceView glView()
	{
		// The GL view is the first child of the content frame.
		return (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Waits for the GL thread to run the touches queued to the GL view. */
	private static List<String> receivedTouches(int count) throws InterruptedException
	{
		// Polls every 5 ms for up to 5 s. On a timeout it returns whatever has arrived, so the
		// assertion shows the shortfall instead of hanging.
		long end = System.currentTimeMillis() + 5000;
		while (received().size() < count && System.currentTimeMillis() < end)
			Thread.sleep(5);
		return received();
	}

	private static KeyEvent key(int action, int keyCode, int deviceId, int meta)
	{
		long now = SystemClock.uptimeMillis();
		// meta carries modifier flags such as META_ALT_ON. The repeat count is 0.
		return new KeyEvent(now, now, action, keyCode, 0, meta, deviceId, 0);
	}

	private void addGamepad(int id)
	{
		// Declares gamepad and joystick sources, with X, Y and both hat axes ranging from -1 to 1.
		// Adding it to the shadow InputManager makes it show up as a connected device.
		InputDevice pad = InputDeviceBuilder.newBuilder().setId(id).setName("pad " + id)
			.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
			.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
			.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
			.addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
			.addMotionRange(MotionEvent.AXIS_HAT_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
		shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
	}

	private static MotionEvent stick(int deviceId, float hatX, float x, float hatY, float y)
	{
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
		// An unknown tool type on a joystick source makes this a stick event, not a touch.
		properties[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
		coords[0].setAxisValue(MotionEvent.AXIS_X, x);
		coords[0].setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
		coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
		// deviceId selects the pad. The hat and stick values sit on the single pointer.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	@Test
	public void creationHandsTheEngineItsSettingsAndCountsLaunches()
	{
		String dir = activity.getExternalFilesDir(null).getPath();
		assertEquals(Arrays.asList("nativeSetLanguage(en)", "nativeSetRootDirectory(" + dir + ")",
			"nativeSetWritableDirectory(" + dir + ")", "setEnv(PangGameActivity)", "nativeStart()"), received());
		// nbLaunch is stored in shared preferences. setup counts 1, and creating a second activity
		// raises it to 2, which the first activity then reads.
		assertEquals(1, activity.getIntSharedPref("nbLaunch"));
		Robolectric.buildActivity(PangGameActivity.class).create();
		assertEquals(2, activity.getIntSharedPref("nbLaunch"));
		// SocialManager was created, and its Play Games connection signed in on start.
		assertTrue(activity.isConnected());
	}

	@Test
	public void surfaceSizeAndFramesDriveTheEngine()
	{
		calls.clear();
		// The expected widths show the larger side reported as width in both cases: 1080x1920
		// gives width 1920 and height 1080, while 1920x1200 keeps its order.
		activity.onSurfaceChanged(null, 1080, 1920);
		assertEquals(Arrays.asList("nativeSetWidth(1920)", "nativeSetHeight(1080)"), received());
		calls.clear();
		activity.onDrawFrame(null);
		activity.onDrawFrame(null);
		// The first frame creates and starts the engine before it runs. Later frames only run it.
		assertEquals(Arrays.asList("nativeCreate()", "nativeStart()", "nativeRun()", "nativeRun()"), received());
		calls.clear();
		activity.onSurfaceChanged(null, 1920, 1200);
		// A size change after the first frame also asks the engine to update its size.
		assertEquals(Arrays.asList("nativeSetWidth(1920)", "nativeSetHeight(1200)", "nativeUpdateSize()"), received());
	}

	@Test
	public void touchesReachTheEngine() throws Exception
	{
		// Before the first frame, onTouch returns false and leaves the touch to the view.
		assertFalse("before the first frame the view handles touches", touch(MotionEvent.ACTION_DOWN, new int[] {0}, 1, 1));
		firstFrame();
		// The GL thread is busy until all the touches are given, so it reads them after they were recycled.
		Semaphore busy = new Semaphore(0);
		// This task blocks the GL thread until release, so every event below has been recycled
		// before the thread gets to it. The expected coordinates show that they came through
		// intact.
		glView().queueEvent(busy::acquireUninterruptibly);

		assertTrue(touch(MotionEvent.ACTION_DOWN, new int[] {0}, 100, 200));
		touch(MotionEvent.ACTION_MOVE, new int[] {0}, 150, 250);
		// Pointer index 1 is shifted into the action: id 1 goes down at (300, 400) while id 0
		// stays at (150, 250).
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, 150, 250, 300, 400);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, 150, 250, 300, 400);
		touch(MotionEvent.ACTION_MOVE, new int[] {0}, 100, 200);
		// Pointer 0 vanished without an up: it is ended when pointer 5 comes down.
		touch(MotionEvent.ACTION_DOWN, new int[] {5}, 50, 60);
		touch(MotionEvent.ACTION_UP, new int[] {5}, 50, 60);
		busy.release();

		// A move is reported with its old and new position, for example (100, 200) to (150, 250).
		// Pointer 0's last position, (100, 200), is ended just before pointer 5 starts, which
		// gives eight calls.
		assertEquals(Arrays.asList("nativeTouchScrStart(100, 200)", "nativeTouchScrMove(100, 200, 150, 250)",
			"nativeTouchScrStart(300, 400)", "nativeTouchScrEnd(300, 400)", "nativeTouchScrMove(150, 250, 100, 200)",
			"nativeTouchScrEnd(100, 200)", "nativeTouchScrStart(50, 60)", "nativeTouchScrEnd(50, 60)"), receivedTouches(8));
	}

	@Test
	public void gamepadsAndKeysReachTheEngine()
	{
		addGamepad(7);
		addGamepad(8);
		calls.clear();
		// The expected calls show pad 7 as player 1 and pad 8 as player 2. 96 and 21 are the
		// Android keycodes of BUTTON_A and DPAD_LEFT.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7, 0)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7, 0)));
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 8, 0));
		// A keyboard letter is not a game key, so it is left unhandled and records nothing.
		assertFalse("not a game key", activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 7, 0)));
		// The expected call is (1, 1.0, -0.5): on X the hat's 1 wins over the stick's 0.3, and on
		// Y, where the hat is 0, the stick's -0.5 is used.
		assertTrue(activity.onGenericMotionEvent(stick(7, 1f, 0.3f, 0f, -0.5f)));
		// nativePressBack is expected only once for these two back presses, and the press with ALT
		// held is the one asserted as consumed.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, -1, 0));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, -1, KeyEvent.META_ALT_ON)));

		assertEquals(Arrays.asList("nativeKeyDown(1, 96)", "nativeKeyUp(1, 96)", "nativeKeyDown(2, 21)",
			"nativeMotionEvent(1, 1.0, -0.5)", "nativePressBack()"), received());
	}

	@Test
	public void gamepadGoneBeforeItsCallbackIsLeftOut()
	{
		addGamepad(7);
		// A separate GamepadManager, so its listener callbacks can be called by hand.
		GamepadManager pads = new GamepadManager(activity);
		pads.onResume();
		// Pad 7 is removed before its changed callback arrives, and id 9 was never registered.
		// Neither leaves a usable pad behind, so a key from 7 is not dispatched.
		shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).removeInputDevice(7);
		pads.onInputDeviceAdded(9);
		pads.onInputDeviceChanged(7);
		assertFalse(pads.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7, 0)));
	}

	@Test
	public void focusAndLifecyclePauseAndResumeTheEngine()
	{
		calls.clear();
		activity.onWindowFocusChanged(false);
		// Compared with calls rather than received(), because nativeInitDone() is the one call
		// expected here.
		assertEquals("focus before init is ignored", Arrays.asList("nativeInitDone()"), calls);
		firstFrame();
		activity.onWindowFocusChanged(false);
		activity.onWindowFocusChanged(true);
		controller.pause().stop();
		controller.start();
		// Losing focus gives nativePause, and regaining it gives nativeRun, then nativeResume.
		// Pausing the activity adds nothing. Stopping gives nativeStop, and starting gives
		// nativeStart.
		assertEquals(Arrays.asList("nativePause()", "nativeRun()", "nativeResume()", "nativeStop()", "nativeStart()"), received());
	}

	@Test
	public void ratingPromptAsksUntilTheUserDeclinesAndOpensTheStore()
	{
		activity.rateThisApp();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// The first prompt is a list of four items. Item 0 leads to a second dialog, whose
		// positive button opens this package's store page.
		assertEquals(4, shadowOf(first).getItems().length);
		shadowOf(first).clickOnItem(0);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.evsavex.pangadventures", store.getDataString());

		// Clearing ratingPrefs forgets the earlier answer, so the prompt shows again. Item 3 is
		// the decline, after which rateThisApp shows no further dialog.
		activity.getSharedPreferences("ratingPrefs", Context.MODE_PRIVATE).edit().clear().commit();
		activity.rateThisApp();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AlertDialog declined = ShadowAlertDialog.getLatestAlertDialog();
		activity.rateThisApp();
		assertSame("no later prompt", declined, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void engineCallsIntoJava()
	{
		activity.setBoolSharedPref("music", true);
		activity.setIntSharedPref("level", 12);
		assertTrue(activity.getBoolSharedPref("music"));
		assertEquals(12, activity.getIntSharedPref("level"));

		// Answers true once, then false.
		assertTrue(activity.shouldClearData());
		assertFalse(activity.shouldClearData());

		assertFalse(activity.isOnTv());
		// Switching the shadow UiModeManager to television mode turns isOnTv to true.
		shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(activity.isOnTv());

		activity.openURLInBrowser("https://example.org/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertNotNull(view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/news", view.getDataString());
	}
}
