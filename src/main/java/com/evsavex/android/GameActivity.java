/*
 * Hosts a native game engine inside a GLSurfaceView, with the activity serving as both the GL
 * renderer and the touch listener. Lifecycle callbacks forward start, stop, pause, resume and
 * destroy to native methods, mostly under the activity's monitor. The engine itself is created
 * lazily on the GL thread in onDrawFrame, once onSurfaceChanged has reported a surface, and
 * nativeRun then runs each frame. Touch events are copied and queued to the GL thread, where
 * notifyTouch maps pointer IDs onto a fixed table of finger slots and reports starts, moves and
 * ends to native code. Key and generic motion events reach GamepadManager first, and subclasses
 * supply configuration through loadProperties.
 */
package com.evsavex.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evsavex.pangadventures.downloader.DownloadActivity;

import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GameActivity extends Activity implements GLSurfaceView.Renderer,
		View.OnTouchListener {
	/**
	 * shouldClearData reads this key from the private preferences file named below; an absent key
	 * counts as true.
	 */
	public static final String PREF_CLEAR_DATA_KEY = "CLEAR_DATA";
	public static final String PREF_FILE_NAME = "PIX2";
	public static final int WAIT_TIMEOUT = 2500;

	static {
		// Loaded at class initialization, so these libraries are present before onCreate makes its
		// first native call.
		System.loadLibrary("OpenAL-MOB");
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("png2");
	}

	/**
	 * Entry points into the engine, called from the UI thread (lifecycle, keys, back) and from the
	 * GL thread (onDrawFrame, onSurfaceChanged, queued touches).
	 */
	public native void nativeCreate();
	public native void nativeDestroy();
	public native void nativePause();
	public native void nativeResume();
	public native boolean nativeInitDone();
	public native void nativeKeyDown(int joystick, int keyCode);
	public native void nativeKeyUp(int joystick, int keyCode);
	public native void nativeMotionEvent(int joystick, float x, float y);
	public native boolean nativePressBack();
	public native void nativeRun();
	public native void nativeSetHeight(int height);
	public native void nativeSetLanguage(String language);
	public native void nativeSetRootDirectory(String path);
	public native void nativeSetWidth(int width);
	public native void nativeSetWritableDirectory(String path);
	public native void nativeStart();
	public native void nativeStop();
	public native void nativeTouchScrEnd(int x, int y);
	public native void nativeTouchScrMove(int previousX, int previousY, int x, int y);
	public native void nativeTouchScrStart(int x, int y);
	public native void nativeUpdateSize();
	
	/**
	 * Each lifecycle callback stores its value in lastEvent after its other work is done.
	 */
	public static enum ActivityEvent
	{
		Created,
		Destroyed,
		Started,
		Stopped,
		Resumed,
		Paused,
		FocusChanged
	}
	
	protected GamepadManager gamepadMgr;
	
	protected GameProperties.SocialType propSocialType;
	protected boolean propSocialEnabled;
	protected boolean propAnalyticsEnabled;
	protected String propAnalyticsId;
	protected boolean propPixelTrackingEnabled;
	protected String propPixelTrackingId;
	protected boolean propProxyEnabled;
	protected String propProxyURL;
	
	public boolean canQuit = true;
	/**
	 * Follows the window focus, but only once nativeInitDone reports true.
	 */
	private boolean bFocus = true;
	/**
	 * Set on the GL thread after nativeCreate and nativeStart; until then touches are not consumed
	 * and size changes are not forwarded through nativeUpdateSize.
	 */
	private boolean bInited;
	private GLSurfaceView glViewWrapper;
	
	/**
	 * Set by onSurfaceChanged and cleared on focus loss; onDrawFrame does nothing while it is
	 * false, so engine creation waits for a sized surface.
	 */
	private boolean bSurfaceOkay;
	/**
	 * Volatile because the UI thread writes it in lifecycle callbacks while the GL thread reads it
	 * in onDrawFrame.
	 */
	private volatile boolean bRunning = false;
	private int android_internal_screen_deltaX;
	private int android_internal_screen_deltaY;
	/**
	 * Stores the landscape size: the larger surface side is kept as the width.
	 */
	private int android_internal_screen_height;
	private int android_internal_screen_width;
	/**
	 * Size of the finger table; while all four slots are taken, a further pointer finds no free
	 * slot and is not reported.
	 */
	private int MAX_FINGERS = 4;
	private TrackFinger[] finger = null;
	private ActivityEvent lastEvent;
	private static Context sContext = null;
	public static Context getContext() {
		return sContext;
	}
    
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static GameActivity instance = null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.e("Pasta", "onCreate");
		super.onCreate(savedInstanceState);

		sContext = this;
		GameActivity.instance = this;

		// The flags are ORed into the existing window attributes, so flags already set are kept.
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		attrs.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		getWindow().setAttributes(attrs);

		bSurfaceOkay = false;
		bInited = false;
		// Language and directories are handed over before the engine exists, because nativeCreate
		// only runs later, on the first drawn frame. Root and writable directories both point at
		// the app's external files directory.
		this.nativeSetLanguage(Locale.getDefault().getLanguage());
		this.nativeSetRootDirectory(this.getExternalFilesDir(null).getPath());
		this.nativeSetWritableDirectory(this.getExternalFilesDir(null).getPath());
		// Placeholder size of 1 by 1 until onSurfaceChanged reports the real one.
		android_internal_screen_width = 1;
		android_internal_screen_height = 1;
		DownloadActivity.enableImmersiveMode(this); 

		// Requests an OpenGL ES 2 context with an 8-bit RGBA colour buffer and no depth or stencil
		// buffer. It also asks for the EGL context to be kept across glViewWrapper.onPause, so GL
		// resources can outlive a focus loss.
		class MyGLSurfaceView extends GLSurfaceView {

			public MyGLSurfaceView(
					Context context,
					GLSurfaceView.Renderer renderer,
					View.OnTouchListener touchListener) {
				super(context);
				setEGLContextClientVersion(2);
				super.setOnTouchListener(touchListener);
				setEGLConfigChooser(8, 8, 8, 8, 0, 0);
				getHolder().setFormat(PixelFormat.RGBA_8888);
				setRenderer(renderer);
				setPreserveEGLContextOnPause(true);
			}
		}
		// The activity passes itself as the context, the renderer and the touch listener.
		glViewWrapper = new MyGLSurfaceView(this, this, this);
		glViewWrapper.setPreserveEGLContextOnPause(true);
		setContentView(glViewWrapper);
		// The finger table must exist before the GL thread runs notifyTouch.
		initFingers();
		
		// Subclasses fill the prop* fields here.
		this.loadProperties();
		
        lastEvent = GameActivity.ActivityEvent.Created;
        
        // Created last; every method that uses it checks it for null first.
        this.gamepadMgr = new GamepadManager(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("Pasta", "onDestroy");

		GameActivity.instance = null;
		
		// Native teardown happens only when the activity is really finishing, not when the system
		// recreates it, for example after a configuration change.
		if (this.isFinishing()) {
			
			synchronized (this) {
				nativeDestroy();
				
			}
			System.gc();
		}
		
		lastEvent = GameActivity.ActivityEvent.Destroyed;
			
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// bRunning and the native start call change together under the activity's monitor, as they
		// do in onStop and onWindowFocusChanged.
		synchronized (this) {
			bRunning = true;
			nativeStart();
		}
		
		lastEvent = GameActivity.ActivityEvent.Started;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		synchronized (this) {
			bRunning = false;
			nativeStop();
		}
		
		lastEvent = GameActivity.ActivityEvent.Stopped;
	}

	@Override
	public void onResume() {
		super.onResume();		
		if (this.gamepadMgr != null)
			this.gamepadMgr.onResume();
		
		lastEvent = GameActivity.ActivityEvent.Resumed;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.gamepadMgr != null)
			this.gamepadMgr.onPause();
		
		lastEvent = GameActivity.ActivityEvent.Paused;
	}

	@Override
	public void onWindowFocusChanged(boolean bHasFocus) {
		super.onWindowFocusChanged(bHasFocus);
		// Focus changes that arrive before the engine reports init done are ignored entirely, so
		// bFocus and the GL view's pause state are left untouched.
		if (!nativeInitDone())
			 return;
		bFocus = bHasFocus;
		if (bFocus) {
			DownloadActivity.enableImmersiveMode(this); 
			synchronized (this) {
				if (glViewWrapper != null)
					glViewWrapper.onResume();

				nativeResume();				
				bRunning = true;
			}
		} else {
			// On focus loss, bSurfaceOkay is cleared, so onDrawFrame skips all native calls until
			// onSurfaceChanged fires again. After nativePause, nativeRun is called once more here
			// on the UI thread, and only then is the GL view paused.
			synchronized (this) {
				bRunning = false;
				bSurfaceOkay = false;
				nativePause();
				nativeRun();

				if (glViewWrapper != null) {
					glViewWrapper.onPause();
				}
			}
		}
		
		lastEvent = GameActivity.ActivityEvent.FocusChanged;
	}

	/**
	 * Returns true only on the first call after the key is missing or true. That call writes false
	 * synchronously with commit, so every later call returns false.
	 */
	public final boolean shouldClearData() {
		SharedPreferences preferences = getSharedPreferences(
				PREF_FILE_NAME,
				Activity.MODE_PRIVATE);

		boolean clearData = preferences.getBoolean(
				PREF_CLEAR_DATA_KEY,
				true);

		if(clearData) {
			SharedPreferences.Editor editor = preferences.edit();

			editor.putBoolean(
					PREF_CLEAR_DATA_KEY,
					false);

			editor.commit();
		}

		return clearData;
	}

	public void setCanQuit(boolean canQuit) {
		this.canQuit = canQuit;
	}
	
	private static String playerName;
	private static boolean bUpdatePlayerName = false;

	public static final void setPlayerName(String playerName) {
		GameActivity.playerName = playerName;
		bUpdatePlayerName = true;
	}

	public final boolean socialEnabled()
	{
		return propSocialEnabled;
	}

	/**
	 * The gamepad manager gets the event first. BACK is always consumed, but reaches
	 * nativePressBack only without Alt; MENU is consumed without effect, and other keys go to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		boolean dispatched = false;
		
		if (this.gamepadMgr != null)
			dispatched = this.gamepadMgr.dispatchKeyEvent(keyEvent);
		
		if(dispatched)
			return true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (!keyEvent.isAltPressed()) {
				synchronized (this)
				{
					nativePressBack();
				}				
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			synchronized (this)
			{
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, keyEvent);
	}

	/**
	 * Consuming the BACK, MENU and SEARCH releases keeps Activity's default key-up handling, such
	 * as finishing on BACK, from running.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		
		boolean dispatched = false;
		
		if (this.gamepadMgr != null)
			dispatched = this.gamepadMgr.dispatchKeyEvent(keyEvent);
		
		if (dispatched)
			return true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			return true;
		}
		
		return super.onKeyUp(keyCode, keyEvent);
	}
		
	public boolean onGenericMotionEvent(MotionEvent motionEvent)
	{
		boolean dispatched = false;
		
		if (this.gamepadMgr != null)
			dispatched = this.gamepadMgr.dispatchGenericMotionEvent(motionEvent);
	
		return dispatched || super.onGenericMotionEvent(motionEvent);
	}
	
	/**
	 * One finger slot: a PID of -1 marks it free, and positions are pixel coordinates truncated to
	 * int.
	 */
	class TrackFinger {
		int PID;
		int previousX;
		int previousY;
		int currentX;
		int currentY;

		public void reset() {
			PID = -1;
			currentX = 0;
			currentY = 0;
			previousX = 0;
			previousY = 0;
		}
	}

	public void initFingers() // in onCreate
	{
		finger = new TrackFinger[MAX_FINGERS];
		for (int i = 0; i < MAX_FINGERS; i++) {
			finger[i] = new TrackFinger();
			finger[i].reset();
		}
	}

	/**
	 * Runs on the GL thread through QueuedEvent. The first pass ends every slot whose PID is no
	 * longer among the event's pointers, using its last stored position. The second pass reports a
	 * move for a tracked pointer only when its truncated position changed, and gives an untracked
	 * pointer the first free slot with a start. The switch then handles the action itself.
	 */
	public void notifyTouch(MotionEvent event) {
		if (!bInited)
			return;
		int action = event.getAction();

		int actionID = action & MotionEvent.ACTION_MASK;
		int pointerCount = event.getPointerCount();
		boolean done = false;
		int realFingerID = -1;

		// Check if pointer are removed
		for (realFingerID = 0; realFingerID < MAX_FINGERS; realFingerID++) {

			if (finger[realFingerID].PID != -1) {
				done = false;
				for (int i = 0; i < pointerCount; i++) {
					int fingerID = event.getPointerId(i);
					if (finger[realFingerID].PID == fingerID) {
						done = true;
						break;
					}
				}
				if (!done) {
					nativeTouchScrEnd(
							finger[realFingerID].currentX,
							finger[realFingerID].currentY);
					// Remove finger
					finger[realFingerID].reset();
				}
			}

		}

		// Find every pressed finger ID for ACTION_MOVE
		for (int i = 0; i < pointerCount; i++) {
			int fingerID = event.getPointerId(i);
			done = false;
			for (realFingerID = 0; realFingerID < MAX_FINGERS; realFingerID++) {
				// Check if the finger is already present
				if (finger[realFingerID].PID != -1)
					if (finger[realFingerID].PID == fingerID) {
						int newX = (int) event.getX(i);
						int newY = (int) event.getY(i);
						if ((newX != finger[realFingerID].currentX)
								|| (newY != finger[realFingerID].currentY)) {
							finger[realFingerID].previousX = finger[realFingerID].currentX;
							finger[realFingerID].previousY = finger[realFingerID].currentY;
							finger[realFingerID].currentX = newX;
							finger[realFingerID].currentY = newY;
							nativeTouchScrMove(
									finger[realFingerID].previousX,
									finger[realFingerID].previousY,
									finger[realFingerID].currentX,
									finger[realFingerID].currentY);
						}
						done = true;
						break;
					}
				
			}
			if (!done) {
				// New finger pressed, find a free array index to add this
				// finger
				for (realFingerID = 0; realFingerID < MAX_FINGERS; realFingerID++) {
					if (finger[realFingerID].PID == -1) {// We set PID with
															// -1
						finger[realFingerID].PID = fingerID;
						finger[realFingerID].currentX = (int) event.getX(i);
						finger[realFingerID].currentY = (int) event.getY(i);
						nativeTouchScrStart(
								finger[realFingerID].currentX,
								finger[realFingerID].currentY);

						break;
					}
				}
			}
		}

		// Check each finger in the active finger list, to enable
		// nativeTouchScrStart and nativeTouchScrEnd
		switch (actionID) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_HOVER_EXIT:
			// A finger is removed
			int selectedFinger = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int fingerID = event.getPointerId(selectedFinger);
			done = false;
			for (int i = 0; i < MAX_FINGERS; i++) {
				// The lifted pointer is still part of the event, so the passes above kept its
				// slot; here its end is reported at the event's position and the slot is freed.
				if (finger[i].PID != -1)
					if (finger[i].PID == fingerID) {
						nativeTouchScrEnd(
								(int) event.getX(selectedFinger),
								(int) event.getY(selectedFinger));
						// Remove finger
						finger[i].reset();
					}
			}
			break;

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_HOVER_MOVE:
		case MotionEvent.ACTION_HOVER_ENTER:
			// A pointer still without a slot takes the first free one and is reported as a start.
			for (int i = 0; i < pointerCount; i++) {
				done = false;
				fingerID = event.getPointerId(i);
				for (int j = 0; j < MAX_FINGERS; j++) {
					if (finger[j].PID == fingerID) {
						done = true;
						break;
					}
				}
				if (!done) {
					for (int j = 0; j < MAX_FINGERS; j++) {
						if (finger[j].PID == -1) {// We set PID with -1
							finger[j].PID = fingerID;
							finger[j].currentX = (int) event.getX(i);
							finger[j].currentY = (int) event.getY(i);
								
							// Notify lib
							nativeTouchScrStart(
									finger[j].currentX,
									finger[j].currentY);
							break;
						}
					}
				}
			}

			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Before the engine is initialised, touches are returned unconsumed.
		if (!bInited)
			return false;
		
		// Touches on any other view are consumed without being forwarded.
		if (v != glViewWrapper)
			return true;
		
		// Touch handling is moved to the GL thread so the native touch calls run on the same
		// thread as nativeRun. The framework recycles the event once this returns, so the GL thread
		// reads a copy.
		glViewWrapper.queueEvent(new QueuedEvent(MotionEvent.obtain(event)));
		
		return true;
	}
	
	/**
	 * Carries the copied event to the GL thread. Exceptions raised while handling it are logged so
	 * they do not propagate into the GL thread.
	 */
	class QueuedEvent implements Runnable {
		
		final MotionEvent m;
		
		QueuedEvent(MotionEvent m) {
			this.m = m;
		}
		
		public final void run() {
			try {
				notifyTouch(m);
	        } catch (Exception e) {
				Log.e("Pasta", "touch failed", e);
			}
		}
	}
	
	public final void hideTextFieldAndKeyboard() {
	}
	
	public final void showTextFieldAndKeyboard() {
	}

	/**
	 * Called on the GL thread each frame. The first frame after a surface is sized creates and
	 * starts the engine there, so nativeCreate runs with the GL context current.
	 */
	public void onDrawFrame(GL10 gl10) {
		if (bSurfaceOkay) {
			
			if (!bInited) {
				this.nativeCreate();
				this.nativeStart();
				bInited = true;
			}
			
			this.nativeRun();
			
			if (!bRunning) {
				try {
					this.notify();
				} catch (Exception ex) {}
			}
		}
	}
	
	public void onSurfaceLost()
	{
		Log.i("Pasta", "onSurfaceLost");
	}

	/**
	 * The larger side is always passed as the width. A portrait 1080x1920 surface gives width 1920
	 * and height 1080. Engine creation is unlocked here; after that, later changes go through
	 * nativeUpdateSize.
	 */
	public void onSurfaceChanged(GL10 gl10, int width, int height) {
		Log.i("Pasta", String.format(
				"onSurfaceChanged(%s, %d, %d)", gl10, width, height));

		if (width > height) {
			this.nativeSetWidth(width);
			this.nativeSetHeight(height);

			android_internal_screen_width = width;
			android_internal_screen_height = height;
		} else {
			this.nativeSetWidth(height);
			this.nativeSetHeight(width);

			android_internal_screen_width = height;
			android_internal_screen_height = width;
		}

		bSurfaceOkay = true;
		if (bInited)
			this.nativeUpdateSize();
	}

	public final void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
		Log.i("Pasta", String.format(
				"onSurfaceCreated(%s, %s)", gl10, eglConfig));
	}

	/**
	 * Trackball events are consumed and ignored.
	 */
	public boolean onTrackballEvent(MotionEvent motionEvent) {
		return true;
	}
	
	/**
	 * Targets the first activity that resolves the view intent explicitly, so no chooser appears.
	 * When nothing resolves, the intent stays implicit. Failures from startActivity are printed
	 * rather than thrown.
	 */
	public final void openURLInBrowser(String url)
    {
        ComponentName cn = null;
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(viewIntent, 0);
        
        if (list.size() > 0)
        {
        	ResolveInfo rInfo = list.get(0);
        	cn = new ComponentName(rInfo.activityInfo.packageName, rInfo.activityInfo.name);
        }
        
        Intent browserIntent = new Intent();
		browserIntent.setAction(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		
		if (cn != null)
			browserIntent.setComponent(cn);		
			
		try
		{
			startActivity(browserIntent);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
    }
	
	/**
	 * Called from onCreate to fill the prop* fields that the social methods read.
	 */
	protected abstract void loadProperties();
	
	// Social
	public final void unlockAchievement(String achievementId)
	{		
		if (propSocialEnabled)
		{	
			switch (propSocialType)
			{
				case AMAZON:
				case GOOGLE:
					break;
			}
		}
	}
	
	public final void displayDashboard()
	{
		if (propSocialEnabled)
		{
			switch (propSocialType)
			{
				case AMAZON:
				case GOOGLE:
					break;
			}
		}
	}

	public final void showLeaderboard(String leaderboardId)
	{
		if (propSocialEnabled)
		{
			switch (propSocialType)
			{
				case AMAZON:
				case GOOGLE:
					break;
			}
		}
	}
	
	public final boolean shareScore(String leaderboardId, int score)
	{
		if (propSocialEnabled)
		{
			switch (propSocialType)
			{
				case AMAZON:
				case GOOGLE:
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Keycodes for 0 to 9 and for A to Z each form a contiguous range, so two range checks cover
	 * both.
	 */
	private final boolean isAlphaNumericKeyCode(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return true;
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) return true;
        return false;
    }
}
