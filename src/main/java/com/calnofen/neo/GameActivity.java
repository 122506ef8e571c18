package com.calnofen.neo;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * Music playback and text rasterization for the native game on top of the SDL2 activity.
 */
public final class GameActivity extends SDLActivity {
	/**
	 * Two music slots, one MediaPlayer each. Every slot access happens while holding
	 * the monitor.
	 */
	private final MediaPlayer[] music = new MediaPlayer[2];
	/** Current music volume, applied to each new player. */
	private float musicVolume = 0.85f;
	/** Set while the app is paused: players created afterwards start paused. */
	private boolean paused;

	@Override
	protected String[] getLibraries() {
		return new String[] { "SDL2", "main" };
	}

	@Override
	public void onBackPressed() {
		// Back is forwarded to the game as Escape
		onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
		onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
	}

	// -- Music -----------------------------------------------------------------

	public synchronized void playMusic(int slot, int id) {
		stopMusic(slot);
		final MediaPlayer mp = new MediaPlayer();
		// Stream straight from the APK asset.
		try (AssetFileDescriptor afd = getAssets().openFd("sound/bgm/" + id + ".wav")) {
			mp.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mp.setLooping(true);
			mp.setVolume(musicVolume, musicVolume);
			mp.prepare();
			// The slot is set before start() so that if start() throws, the catch releases that
			// player and clears the slot.
			music[slot] = mp;
			if (!paused) {
				mp.start();
			}
		} catch (IOException | RuntimeException e) {
			mp.release();
			music[slot] = null;
			Log.e("Expedition", "Cannot play music " + id, e);
		}
	}

	public synchronized void stopMusic(int slot) {
		final MediaPlayer mp = music[slot];
		if (mp == null) {
			return;
		}
		mp.release();
		music[slot] = null;
	}

	public synchronized void musicVolume(int percent) {
		// Percent is clamped to 0..100 before scaling, so 150 gives 1.0 and 42 gives 0.42.
		musicVolume = Math.max(0, Math.min(100, percent)) / 100.0f;
		for (final MediaPlayer mp : music) {
			if (mp != null) {
				mp.setVolume(musicVolume, musicVolume);
			}
		}
	}

	@Override
	protected void onPause() {
		synchronized (this) {
			paused = true;
			for (final MediaPlayer mp : music) {
				if (mp != null && mp.isPlaying()) {
					mp.pause();
				}
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		synchronized (this) {
			paused = false;
			for (final MediaPlayer mp : music) {
				if (mp != null) {
					// This also starts players that playMusic prepared while paused.
					mp.start();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopMusic(0);
		stopMusic(1);
		// On a real exit, tear the process down outright.
		if (isFinishing()) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	// -- Text rasterization ----------------------------------------------------

	/**
	 * Rasterizes text into an ARGB_8888 bitmap of the given size, optionally with an
	 * outline drawn beneath the fill.
	 */
	public static Bitmap rasterText(String text, int maxWidth, int maxHeight, float pixelHeight, int align, int vAlign,
			boolean outline, int color, int outlineColor, float linePitch, boolean bold, boolean extraLineSpacing, int localeId)
	{
		// Clamp each side to 1..2048
		final int width = Math.max(1, Math.min(maxWidth, 2048));
		// A size of 0 becomes 1, and 5000 becomes 2048.
		final int height = Math.max(1, Math.min(maxHeight, 2048));
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);

		final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
		paint.setTextSize(pixelHeight);
		// 1 centers, 2 uses the opposite edge, and any other value uses the normal edge.
		final Layout.Alignment alignment = align == 1 ? Layout.Alignment.ALIGN_CENTER : align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;

		// Text locale (0 JP, 1 EN, 2 TW) selects the matching regional glyphs.
		if (localeId >= 0) {
			paint.setTextLocale(localeId == 2 ? Locale.TRADITIONAL_CHINESE : localeId == 1 ? Locale.ENGLISH : Locale.JAPANESE);
		}

		// For locale ids above 0, a block taller than the bitmap is laid out again with
		// the font shrunk by 10%, at most 8 times.
		StaticLayout layout;
		for (int shrink = 0; ; shrink++) {
			// Each line advances by linePitch, so the difference from the font spacing is added as
			// extra spacing. For example, a linePitch of 30 with a font spacing of 24 adds 6. The
			// extraLineSpacing flag adds one full font spacing on top. This is recomputed on every
			// pass because shrinking changes the font spacing.
			final float extra = (linePitch > 0.0f ? linePitch - paint.getFontSpacing() : 0.0f)
					+ (extraLineSpacing ? paint.getFontSpacing() : 0.0f);
			layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
					.setAlignment(alignment)
					.setIncludePad(false)
					.setLineSpacing(extra, 1.0f)
					.build();
			// Locale ids 0 and below never shrink. After eight shrinks the size is 0.9^8 ≈ 0.43 of
			// the original, so 40px ends near 17.2px.
			if (localeId <= 0 || layout.getHeight() <= height || shrink == 8) {
				break;
			}
			paint.setTextSize(paint.getTextSize() * 0.9f);
		}
		// Vertical anchor per vAlign (0 top, 1 center, 2 bottom); a block that still
		// overflows stays anchored at the top.
		float dy;
		if (vAlign == 1) {
			dy = (height - layout.getHeight()) / 2.0f;
		} else if (vAlign == 2) {
			dy = height - layout.getHeight();
		} else {
			dy = 0.0f;
		}
		canvas.translate(0.0f, Math.max(0.0f, dy));
		// The outline is drawn first so the fill covers the inner half of the 3px stroke, leaving
		// about 1.5px visible around each glyph.
		if (outline) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(3.0f);
			paint.setColor(outlineColor);
			layout.draw(canvas);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		layout.draw(canvas);
		return bitmap;
	}
}
