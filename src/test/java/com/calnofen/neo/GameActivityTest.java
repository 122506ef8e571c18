package com.calnofen.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	static GameActivity start() {
		final Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(GameActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	@Test
	public void startsFromTheLauncher() {
		final GameActivity activity = start();
		assertTrue(activity.isResumed());
		assertFalse(activity.isFinishing());
		assertEquals("Expedition", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
	}

	@Test
	public void backSendsEscapeDownThenUp() {
		final GameActivity activity = start();
		ShadowLog.clear();
		activity.onBackPressed();
		final List<String> keys = new ArrayList<>();
		for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
			keys.add(item.msg);
		}
		assertEquals(List.of("key down 111", "key up 111"), keys);
	}

	static Bitmap text(String text, int w, int h, int vAlign, boolean outline, int localeId) {
		return GameActivity.rasterText(text, w, h, 40, 0, vAlign, outline, Color.RED, Color.BLUE, 0, false, false, localeId);
	}

	/** Whether any pixel is exactly the colour. */
	static boolean has(Bitmap bitmap, int color) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	/** The top row and the rightmost column that hold ink. */
	static int[] ink(Bitmap bitmap) {
		final int[] edge = { -1, -1 };
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
					edge[0] = edge[0] < 0 ? y : edge[0];
					edge[1] = Math.max(edge[1], x);
				}
			}
		}
		return edge;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rastersText() {
		final Bitmap bitmap = text("Hi", 120, 60, 0, false, 0);
		assertEquals(120, bitmap.getWidth());
		assertEquals(60, bitmap.getHeight());
		assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
		assertTrue(has(bitmap, Color.RED));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rasterRules() {
		final Bitmap clamped = text("Hi", 0, 5000, 0, false, 0);
		assertEquals(1, clamped.getWidth());
		assertEquals(2048, clamped.getHeight());

		assertTrue(has(text("Hi", 120, 60, 0, true, 0), Color.BLUE));
		assertFalse(has(text("Hi", 120, 60, 0, false, 0), Color.BLUE));

		assertTrue(ink(text("Hi", 120, 120, 2, false, 0))[0] > ink(text("Hi", 120, 120, 0, false, 0))[0] + 40);

		// Four lines of 40px overflow 60px: only locale ids above 0 shrink them.
		final int unshrunk = ink(text("M\nM\nM\nM", 200, 60, 0, false, 0))[1];
		final int shrunk = ink(text("M\nM\nM\nM", 200, 60, 0, false, 1))[1];
		assertTrue(unshrunk + " vs " + shrunk, shrunk < unshrunk * 2 / 3);
	}
}
