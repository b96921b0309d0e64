/*
 * Builds a three-step guided tour entirely in code: a welcome page with a studio photo and effect
 * demo, a sound lab comparing effects per instrument, and a melodies page with a swipeable room
 * gallery. `show` rebuilds the tab strip and scrolling content for one step and nulls the per-step
 * widget fields, so `refresh` and the progress poller can tell which widgets exist. `play` streams
 * a bundled OGG asset through a single MediaPlayer while holding transient audio focus, and `stop`
 * releases both and resets the display. A nested Waveform view draws peak amplitudes read from a
 * JSON asset under the same key as the clip, colouring the bars already played. `view`, `previous`
 * and `stop` are the entry points left to the host.
 */
package com.bratetra.studiopro;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Guided first launch, bundled sound laboratory and melodies. */
final class StudioTour {
	private static final int INK = 0xFF0C1118, CARD = 0xFF1A2530, SURFACE = 0xFF151E28, EDGE = 0xFF394654;
	private static final int SOFT = 0xFFC8D0DA, WHITE = 0xFFFFF3E5, AMBER = 0xFFFFB668;
	private static final String[] STEPS = {"Apresentação", "Efeitos", "Melodias"};
	private static final String[] INSTRUMENTS = {"Piano", "Guitarra", "Baixo", "Bateria"};
	private static final String[] EFFECTS = {"Sem efeito", "Delay", "Saturação", "Compressão", "Reverb"};
	/**
	 * Display order of effect buttons in the lab; entries are indexes into EFFECTS, so with three
	 * columns the rows read Sem efeito, Reverb, Delay and then Saturação, Compressão.
	 */
	private static final int[] EFFECT_ORDER = {0, 4, 1, 2, 3};
	private static final String[] SONGS = {"Luz de fim de tarde", "Noite em fita", "Janela aberta"};
	private static final String[] DETAILS = {"Teclado e baixo · 86 BPM", "Guitarra e bateria · 106 BPM", "Teclas e cordas · 74 BPM"};
	private static final String[] PHOTOS = {"controle", "bateria", "voz", "teclas"};
	private static final String[] ROOMS = {"Sala de controle", "Sala de gravação", "Cabine de voz", "Estúdio de teclas"};
	/**
	 * Shared by the focus request and every MediaPlayer, so focus and playback declare the same
	 * usage.
	 */
	private static final AudioAttributes DEMO_AUDIO = new AudioAttributes.Builder()
		.setUsage(AudioAttributes.USAGE_MEDIA)
		.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

	private final Activity activity;
	private final LinearLayout root, content, tabs;
	private final ScrollView scroll;
	/**
	 * Decoded bitmaps keyed by asset id, kept for the life of this object; failed decodes are not
	 * stored, so they are retried on the next request.
	 */
	private final HashMap<String, Bitmap> photos = new HashMap<>();
	/**
	 * Maps a clip key to a JSON array of peak amplitudes; it becomes an empty object when the
	 * asset can't be read, and waveforms then draw nothing.
	 */
	private final JSONObject peakData;
	private final AudioManager audio;
	private final AudioFocusRequest focus;
	private final Runnable openBanks, openMidi;
	/**
	 * The current player; listeners compare their player against this field to ignore callbacks
	 * from players already replaced.
	 */
	private MediaPlayer player;
	/**
	 * Key of the clip loading or playing, or null; `prepared` turns true only once that clip has
	 * started.
	 */
	private String playing;
	private boolean prepared, focusHeld;
	/**
	 * `welcomeEffect` and `effect` are kept apart so the welcome and lab selections don't
	 * overwrite each other; `room` is never reset by `show`, so the gallery reopens on the last
	 * room.
	 */
	private int step, welcomeEffect, instrument, effect, room;
	private TextView caption, feedback;
	private Button playFx;
	private Waveform waveform;
	private ImageView gallery;
	/**
	 * `show` nulls these arrays; `effects` is sized to all effects but the welcome card fills only
	 * three slots, so it can hold nulls.
	 */
	private Button[] dots, songs, instruments, effects;

