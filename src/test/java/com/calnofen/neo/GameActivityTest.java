/*
 * Robolectric tests that launch GameActivity through an ActivityController and then call its music
 * and text methods directly. start() reads the activity's private music array by reflection, so
 * each test can check both player slots through Robolectric's MediaPlayer shadows: state, looping
 * and left volume. The controller drives the pause, resume and destroy steps that the music must
 * follow. The SDL stub logs key events instead of passing them to native code, so the back-press
 * test reads those logs. The raster tests use native graphics and inspect the returned pixels.
 */
package com.calnofen.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private MediaPlayer[] music;

	/** Starts GameActivity from the launcher's intent; the host's decoder stand-in takes any track. */
	@Before
	public void start() throws Exception {
		// Gives default media info for every data source, so the activity can set any track on a
		// shadowed player without that source being registered first.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		final Application app = RuntimeEnvironment.getApplication();
		// setup() runs create, start, resume and visible, so every test begins with a resumed
		// activity.
		controller = Robolectric.buildActivity(GameActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		activity = controller.get();
		// The tests depend on the private field's name and on it holding two slots, 0 and 1.
		final Field field = GameActivity.class.getDeclaredField("music");
		field.setAccessible(true);
		music = (MediaPlayer[]) field.get(activity);
	}

	@Test
	public void startsFromTheLauncher() {
		assertTrue(activity.isResumed());
		assertFalse(activity.isFinishing());
		assertEquals("Expedition", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
	}

	@Test
	public void backSendsEscapeDownThenUp() {
		ShadowLog.clear();
		activity.onBackPressed();
		final List<ShadowLog.LogItem> keys = ShadowLog.getLogsForTag("SDL");
		assertEquals(2, keys.size());
		// 111 is Android's KeyEvent.KEYCODE_ESCAPE, and the down event must come before the up
		// event.
		assertEquals("key down 111", keys.get(0).msg);
		assertEquals("key up 111", keys.get(1).msg);
	}

	/**
	 * Checks only the state, looping and left volume of a slot, with a tolerance of 1e-6.
	 */
	void assertPlayer(int slot, ShadowMediaPlayer.State state, float volume) {
		assertEquals(state, shadowOf(music[slot]).getState());
		assertTrue(music[slot].isLooping());
		assertEquals(volume, shadowOf(music[slot]).getLeftVolume(), 1e-6f);
	}

	@Test
	public void playsMusicInTwoSlots() {
		activity.playMusic(0, 2);
		// Playing into an occupied slot must end the old player, so the test keeps a reference to
		// it; 0.85 is the volume when musicVolume has not been called.
		final MediaPlayer replaced = music[0];
		activity.playMusic(0, 1);
		activity.playMusic(1, 2);
		assertPlayer(0, STARTED, 0.85f);
		assertPlayer(1, STARTED, 0.85f);
		assertEquals(END, shadowOf(replaced).getState());

		// An unknown track empties the slot and logs the failure as the latest entry under the
		// app's tag.
		activity.playMusic(1, 99);
		assertNull(music[1]);
		final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Expedition");
		assertEquals("Cannot play music 99", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void stopsMusic() {
		activity.playMusic(0, 1);
		final MediaPlayer mp = music[0];
		activity.stopMusic(0);
		assertEquals(END, shadowOf(mp).getState());
		assertNull(music[0]);
		// Stopping a slot that is already empty leaves it null without an error.
		activity.stopMusic(1);
		assertNull(music[1]);
	}

	@Test
	public void setsMusicVolume() {
		activity.playMusic(0, 1);
		activity.playMusic(1, 2);
		// The volume is a percentage that is clamped: 42 gives 0.42, 150 gives 1.0 and -5 gives
		// 0.0.
		activity.musicVolume(42);
		assertPlayer(0, STARTED, 0.42f);
		assertPlayer(1, STARTED, 0.42f);
		activity.musicVolume(150);
		assertPlayer(0, STARTED, 1.0f);
		activity.musicVolume(-5);
		assertPlayer(0, STARTED, 0.0f);
		// A player started later takes the current volume, 0.0, rather than 0.85.
		activity.playMusic(1, 1);
		assertPlayer(1, STARTED, 0.0f);
	}

	@Test
	public void pausesAndResumesMusic() {
		activity.playMusic(0, 1);
		controller.pause();
		assertPlayer(0, PAUSED, 0.85f);
		// Music started while paused stays PREPARED until resume starts it along with slot 0.
		activity.playMusic(1, 2);
		assertPlayer(1, PREPARED, 0.85f);
		controller.resume();
		assertPlayer(0, STARTED, 0.85f);
		assertPlayer(1, STARTED, 0.85f);
	}

	@Test
	public void exitReleasesMusic() {
		activity.playMusic(0, 1);
		activity.playMusic(1, 2);
		// Destroy nulls the slots, so the copy keeps the players whose END state is checked.
		final MediaPlayer[] players = music.clone();
		activity.finish();
		controller.pause().stop().destroy();
		assertEquals(END, shadowOf(players[0]).getState());
		assertEquals(END, shadowOf(players[1]).getState());
		assertNull(music[0]);
		assertNull(music[1]);
	}

	static Bitmap text(String text, int w, int h, int vAlign, boolean outline, int localeId) {
		// Text is 40 px, filled red and outlined blue, so the pixel checks can tell fill from
		// outline.
		return GameActivity.rasterText(text, w, h, 40, 0, vAlign, outline, Color.RED, Color.BLUE, 0, false, false, localeId);
	}

	/** Whether any pixel is exactly the colour. */
	static boolean has(Bitmap bitmap, int color) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// Requires an exact ARGB match, so anti-aliased edge pixels never count.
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
					// The scan goes row by row, so the first inked pixel gives the top row; -1
					// stays for a blank bitmap.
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
		// A width of 0 becomes 1 and a height of 5000 is capped at 2048.
		final Bitmap clamped = text("Hi", 0, 5000, 0, false, 0);
		assertEquals(1, clamped.getWidth());
		assertEquals(2048, clamped.getHeight());

		assertTrue(has(text("Hi", 120, 60, 0, true, 0), Color.BLUE));
		assertFalse(has(text("Hi", 120, 60, 0, false, 0), Color.BLUE));

		// vAlign 2 must put the top ink more than 40 px lower than vAlign 0 in a 120 px bitmap.
		assertTrue(ink(text("Hi", 120, 120, 2, false, 0))[0] > ink(text("Hi", 120, 120, 0, false, 0))[0] + 40);

		// Four lines of 40px overflow 60px: only locale ids above 0 shrink them.
		final int unshrunk = ink(text("M\nM\nM\nM", 200, 60, 0, false, 0))[1];
		final int shrunk = ink(text("M\nM\nM\nM", 200, 60, 0, false, 1))[1];
		// Integer division: an unshrunk edge of 90 requires shrunk to be below 60.
		assertTrue(unshrunk + " vs " + shrunk, shrunk < unshrunk * 2 / 3);
	}
}
