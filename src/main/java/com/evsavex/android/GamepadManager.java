/*
 * Sends gamepad key and joystick motion events from Android input devices to the native game. Each
 * device is bound to one of four joystick slots the first time it produces game input. A
 * per-device InputDeviceState is created lazily and cached by device id; it filters key codes and
 * records axis values. The input device listener callbacks add, drop or rebuild these cached
 * states. onResume registers the listener and onPause unregisters it, and the native side sees
 * joystick numbers 1 to 4, which are the slot index plus one.
 */
package com.evsavex.android;

import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

public class GamepadManager implements InputManager.InputDeviceListener
{
	private static final String TAG = "GamepadManager";

	/**
	 * Receives the nativeKeyDown, nativeKeyUp and nativeMotionEvent calls made for game input.
	 */
	private GameActivity activity;
	/**
	 * Slot table: entry i holds the device id bound to native joystick i + 1. An entry of 0 means
	 * the slot is free, so a device whose id is 0 is never bound: its input goes to the lowest free
	 * slot.
	 */
	private int[] joyDeviceIds = new int[4];
	private InputManager mInputManager;
	/**
	 * Cache of per-device state keyed by device id: getInputDeviceState fills it on first lookup,
	 * onInputDeviceRemoved drops entries and onInputDeviceChanged rebuilds them.
	 */
	private SparseArray<InputDeviceState> mInputDeviceStates;
	
	public GamepadManager(GameActivity activity)
	{
		this.activity = activity;
		mInputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
		mInputDeviceStates = new SparseArray<InputDeviceState>();
	}

	public void onResume()
	{
		// A null handler means the callbacks run on the calling thread's looper.
		mInputManager.registerInputDeviceListener(this, null);
		// Builds state for every device already connected, because the listener only reports
		// changes made after registration.
		int[] deviceIds = mInputManager.getInputDeviceIds();
		for (int i = 0; i < deviceIds.length; i++)
		{
			getInputDeviceState(deviceIds[i]);
		}
	}
	
	public void onPause()
	{
		mInputManager.unregisterInputDeviceListener(this);
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
        // A null state means the device id no longer resolves to an InputDevice, and the event is
        // reported as unhandled.
        InputDeviceState state = getInputDeviceState(event.getDeviceId());
        if (state != null)
        {
	        switch (event.getAction())
	        {
	        	case KeyEvent.ACTION_DOWN:
	        		// onKeyDown returns true for game keys even on auto-repeat, so a held button
	        		// sends nativeKeyDown again on each repeat.
	        		if (state.onKeyDown(event))
					{
	        			int deviceId = event.getDeviceId();
	        			int index = getJoyIndex(deviceId);
						// An unbound device claims the lowest free slot: with slots {7, 0, 0, 0},
						// device 9 gets index 1 and native code sees it as joystick 2.
						if (index == -1)
						{
							index = setJoyIndex(deviceId);
						}
						// All four slots belong to other devices, so input from a fifth gamepad is
						// reported as unhandled.
						if (index == -1)
						{
							return false;
						}
	                    activity.nativeKeyDown(index + 1 /* joy1 at index 0 */, event.getKeyCode());
	                    return true;
					}
					break;
	            case KeyEvent.ACTION_UP:
	            {
	            	// onKeyUp returns true for any game key even without a recorded press, so the
	            	// release still reaches native code.
	            	if (state.onKeyUp(event))
	            	{
	        			int deviceId = event.getDeviceId();
	        			int index = getJoyIndex(deviceId);
						if (index == -1)
						{
							index = setJoyIndex(deviceId);
						}
						if (index == -1)
						{
							return false;
						}
	            		activity.nativeKeyUp(index + 1 /* joy1 at index 0 */, event.getKeyCode());
	            		return true;
	            	}
	            	break;
	            }
	        }			
		}
		return false;
	}
	
