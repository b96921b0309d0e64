/*
 * Plays a full-screen intro video from the app's assets behind mute and skip buttons, then hands
 * over through the enter callback. When the TextureView's surface appears, open picks the
 * landscape or portrait file by surface shape and prepares a MediaPlayer asynchronously; the
 * prepared listener seeks to any saved position and starts playback only while active. resume and
 * pause follow the host lifecycle. A shared timeout runnable calls finish when playback can't
 * start, errors out, or loses its surface for too long. Audio focus is held only while active and
 * unmuted, and closed makes close and finish act at most once.
 */
package com.bratetra.studiopro;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;

final class StudioIntro {
    private final Activity activity;
    private final Runnable enter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager audio;
    private final AudioFocusRequest focus;
    private final FrameLayout root;
    private final TextureView picture;
    private final IntroIcon sound;
    private MediaPlayer player;
    private boolean active;
    private boolean closed;
    private boolean ready;
    private boolean muted;
    private boolean focusHeld;
    /**
     * Playback time in milliseconds saved when the surface is destroyed, used to seek the next
     * prepared player.
     */
    private int position;
    private final Runnable timeout = this::finish;
    StudioIntro(Activity activity, Runnable entering) {
        this.activity = activity; enter = entering;
        audio = activity.getSystemService(AudioManager.class);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Any negative focus change, including transient loss and ducking, mutes the intro, and
        // regaining focus never unmutes it.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attributes).setOnAudioFocusChangeListener(change -> { if (change < 0) { muted = true; syncSound(); } }, main).build();
        root = new FrameLayout(activity); root.setBackgroundColor(0xFF080B11);
        picture = new TextureView(activity); picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); root.addView(picture, new FrameLayout.LayoutParams(-1,-1));
        LinearLayout controls = new LinearLayout(activity); controls.setGravity(Gravity.CENTER_VERTICAL);
        sound = control(true, "Silenciar introdução"); sound.setOnClickListener(view -> { muted = !muted; syncSound(); });
        controls.addView(sound, new LinearLayout.LayoutParams(dp(45), dp(45)));
        // Zero-width spacer with weight 1 that pushes the skip button to the far edge.
        controls.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        IntroIcon skip = control(false, "Pular introdução"); skip.setOnClickListener(view -> finish());
        controls.addView(skip, new LinearLayout.LayoutParams(dp(45), dp(45)));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); layout.setMargins(dp(16), 0, dp(16), dp(20));
        root.addView(controls, layout);
        picture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { open(surface, attributes, width >= height ? "landscape" : "portrait"); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { framePicture(); }
            // If still active after the surface goes, finish fires in 2.5 s unless a new surface
            // prepares a player first, because the prepared listener cancels the timeout;
            // returning true lets the view release the texture.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { if (ready && player != null) position = player.getCurrentPosition(); releasePlayer(); if (active && !closed) main.postDelayed(timeout, 2500); return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
    }
    View view() { return root; }
    /**
     * Without a ready player, a 3.5 s fallback is armed, and removing it first avoids stacking two
     * timeouts.
     */
    void resume() { active = true; if (ready && player != null) { syncSound(); player.start(); } else { main.removeCallbacks(timeout); main.postDelayed(timeout, 3500); } }
    void pause() { active = false; main.removeCallbacks(timeout); if (ready && player != null && player.isPlaying()) player.pause(); dropFocus(); }
    /**
     * Because close sets closed, enter runs at most once through this method.
     */
    void finish() { if (!closed) { close(); enter.run(); } }
    void close() { if (closed) return; closed = true; active = false; main.removeCallbacks(timeout); releasePlayer(); dropFocus(); }
    private void open(SurfaceTexture surface, AudioAttributes attributes, String mode) {
        if (closed) return; releasePlayer();
        // Failure to open the asset or set up the player lands in the catch, which schedules
        // finish after 550 ms if active.
        try (AssetFileDescriptor source = activity.getAssets().openFd("intro/" + mode + ".mp4")) {
            player = new MediaPlayer(); player.setAudioAttributes(attributes); player.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
            Surface output = new Surface(surface);
            try { player.setSurface(output); } finally { output.release(); }
            player.setOnPreparedListener(prepared -> {
                // The player comparison ignores callbacks from a player that a later open has
                // already replaced.
                if (closed || prepared != player) return; ready = true; main.removeCallbacks(timeout); framePicture();
                if (position > 0) prepared.seekTo(position); if (active) { syncSound(); prepared.start(); }
            });
            player.setOnCompletionListener(completed -> finish());
            // Returning true marks the error handled, so the completion listener is not called as
            // well; finish is posted rather than run inside the callback.
            player.setOnErrorListener((failed, what, extra) -> { ready = false; if (!closed && active) main.post(this::finish); return true; });
            player.prepareAsync();
        } catch (IOException | RuntimeException ignored) { if (active) main.postDelayed(timeout, 550); }
    }
    private void framePicture() {
        if (!ready || player == null) return;
        int viewWidth = picture.getWidth(), viewHeight = picture.getHeight();
        if (viewWidth == 0 || viewHeight == 0 || player.getVideoWidth() == 0 || player.getVideoHeight() == 0) return;
        float videoRatio = (float) player.getVideoWidth() / player.getVideoHeight(), viewRatio = viewWidth / (float) viewHeight;
        // Centre-crop: for a 16:9 video in a 1080×1920 view, x scales by 1.778/0.5625≈3.16 and y
        // by 1, which restores the aspect ratio and trims the sides.
        Matrix matrix = new Matrix(); matrix.setScale(Math.max(1, videoRatio / viewRatio), Math.max(1, viewRatio / videoRatio), viewWidth / 2f, viewHeight / 2f);
        picture.setTransform(matrix);
    }
    private void syncSound() {
        // Focus is requested only when active, unmuted and not yet held, and a refused request
        // forces mute.
        if (active && !muted && !focusHeld && audio != null) { focusHeld = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; if (!focusHeld) muted = true; }
        else if (muted) dropFocus();
        sound.setContentDescription(muted ? "Ativar som da introdução" : "Silenciar introdução"); sound.invalidate();
        // Muting sets the volume to 0 without pausing, so the video keeps its timing.
        if (ready && player != null) { float volume = muted || !active ? 0 : .48f; player.setVolume(volume, volume); }
    }
    private void dropFocus() { if (focusHeld && audio != null) audio.abandonAudioFocusRequest(focus); focusHeld = false; }
    /**
     * ready is cleared first, so framePicture and resume skip the player while it is being
     * released.
     */
    private void releasePlayer() { ready = false; if (player != null) { player.release(); player = null; } }
    private IntroIcon control(boolean loudspeaker, String label) {
        IntroIcon icon = new IntroIcon(loudspeaker); icon.setContentDescription(label);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(0xCC16191F); shape.setStroke(dp(1), 0x66F7C28E); shape.setCornerRadius(dp(9));
        icon.setBackground(new RippleDrawable(ColorStateList.valueOf(0x38FFFFFF), shape, null)); icon.setFocusable(true); return icon;
    }
    /**
     * With density 2.625, 45 dp rounds to 118 px.
     */
    private int dp(float value) { return Math.round(activity.getResources().getDisplayMetrics().density * value); }
    private final class IntroIcon extends View {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path arrow = new Path(); private final RectF arcs = new RectF(); private final boolean speaker;
        IntroIcon(boolean speaker) { super(activity); this.speaker = speaker; pen.setColor(0xFFF8EEE4); pen.setStrokeCap(Paint.Cap.ROUND); }
        @Override protected void onDraw(Canvas canvas) {
            // Drawing uses a fixed 45-unit grid scaled to the view width.
            canvas.save(); float scale = getWidth() / 45f; canvas.scale(scale, scale); pen.setStyle(Paint.Style.FILL); arrow.rewind();
            if (speaker) { arrow.moveTo(13, 19); arrow.lineTo(17, 19); arrow.lineTo(22, 15); arrow.lineTo(22, 30); arrow.lineTo(17, 26); arrow.lineTo(13, 26); }
            else { arrow.moveTo(15, 14); arrow.lineTo(28, 22.5f); arrow.lineTo(15, 31); } arrow.close(); canvas.drawPath(arrow, pen); pen.setStrokeWidth(1.7f); pen.setStyle(Paint.Style.STROKE);
            // The outer muted flag switches the speaker between a cross and two sound arcs, and
            // the skip icon adds a bar after its triangle.
            if (!speaker) canvas.drawLine(30, 15, 30, 30, pen);
            else if (muted) { canvas.drawLine(26, 20, 32, 26, pen); canvas.drawLine(32, 20, 26, 26, pen); }
            else { arcs.set(17, 15, 31, 30); canvas.drawArc(arcs, -42, 84, false, pen); arcs.set(14, 11, 35, 34); canvas.drawArc(arcs, -43, 86, false, pen); }
            canvas.restore();
        }
        /**
         * Reported to accessibility services as a Button so it is announced as one.
         */
        @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }
    }
}
