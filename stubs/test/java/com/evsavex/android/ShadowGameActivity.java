/*
 * Stand-in for the game's native engine (libOpenAL-MOB, libogg, libvorbis, libpng2, libpang),
 * which is not rebuilt here: a Robolectric shadow, named in robolectric.properties, under which
 * loading the libraries does nothing and each native method of GameActivity only records its call
 * with its arguments, in order, in calls. No game logic.
 */
package com.evsavex.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity
{
	/** Every native call, as "name(arg, ...)", in order. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private boolean created;

	protected static void record(String name, Object... args)
	{
		String list = Arrays.toString(args);
		calls.add(name + "(" + list.substring(1, list.length() - 1) + ")");
	}

	@Implementation
	protected void nativeCreate()
	{
		created = true;
		record("nativeCreate");
	}

	@Implementation
	protected void nativeDestroy()
	{
		record("nativeDestroy");
	}

	@Implementation
	protected void nativePause()
	{
		record("nativePause");
	}

	@Implementation
	protected void nativeResume()
	{
		record("nativeResume");
	}

	/** Whether nativeCreate has run. */
	@Implementation
	protected boolean nativeInitDone()
	{
		record("nativeInitDone");
		return created;
	}

	@Implementation
	protected void nativeKeyDown(int joystick, int keyCode)
	{
		record("nativeKeyDown", joystick, keyCode);
	}

	@Implementation
	protected void nativeKeyUp(int joystick, int keyCode)
	{
		record("nativeKeyUp", joystick, keyCode);
	}

	@Implementation
	protected void nativeMotionEvent(int joystick, float x, float y)
	{
		record("nativeMotionEvent", joystick, x, y);
	}

	@Implementation
	protected boolean nativePressBack()
	{
		record("nativePressBack");
		return true;
	}

	@Implementation
	protected void nativeRun()
	{
		record("nativeRun");
	}

	@Implementation
	protected void nativeSetHeight(int height)
	{
		record("nativeSetHeight", height);
	}

	@Implementation
	protected void nativeSetLanguage(String language)
	{
		record("nativeSetLanguage", language);
	}

	@Implementation
	protected void nativeSetRootDirectory(String path)
	{
		record("nativeSetRootDirectory", path);
	}

	@Implementation
	protected void nativeSetWidth(int width)
	{
		record("nativeSetWidth", width);
	}

	@Implementation
	protected void nativeSetWritableDirectory(String path)
	{
		record("nativeSetWritableDirectory", path);
	}

	@Implementation
	protected void nativeStart()
	{
		record("nativeStart");
	}

	@Implementation
	protected void nativeStop()
	{
		record("nativeStop");
	}

	@Implementation
	protected void nativeTouchScrEnd(int x, int y)
	{
		record("nativeTouchScrEnd", x, y);
	}

	@Implementation
	protected void nativeTouchScrMove(int previousX, int previousY, int x, int y)
	{
		record("nativeTouchScrMove", previousX, previousY, x, y);
	}

	@Implementation
	protected void nativeTouchScrStart(int x, int y)
	{
		record("nativeTouchScrStart", x, y);
	}

	@Implementation
	protected void nativeUpdateSize()
	{
		record("nativeUpdateSize");
	}
}
