// Stand-in for SDL2's Java activity: no registry serves it, and SDL's native side and the
// native game are not part of this project. It holds only what GameActivity uses.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
	protected String[] getLibraries() {
		return new String[0];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (final String lib : getLibraries()) {
			try {
				System.loadLibrary(lib);
			} catch (UnsatisfiedLinkError e) {
				// A failed load is only logged here, while SDL's own activity shows an error
				// dialog and finishes.
				Log.w("SDL", "Cannot load library " + lib);
			}
		}
	}

	/** Hands a key press to the game; with no native side here, it is logged. */
	public static void onNativeKeyDown(int keycode) {
		Log.i("SDL", "key down " + keycode);
	}

	/** Hands a key release to the game; with no native side here, it is logged. */
	public static void onNativeKeyUp(int keycode) {
		Log.i("SDL", "key up " + keycode);
	}
}