	StudioTour(Activity activity, Runnable onEnter, Runnable openBanks, Runnable openMidi) {
		this.activity = activity;
		this.openBanks = openBanks;
		this.openMidi = openMidi;
		audio = activity.getSystemService(AudioManager.class);
		// Any negative focus change is a loss, transient or permanent, and stops playback instead
		// of ducking it.
		focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
			.setAudioAttributes(DEMO_AUDIO).setOnAudioFocusChangeListener(change -> {
				if (change < 0) stop();
			}).build();
		// Loaded before any view is built, because Waveform reads it as soon as `refresh` runs.
		peakData = loadPeaks();

		root = column(); root.setBackgroundColor(INK); root.setPadding(dp(17), dp(8), dp(17), dp(9));
		// From API 35 the padding is recomputed from system bar and cutout insets; the base values
		// here must match the ones set just above.
		if (Build.VERSION.SDK_INT >= 35) root.setOnApplyWindowInsetsListener((view, inset) -> {
			Insets bars = inset.getInsets(WindowInsets.Type.systemBars()
				| WindowInsets.Type.displayCutout());
			root.setPadding(dp(17) + bars.left, dp(8) + bars.top,
				dp(17) + bars.right, dp(9) + bars.bottom);
			return inset;
		});
		LinearLayout header = row();
		ImageView brand = new ImageView(activity); brand.setImageResource(activity.getApplicationInfo().icon);
		brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// Double-brace subclass used only to set the right margin inline.
		header.addView(brand, new LinearLayout.LayoutParams(dp(43), dp(43)) {{ rightMargin = dp(11); }});
		TextView title = label("Studio Pro Newtime", 21, WHITE, true); title.setAccessibilityHeading(true);
		header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
		root.addView(header, spacing(-1, -2, 0, 0, 0, 8));
		tabs = row(); tabs.setPadding(dp(3), 0, dp(3), 0);
		tabs.setBackground(shape(SURFACE, 12, EDGE));
		root.addView(tabs);
		scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false);
		content = column(); content.setPadding(0, dp(10), 0, dp(10));
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		Button enter = button("Entrar no estúdio  →", onEnter);
		enter.setTextSize(15); enter.setMinHeight(dp(46));
		GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
			new int[]{0xFFFFCA89, 0xFFF39543});
		glow.setCornerRadius(dp(13)); enter.setTextColor(INK);
		enter.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220C1118), glow, null));
		root.addView(enter, spacing(-1, -2, 0, 4, 0, 0));
		// `step` already starts at 0, but the tab strip is still empty, so the guard in `show`
		// lets this first build through.
		show(0);
	}

	View view() { return root; }
	/**
	 * Returns false on the first step so the host can handle back navigation itself.
	 */
	boolean previous() { if (step == 0) return false; show(step - 1); return true; }
	/**
	 * Can be called with nothing playing; it then only resets state and refreshes the buttons.
	 */
	void stop() {
		if (waveform != null) waveform.removeCallbacks(updateProgress);
		// The field is cleared before release so any late callback from the old player fails the
		// identity checks in `play`.
		MediaPlayer old = player; player = null; playing = null; prepared = false;
		if (old != null) old.release();
		if (focusHeld) audio.abandonAudioFocusRequest(focus);
		focusHeld = false;
		if (waveform != null) waveform.progress(0f);
		refresh();
	}

	private void show(int next) {
		// Tapping the tab already shown does nothing; an empty tab strip means nothing has been
		// built yet.
		if (step == next && tabs.getChildCount() > 0) return;
		// Stopping first ends playback from the old step and lets its refresh run while the old
		// widgets still exist.
		stop(); step = next; tabs.removeAllViews(); content.removeAllViews();
		// Nulling these is how `refresh` and `updateProgress` know the current step; gallery,
		// caption and dots are only touched on the melodies step.
		feedback = null; playFx = null; waveform = null; songs = null; instruments = null; effects = null;
		for (int i = 0; i < STEPS.length; i++) {
			int wanted = i; Button tab = button(STEPS[i], () -> show(wanted));
			tab.setTextSize(12); style(tab, i == step); share(tabs, tab);
		}
		if (step == 0) welcome(); else if (step == 1) soundLab(); else melodies();
		scroll.scrollTo(0, 0);
	}

	private void welcome() {
		FrameLayout cover = new FrameLayout(activity);
		cover.setBackground(shape(SURFACE, 18, EDGE)); cover.setClipToOutline(true);
		ImageView studio = photo("teclas"); studio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		cover.addView(studio, new FrameLayout.LayoutParams(-1, -1));
		cover.addView(new StudioOpening(activity), new FrameLayout.LayoutParams(-1, -1));
		// Cover height is 45% of screen height clamped to 205–352 dp: 640 dp gives 288, 400 gives
		// 180 raised to 205, and 900 gives 405 capped at 352.
		int vertical = activity.getResources().getConfiguration().screenHeightDp;
		TextView headline = label("Seu estúdio,\npronto para tocar.", vertical < 480 ? 24 : 32, WHITE, true);
		headline.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
		headline.setLetterSpacing(-.025f);
		headline.setAccessibilityHeading(true);
		FrameLayout.LayoutParams title = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
		title.setMargins(dp(15), dp(11), dp(15), 0); cover.addView(headline, title);
		content.addView(cover, new LinearLayout.LayoutParams(-1,
			dp(Math.max(205, Math.min(352, vertical * .45f)))));
		add(sampleCard(true), 10);
		LinearLayout links = row();
		share(links, feature("Bancos SF2", "Seus timbres salvos", openBanks));
		share(links, feature("Controle MIDI", "USB e Bluetooth", openMidi)); add(links, 9);
		refresh();
	}

	private View feature(String name, String detail, Runnable action) {
		LinearLayout card = column(); card.setGravity(Gravity.CENTER_VERTICAL);
		card.setPadding(dp(12), dp(9), dp(12), dp(9)); card.setMinimumHeight(dp(61));
		card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x25FFB668),
			shape(SURFACE, 12, EDGE), null));
		card.addView(label(name + "  ›", 14, AMBER, true));
		card.addView(label(detail, 12, SOFT, false), spacing(-1, -2, 0, 3, 0, 0));
		card.setContentDescription(name + ". " + detail); card.setOnClickListener(view -> action.run());
		return card;
	}

	private void soundLab() {
		TextView title = label("Laboratório de efeitos", 26, WHITE, true);
		title.setAccessibilityHeading(true); content.addView(title);
		add(label("Escolha um instrumento e compare a mesma frase com cada efeito.", 14, SOFT, false), 4);
		LinearLayout setup = column(); setup.setPadding(dp(10), dp(8), dp(10), dp(8));
		setup.setBackground(shape(SURFACE, 14, EDGE));
		setup.addView(label("Instrumento", 14, AMBER, true), spacing(-1, -2, 4, 0, 0, 5));
		choices(setup, instruments = new Button[INSTRUMENTS.length], INSTRUMENTS,
			new int[]{0, 1, 2, 3}, 2, value -> { instrument = value; play(fxKey(), false); });
		add(setup, 11); add(sampleCard(false), 10); refresh();
	}

	private View sampleCard(boolean intro) {
		LinearLayout deck = column(); deck.setPadding(dp(11), dp(11), dp(11), dp(10));
		deck.setBackground(shape(SURFACE, 16, EDGE));
		TextView title = label(intro ? "Experimente os efeitos" : "Ouça a diferença", 19, WHITE, true);
		title.setAccessibilityHeading(true); deck.addView(title, spacing(-1, -2, 3, 0, 0, 2));
		LinearLayout deckRow = row();
		// The main button toggles: with `sameStops` true, a second tap on the playing clip stops
		// it.
		playFx = button("▶", () -> play(fxKey(), true)); playFx.setTextSize(19);
		style(playFx, true);
		deckRow.addView(playFx, spacing(dp(50), dp(50), 2, 0, 10, 0));
		waveform = new Waveform(); waveform.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		deckRow.addView(waveform, new LinearLayout.LayoutParams(0, dp(43), 1));
		deck.addView(deckRow, spacing(-1, -2, 0, 5, 0, 2));
		effects = new Button[EFFECTS.length];
		// The welcome card offers only no effect, Reverb and Delay; buttons are stored by effect
		// value, so `effects[2]` and `effects[3]` stay null there.
		choices(deck, effects, EFFECTS, intro ? new int[]{0, 4, 1} : EFFECT_ORDER, 3,
			value -> { if (intro) welcomeEffect = value; else effect = value; play(fxKey(), false); });
		feedback = label("", 12, SOFT, false); feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		deck.addView(feedback, spacing(-1, -2, 3, 3, 0, 0));
		return deck;
	}

	/**
	 * Lays out `values` in rows of `columns` equal-width buttons, so five values in three columns
	 * give rows of three and two. `stored` is indexed by value, not position, so it must be longer
	 * than the largest value.
	 */
	private void choices(LinearLayout host, Button[] stored, String[] labels, int[] values,
			int columns, IntConsumer chosen) {
		for (int start = 0; start < values.length; start += columns) {
			LinearLayout selectionRow = row();
			for (int index = start; index < Math.min(start + columns, values.length); index++) {
				int value = values[index];
				share(selectionRow, stored[value] = button(labels[value], () -> chosen.accept(value)));
			}
			host.addView(selectionRow);
		}
	}

	private void melodies() {
		TextView headline = label("Melodias e estúdios", 26, WHITE, true);
		headline.setAccessibilityHeading(true); content.addView(headline);
		add(label("Ouça três arranjos originais e conheça as salas na galeria.", 14, SOFT, false), 4);
		gallery = photo(PHOTOS[room]); gallery.setBackground(shape(SURFACE, 15, EDGE));
		gallery.setClipToOutline(true); content.addView(gallery, spacing(-1, dp(172), 0, 12, 0, 0));
		// A tap advances to the next room and wraps from the last to the first.
		gallery.setOnClickListener(view -> setRoom((room + 1) % PHOTOS.length));
		// A horizontal move of more than 30 dp counts as a swipe: moving left goes forward, moving
		// right goes back. Adding length − 1 avoids a negative modulo, so room 0 goes to (0 + 3) %
		// 4 = 3. Returning true consumes the release so the click doesn't also fire.
		gallery.setOnTouchListener(new View.OnTouchListener() {
			private float start;
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) start = event.getX();
				if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.abs(event.getX() - start) > dp(30)) {
					int direction = event.getX() < start ? 1 : PHOTOS.length - 1;
					setRoom((room + direction) % PHOTOS.length); return true;
				}
				return false;
			}
		});
		LinearLayout selector = row();
		caption = label("", 13, WHITE, true);
		selector.addView(caption, new LinearLayout.LayoutParams(0, -2, 1));
		dots = new Button[PHOTOS.length];
		for (int i = 0; i < dots.length; i++) {
			int wanted = i; Button dot = button("•", () -> setRoom(wanted));
			dot.setContentDescription(ROOMS[i]);
			selector.addView(dot, spacing(dp(44), dp(46), 2, 3, 0, 3)); dots[i] = dot;
		}
		// Called only after the caption and dots exist, because `setRoom` updates both.
		content.addView(selector); setRoom(room);
		songs = new Button[SONGS.length];
		for (int i = 0; i < songs.length; i++) {
			LinearLayout lane = row();
			lane.setPadding(dp(12), dp(4), dp(6), dp(4));
			lane.setBackground(shape(SURFACE, 12, EDGE));
			LinearLayout copy = column();
			copy.addView(label(SONGS[i], 15, WHITE, true));
			copy.addView(label(DETAILS[i], 12, SOFT, false));
			lane.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
			int song = i;
			// Key "melodia-i" selects the asset tour/melodia-i.ogg; a second tap on the playing
			// song stops it.
			songs[i] = button("▶", () -> play("melodia-" + song, true));
			lane.addView(songs[i], new LinearLayout.LayoutParams(dp(48), dp(48)));
			add(lane, 7);
		}
		feedback = label("", 12, SOFT, false); content.addView(feedback); refresh();
	}

	private void setRoom(int next) {
		// `bitmap` returns null when the photo can't be decoded, which leaves the gallery empty.
		room = next; gallery.setImageBitmap(bitmap(PHOTOS[room]));
		gallery.setContentDescription(ROOMS[room] + ". Toque para avançar.");
		caption.setText(ROOMS[room]);
		for (int i = 0; i < dots.length; i++) style(dots[i], i == room);
	}
	/**
	 * If the key is already playing, a toggle stops it and any other caller leaves it alone.
	 * Otherwise the old clip is stopped and focus is requested. Without an AudioManager the clip
	 * plays with no focus.
	 */
	private void play(String key, boolean sameStops) {
		if (key.equals(playing)) { if (sameStops) stop(); return; }
		stop();
		if (audio != null) {
			focusHeld = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			if (!focusHeld) { audioError("Áudio em uso. Tente novamente."); return; }
		}

		// `openFd` only works for assets stored uncompressed; otherwise it throws and the error
		// message is shown.
		try (AssetFileDescriptor source = activity.getAssets().openFd("tour/" + key + ".ogg")) {
			// `player` and `playing` are set before preparing so `refresh` shows "Preparando" and
			// the identity checks in the listeners work.
			MediaPlayer next = new MediaPlayer(); player = next; playing = key;
			next.setAudioAttributes(DEMO_AUDIO);
			next.setDataSource(source.getFileDescriptor(), source.getStartOffset(),
				source.getLength());
			next.setOnPreparedListener(ready -> {
				// Ignores a prepare that finishes after this player was replaced or stopped.
				if (ready != player) return;
				try {
					ready.start(); prepared = true; refresh();
					// Starts the progress poll, which reschedules itself while the clip plays.
					if (waveform != null) waveform.post(updateProgress);
				} catch (RuntimeException failed) {
					audioError("O áudio da demonstração está indisponível."); return;
				}
			});
			// Completion goes through `stop`, which releases focus and resets the toggle and
			// waveform.
			next.setOnCompletionListener(done -> { if (done == player) stop(); });
			next.setOnErrorListener((broken, what, extra) -> {
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				if (broken == player) audioError("O áudio da demonstração está indisponível."); return true;
			});
			// This refresh switches the button to stop and the feedback to "Preparando" while the
			// clip loads.
			next.prepareAsync(); refresh();
		} catch (IOException | RuntimeException unavailable) {
			// Also catches MediaPlayer state errors; `audioError` then releases whatever player
			// and focus were already taken.
			audioError("O áudio da demonstração está indisponível.");
		}
	}

	private void audioError(String message) {
		// `stop` runs first because its refresh rewrites or clears the feedback text; the message
		// is set afterwards so it survives.
		stop();
		if (feedback != null) feedback.setText(message);
	}

	/**
	 * The welcome page always uses instrument 0, so its Reverb demo is "fx-0-4", and Baixo with
	 * Reverb in the lab is "fx-2-4". The same key names the audio asset and its peak entry.
	 */
	private String fxKey() { return step == 0 ? "fx-0-" + welcomeEffect : "fx-" + instrument + "-" + effect; }
	/**
	 * Polls every 45 ms while a clip is prepared and stops rescheduling once the player is gone;
	 * `stop` also removes any pending run. An unknown duration skips the update but keeps polling.
	 */
	private final Runnable updateProgress = new Runnable() {
		public void run() {
			if (!prepared || player == null) return;
			if (waveform == null) return;
			int length = player.getDuration();
			if (length > 0) waveform.progress((float) player.getCurrentPosition() / length);
			waveform.postDelayed(this, 45);
		}
	};

	/**
	 * Steps with the effect deck update through the first branch and the melodies step through the
	 * second; when neither set of widgets exists it does nothing.
	 */
	private void refresh() {
		if (playFx != null) {
			int selected = step == 0 ? welcomeEffect : effect;
			if (instruments != null) for (int i = 0; i < instruments.length; i++)
				style(instruments[i], i == instrument);
			for (int i = 0; i < effects.length; i++) if (effects[i] != null)
				style(effects[i], i == selected);
			// `showPeaks` reloads only when the key changes, so refreshes during playback keep the
			// progress.
			if (waveform != null) waveform.showPeaks(fxKey());
			boolean active = fxKey().equals(playing);
			playFx.setText(active ? "■" : "▶");
			playFx.setContentDescription(active ? "Parar demonstração" : "Ouvir demonstração");
			// For example, the lab with Guitarra and Reverb ready reads "Guitarra · Reverb ·
			// Tocando".
			feedback.setText((step == 0 ? INSTRUMENTS[0] : INSTRUMENTS[instrument]) + " · " + EFFECTS[selected]
				+ (active ? prepared ? " · Tocando" : " · Preparando" : ""));
		} else if (songs != null) {
			for (int i = 0; i < songs.length; i++) {
				boolean active = ("melodia-" + i).equals(playing);
				songs[i].setText(active ? "■" : "▶");
				songs[i].setContentDescription((active ? "Parar " : "Ouvir ") + SONGS[i]);
				style(songs[i], active);
			}
			// Cleared on every refresh; `audioError` writes its message after this runs.
			feedback.setText("");
		}
	}

	/**
	 * Any read or parse failure yields an empty object, so the tour still opens without waveforms.
	 */
	private JSONObject loadPeaks() {
		try (InputStream stream = activity.getAssets().open("tour/fx-peaks.json")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			AudioFiles.copy(stream, bytes, 32 * 1024);
			return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception ignored) { return new JSONObject(); }
	}

	private final class Waveform extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float[] peaks = new float[0];
		private String track;
		private float played;
		Waveform() { super(StudioTour.this.activity); }
		void showPeaks(String key) {
			// Without this guard, every refresh during playback would reset the drawn progress to
			// zero.
			if (key.equals(track)) return;
			track = key;
			JSONArray values = peakData.optJSONArray(key);
			peaks = new float[values == null ? 0 : values.length()];
			for (int i = 0; i < peaks.length; i++) peaks[i] = (float) values.optDouble(i);
			progress(0f);
		}
		/**
		 * Clamps to the range 0–1 and redraws.
		 */
		void progress(float value) { played = Math.max(0f, Math.min(1f, value)); invalidate(); }
		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int count = peaks.length; if (count == 0) return;
			// Each peak gets an equal horizontal slot with its bar centred in it, stroked at about
			// half the slot width and at least 0.8 px.
			float middle = getHeight() / 2f, step = getWidth() / (float) count;
			paint.setStrokeWidth(Math.max(.8f, step * .49f)); paint.setStrokeCap(Paint.Cap.ROUND);
			for (int i = 0; i < count; i++) {
				// Bars reach at most 86% of half the height and never less than 1 dp, so silent
				// peaks still show.
				float height = Math.max(dp(1), peaks[i] * middle * .86f);
				// A bar counts as played once its end passes the progress: 100 peaks at 0.255 give
				// 25.5, so bars 0–24 are amber.
				paint.setColor(i + 1 <= played * count ? AMBER : 0xFF9C7B64);
				float x = step * (i + .5f); canvas.drawLine(x, middle - height, x, middle + height, paint);
			}
		}
	}

	private ImageView photo(String id) {
		ImageView view = new ImageView(activity); view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setImageBitmap(bitmap(id)); return view;
	}
	private Bitmap bitmap(String id) {
		// Photos are decoded once and reused from the cache.
		Bitmap cached = photos.get(id); if (cached != null) return cached;
		try (InputStream stream = activity.getAssets().open("tour/" + id + ".jpg")) {
			cached = BitmapFactory.decodeStream(stream);
			if (cached != null) photos.put(id, cached);
		} catch (IOException ignored) {}
		return cached;
	}

	private GradientDrawable shape(int color, int radius, int stroke) {
		GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
		// A stroke colour of 0 means no border.
		drawable.setCornerRadius(dp(radius)); if (stroke != 0) drawable.setStroke(dp(1), stroke);
		return drawable;
	}
	private void style(Button button, boolean selected) {
		// Each call builds a new background, so selection state is shown by replacing the
		// drawable.
		GradientDrawable face = shape(selected ? 0xFF3D2A1F : CARD, 9, selected ? AMBER : EDGE);
		button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x28FFB668), face, null));
		button.setTextColor(selected ? AMBER : WHITE); button.setSelected(selected);
	}
	private Button button(String caption, Runnable action) {
		Button button = new Button(activity); button.setAllCaps(false); button.setMinWidth(0);
		button.setMinimumWidth(0); button.setMinHeight(dp(38)); button.setMinimumHeight(dp(38));
		// Removes the default elevation animation and background tint so the custom shape colours
		// show as drawn.
		button.setStateListAnimator(null); button.setBackgroundTintList(null);
		button.setPadding(dp(3), dp(3), dp(3), dp(3)); button.setTextSize(13); button.setText(caption);
		button.setOnClickListener(view -> action.run()); style(button, false); return button;
	}
	private TextView label(String caption, int size, int color, boolean bold) {
		TextView text = new TextView(activity); text.setText(caption); text.setTextSize(size);
		text.setTextColor(color);
		if (bold) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		return text;
	}
	private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
	private LinearLayout row() { LinearLayout layout = new LinearLayout(activity); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
	private void add(View child, int top) { content.addView(child, spacing(-1, -2, 0, top, 0, 0)); }
	/**
	 * Children share the row's width equally through weight 1 and zero width.
	 */
	private void share(LinearLayout host, View child) { LinearLayout.LayoutParams params = spacing(0, -2, 3, 3, 3, 3); params.weight = 1; host.addView(child, params); }
	private LinearLayout.LayoutParams spacing(int width, int height, int left, int top, int right, int bottom) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params;
	}
	/**
	 * Converts dp to pixels using the display density and rounds to the nearest pixel.
	 */
	private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