	/**
	 * Linear search over the four slots; returns the slot index, not the joystick number, or -1 if
	 * the device holds no slot.
	 */
	private int getJoyIndex(int deviceId)
	{
		for (int i = 0; i < 4; ++i)
		{
			if (joyDeviceIds[i] == deviceId)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes deviceId into the first slot holding 0 and returns its index, or -1 if all four are
	 * taken. Callers only reach it after getJoyIndex failed, which keeps each device in at most
	 * one slot.
	 */
	private int setJoyIndex(int deviceId)
	{
		for (int i = 0; i < 4; ++i)
		{
			if (joyDeviceIds[i] == 0)
			{
				joyDeviceIds[i] = deviceId;
				return i;
			}
		}
		return -1;
	}

	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
        // Check that the event came from a joystick.
        if (isJoystick(event.getSource()) && (event.getAction() == MotionEvent.ACTION_MOVE))
        {
            InputDeviceState state = getInputDeviceState(event.getDeviceId());
            // onJoystickMotion always returns true, so this test only filters out a null state.
            if (state != null && state.onJoystickMotion(event))
            {
    			int deviceId = event.getDeviceId();
            	int index = getJoyIndex(deviceId);
				if (index == -1)
				{
					index = setJoyIndex(deviceId);
				}
				if (index == -1)
				{
					return false;
				}
                // Each axis is resolved on its own, with the hat (D-pad) read first and the stick
                // used only when the hat reads exactly 0. Example: hat X 0 with stick X 0.4 sends
                // x 0.4, while hat X -1 sends -1 whatever the stick reads.
                float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
                if (x == 0.0f) x = event.getAxisValue(MotionEvent.AXIS_X);
                float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
                if (y == 0.0f) y = event.getAxisValue(MotionEvent.AXIS_Y);
                activity.nativeMotionEvent(index + 1 /* joy1 at index 0 */, x, y);
                return true;
            }
        }
        return false;
	}
	
    /**
     * Returns the cached state or builds one from InputManager. When the id has no current device
     * it returns null and caches nothing, so a later call tries the lookup again.
     */
    private InputDeviceState getInputDeviceState(int deviceId)
    {
        InputDeviceState state = mInputDeviceStates.get(deviceId);
        if (state == null)
        {
            final InputDevice device = mInputManager.getInputDevice(deviceId);
            if (device == null)
            {
                return null;
            }
            state = new InputDeviceState(device);
            mInputDeviceStates.put(deviceId, state);
            Log.i("Pasta", "Device enumerated: " + state.mDevice);
        }
        return state;
    }

	@Override
	public void onInputDeviceAdded(int deviceId)
	{
		InputDeviceState state = getInputDeviceState(deviceId);
        // state is null if the device vanished before this callback.
        if (state != null)
            Log.i("Pasta", "Device added: " + state.mDevice);
	}

	@Override
	public void onInputDeviceRemoved(int deviceId)
	{
		// Reads the cache directly rather than through getInputDeviceState, so removing an
		// uncached device creates no state for it.
		InputDeviceState state = mInputDeviceStates.get(deviceId);
        if (state != null)
        {
            Log.i("Pasta", "Device removed: " + state.mDevice);
            mInputDeviceStates.remove(deviceId);
        }
	}
	
	@Override
	public void onInputDeviceChanged(int deviceId)
	{
        // Only cached devices are rebuilt. The old entry is removed first so that
        // getInputDeviceState asks InputManager again and picks up the device's new motion ranges.
        InputDeviceState state = mInputDeviceStates.get(deviceId);
        if (state != null)
        {
            mInputDeviceStates.remove(deviceId);
            state = getInputDeviceState(deviceId);
            if (state != null)
                Log.i(TAG, "Device changed: " + state.mDevice);
        }
	}

    private static boolean isJoystick(int source)
    {
        // Tests the joystick source-class bits, so a source that combines a joystick class with
        // other classes also matches.
        return (source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
    }

    /**
     * Per-device record of the joystick axes the device reports, their last read values, and a map
     * from key code to 1 (pressed) or 0 (released).
     */
    private static class InputDeviceState
    {
        private final InputDevice mDevice;
        private final int[] mAxes;
        private final float[] mAxisValues;
        private final SparseIntArray mKeys;

        public InputDeviceState(InputDevice device)
        {
            mDevice = device;
            List<InputDevice.MotionRange> ranges = device.getMotionRanges();
            // Two passes: the first counts joystick-class motion ranges to size the arrays
            // exactly, and the second fills mAxes in the same order. A device with no such ranges
            // gets zero-length arrays.
            int numAxes = 0;
            for (InputDevice.MotionRange range : ranges)
            {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                {
                	numAxes++;
                }
            }
            mAxes = new int[numAxes];
            mAxisValues = new float[numAxes];
            int i = 0;
            for (InputDevice.MotionRange range : ranges)
            {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                {
                    mAxes[i++] = range.getAxis();
                }
            }
            mKeys = new SparseIntArray();
        }

        public InputDevice getDevice()
        {
            return mDevice;
        }

        public int getAxisCount()
        {
            return mAxes.length;
        }

        public int getAxis(int index)
        {
            return mAxes[index];
        }

        public float getAxisValue(int index)
        {
            return mAxisValues[index];
        }

        public int getKeyCount()
        {
            return mKeys.size();
        }

        public int getKeyCode(int index)
        {
            return mKeys.keyAt(index);
        }

        public boolean isKeyPressed(int index)
        {
            return mKeys.valueAt(index) != 0;
        }

        public boolean onKeyDown(KeyEvent event)
        {
            final int keyCode = event.getKeyCode();
            if (isGameKey(keyCode))
            {
                // A repeat changes no state but is still reported as handled, so only the first
                // press writes 1.
                if (event.getRepeatCount() == 0)
                {
                    mKeys.put(keyCode, 1);
                }
                return true;
            }
            return false;
        }

        public boolean onKeyUp(KeyEvent event)
        {
            final int keyCode = event.getKeyCode();
            if (isGameKey(keyCode))
            {
                int index = mKeys.indexOfKey(keyCode);
                // A release for a key never seen going down adds no entry, so mKeys only holds
                // keys that have been pressed.
                if (index >= 0)
                {
                    mKeys.put(keyCode, 0);
                }
                return true;
            }
            return false;
        }

        public boolean onJoystickMotion(MotionEvent event)
        {
            for (int i = 0; i < mAxes.length; i++)
            {
                mAxisValues[i] = event.getAxisValue(mAxes[i]);
            }
            return true;
        }

        /**
         * D-pad keys and SPACE count as game keys, as does every code that
         * KeyEvent.isGamepadButton accepts; any other key is left unhandled.
         */
        private static boolean isGameKey(int keyCode)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                    return true;
                default:
                    return KeyEvent.isGamepadButton(keyCode);
            }
        }
    }
}
