/*
 * Runs a dedicated audio thread that renders the song, live parts, rack layers and rhythm
 * accompaniment into an Android AudioTrack in 192-frame stereo blocks. Most public methods only
 * enqueue a Runnable, and the audio thread drains that queue once per block, so the renderer, both
 * racks and the current font are touched from that thread. Volatile fields carry state the other
 * way: playing, position and peak for display, and nextSong and output for handoff between
 * threads. close only stops the loop, and the thread's own finally block releases the track, the
 * fonts and the racks.
 */
package com.bratetra.studiopro;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

final class Playback implements AutoCloseable {
  volatile boolean playing;
  /**
   * Frame position, written by the audio thread after every block and by seek for immediate
   * feedback.
   */
  volatile long position;
  volatile float peak;
  volatile boolean loopPlayback = true;

  private final ConcurrentLinkedQueue<Runnable> commands =
      new ConcurrentLinkedQueue<>();
  private final Consumer<String> errors;
  private final AtomicReference<SoundFont> nextFont = new AtomicReference<>();
  private final Renderer renderer = new Renderer();
  private final Accompaniment accompaniment = renderer.accompaniment;
  /**
   * Five cached fonts serve the live layers and one serves the rhythm section, whose single part
   * passes only the font on to the accompaniment.
   */
  private final PerformanceRack rack = new PerformanceRack(
      renderer::useRack, Renderer.LIVE_PARTS, 5);
  private final PerformanceRack rhythm = new PerformanceRack(
      (part, font, bank, program) -> accompaniment.useFont(font), 1, 1);
  private volatile boolean running = true;
  private volatile Song nextSong;
  private SoundFont font;
  private volatile AudioTrack output;
  /**
   * Audio-thread copy of playing; it changes only when a queued play command runs or the frame
   * limit is reached.
   */
  private boolean moving;
  private final Thread audioThread;

  Playback(Consumer<String> errors) {
    this.errors = errors;
    audioThread = new Thread(this::audio, "Áudio do Studio Pro");
    // The thread starts at once and opens the output itself, so output can still be null just
    // after construction.
    audioThread.start();
  }

  void update(Song next) {
    nextSong = next;
  }

  void replaceFont(SoundFont next) {
    // Only the latest pending font is kept; one replaced before the audio thread picked it up is
    // closed here.
    SoundFont old = nextFont.getAndSet(next);
    if (old != null) old.close();
    // Once the loop's finally has drained nextFont, nothing else would close a font set
    // afterwards, so it is drained here too. Because the loop clears running before its own drain,
    // one side always sees the font.
    if (!running) {
      SoundFont remaining = nextFont.getAndSet(null);
      if (remaining != null) remaining.close();
    }
  }

  void outputDevice(AudioDeviceInfo device) {
    commands.add(() -> {
      AudioTrack current = output;
      // Runs on the audio thread; with no track open yet, the request is dropped.
      if (current != null && !current.setPreferredDevice(device)) {
        errors.accept("O Android recusou essa saída.");
      }
    });
  }

  String routedOutput() {
    AudioTrack current = output;
    AudioDeviceInfo device =
        current == null ? null : current.getRoutedDevice();
    return device == null ? "Saída do sistema"
        : device.getProductName().toString();
  }

  void play(boolean value) {
    // Set immediately so the UI reflects the change before the queued command runs and updates
    // moving.
    playing = value;
    commands.add(() -> {
      // Only a change from stopped to playing re-seeks to the current frame; repeated play(true)
      // calls leave rendering alone.
      if (value && !moving) renderer.seek(renderer.frame(), true);
      if (!value) renderer.silence();
      moving = value;
    });
  }

  void seek(long target) {
    // Updated at once for display; the renderer jumps only when the queued command runs.
    position = target;
    commands.add(() -> renderer.seek(target, moving));
  }

  void note(int channel, int key, int velocity) {
    commands.add(() -> renderer.note(channel, key, velocity));
  }

  void control(int channel, int number, int value) {
    commands.add(() -> renderer.control(channel, number, value));
  }

  void pitch(int channel, int value) {
    commands.add(() -> renderer.pitch(channel, value));
  }

  void rackPatch(int layer, File font, int bank, int program,
                 Consumer<Boolean> status) {
    commands.add(() -> rack.select(layer, font, bank, program, status));
  }

  void clearRack(int layer) {
    commands.add(() -> rack.reset(layer));
  }

  void layerMode(boolean on, int sourceTrack) {
    commands.add(() -> renderer.layerMode(on, sourceTrack));
  }

  void layerVolume(int layer, int level) {
    commands.add(() -> renderer.layerVolume(layer, level));
  }

  void layerBalance(int value) {
    commands.add(() -> renderer.layerBalance(value));
  }

  void liveMix(int track, float volume, float master, float tone, float drive,
               float delayAmount, float compressor) {
    commands.add(() -> renderer.liveMix(track, volume, master, tone, drive,
        delayAmount, compressor));
  }

  void rackNote(int layer, int key, int velocity) {
    commands.add(() -> renderer.rackNote(layer, key, velocity));
  }

  void rackControl(int layer, int number, int value) {
    commands.add(() -> renderer.rackControl(layer, number, value));
  }

  void rackPitch(int layer, int value) {
    commands.add(() -> renderer.rackPitch(layer, value));
  }

  void silenceRack() {
    commands.add(renderer::silenceRack);
  }

  void stageKind(StageTone.Kind kind) {
    commands.add(() -> renderer.stageTone.kind(kind));
  }

  void stageNote(int key, int velocity) {
    commands.add(() -> renderer.stageTone.note(key, velocity));
  }

  void stagePitch(int value) {
    commands.add(() -> renderer.stageTone.pitch(value));
  }

  void stageControl(int number, int value) {
    commands.add(() -> renderer.stageTone.control(number, value));
  }

  void drawbar(int index, int level) {
    commands.add(() -> renderer.stageTone.drawbar(index, level));
  }

  void rotor(int speed) {
    commands.add(() -> renderer.stageTone.rotor(speed));
  }

  void percussion(boolean on) {
    commands.add(() -> renderer.stageTone.percussion(on));
  }

  void waveShape(int value) {
    commands.add(() -> renderer.stageTone.waveform(value));
  }

  void synthCutoff(float value) {
    commands.add(() -> renderer.stageTone.cutoff(value));
  }

  void synthResonance(float value) {
    commands.add(() -> renderer.stageTone.resonance(value));
  }

  void synthEnvelope(int attackMs, int decayMs, float sustainLevel, int releaseMs) {
    commands.add(() -> renderer.stageTone.envelope(attackMs, decayMs,
        sustainLevel, releaseMs));
  }

  void stageChorus(float value) {
    commands.add(() -> renderer.stageEffects.chorus(value));
  }

  void stageReverb(float value) {
    commands.add(() -> renderer.stageEffects.reverb(value));
  }

  void rhythmStyle(RhythmStyle style) {
    commands.add(() -> accompaniment.style(style));
  }

  void rhythmTempo(int tempo) {
    commands.add(() -> accompaniment.tempo(tempo));
  }

  void rhythmDrumsOnly(boolean drumsOnly) {
    commands.add(() -> accompaniment.drumsOnly(drumsOnly));
  }

  void rhythmVolume(float volume) {
    commands.add(() -> accompaniment.volume(volume));
  }

  void rhythmSection(RhythmStyle.Section section) {
    commands.add(() -> accompaniment.section(section));
  }

  void rhythmKey(int key, int velocity) {
    commands.add(() -> accompaniment.key(key, velocity));
  }

  void resetRhythmKeys() {
    commands.add(accompaniment::resetKeys);
  }

  void transposeRhythm(int semitones) {
    commands.add(() -> accompaniment.transposeChord(semitones));
  }

  /**
   * Read directly on the caller's thread rather than through the command queue.
   */
  boolean rhythmPlaying() {
    return accompaniment.playing();
  }

  RhythmStyle.Section rhythmSection() {
    return accompaniment.section();
  }

  RhythmStyle.Section rhythmQueued() {
    return accompaniment.queued();
  }

  void startRhythm(File soundFont, Consumer<Boolean> result) {
    // The caller hears true only if the rhythm font loaded and the accompaniment then started.
    commands.add(() -> rhythm.select(0, soundFont, 0, 0, loaded ->
        result.accept(loaded && accompaniment.start())));
  }

  void stopRhythm() {
    commands.add(() -> {
      accompaniment.stop();
      // Resetting part 0 detaches the font from the accompaniment; the rack's cache may still hold
      // it for a later restart.
      rhythm.reset(0);
    });
  }

  void silence() {
    commands.add(renderer::silence);
  }

  private void audio() {
    android.os.Process.setThreadPriority(
        android.os.Process.THREAD_PRIORITY_AUDIO);
    // 192 interleaved stereo frames, so 384 samples per block.
    float[] block = new float[192 * 2];
    short[] encoded = new short[block.length];
    try {
      Song song = null;
      int format;
      try {
        // Float output is tried first; if building or initializing it throws, the same settings
        // are retried with 16-bit samples, which then go through the encoded buffer.
        output = openTrack(AudioFormat.ENCODING_PCM_FLOAT, 576);
        format = AudioFormat.ENCODING_PCM_FLOAT;
      } catch (RuntimeException ignored) {
        output = openTrack(AudioFormat.ENCODING_PCM_16BIT, 576);
        format = AudioFormat.ENCODING_PCM_16BIT;
      }
      output.play();
      while (running) {
        // Songs are compared by identity, so any new object triggers setSong even if its contents
        // match.
        if (nextSong != null && nextSong != song) {
          song = nextSong;
          renderer.setSong(song);
        }
        SoundFont replacement = nextFont.getAndSet(null);
        if (replacement != null) {
          renderer.useFont(replacement);
          // The old font is closed only after the renderer has switched to the replacement.
          if (font != null) font.close();
          font = replacement;
        }
        // Commands run before the racks update, so a select or reset queued for this block is
        // acted on at once.
        Runnable command;
        while ((command = commands.poll()) != null) command.run();
        rack.update();
        rhythm.update();
        // Playback stops after 20 minutes at 48 kHz.
        boolean render = moving && position < Song.MAX_FRAMES;
        peak = renderer.render(block, 192, render, true, loopPlayback);
        position = renderer.frame();
        // Reaching the frame limit while moving stops the transport here and clears playing so the
        // UI sees it.
        if (moving && !render) {
          moving = false;
          playing = false;
          renderer.silence();
        }
        int result;
        if (format == AudioFormat.ENCODING_PCM_FLOAT) {
          result = output.write(block, 0, block.length, AudioTrack.WRITE_BLOCKING);
        } else {
          for (int i = 0; i < block.length; i++) {
            // Full-scale float 1.0 maps to 32767; louder samples clip instead of wrapping.
            encoded[i] = (short) Math.max(-32768f, Math.min(32767f, block[i] * 32767f));
          }
          result = output.write(encoded, 0, encoded.length,
              AudioTrack.WRITE_BLOCKING);
        }
        // A negative write result is treated as a failed track, which is rebuilt with the same
        // format; if reopening throws, the outer catch ends the thread.
        if (result < 0 && running) {
          output.release();
          output = openTrack(format, 576);
          output.play();
        }
      }
    } catch (RuntimeException error) {
      // The error is reported only if close has not been requested.
      if (running) errors.accept("Saída de áudio indisponível. Reabra o Studio Pro.");
    } finally {
      if (output != null) {
        output.release();
        output = null;
      }
      // Cleared before nextFont is drained, so a concurrent replaceFont closes its own font.
      running = false;
      if (font != null) {
        font.close();
      }
      rack.close();
      rhythm.close();
      SoundFont pending = nextFont.getAndSet(null);
      if (pending != null) pending.close();
      commands.clear();
    }
  }

  private static AudioTrack openTrack(int format, int frameCount) {
    int channels = 2;
    int mask = AudioFormat.CHANNEL_OUT_STEREO;
    int minimum = AudioTrack.getMinBufferSize(Song.RATE, mask, format);
    // The buffer holds at least three blocks: 576 frames times 2 channels times 4 bytes is 4608
    // bytes for float, or 2304 for 16-bit, raised to the platform minimum if that is larger.
    AudioTrack.Builder builder = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setAudioFormat(new AudioFormat.Builder().setSampleRate(Song.RATE)
            .setEncoding(format).setChannelMask(mask).build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        .setBufferSizeInBytes(Math.max(minimum,
            frameCount * channels
                * (format == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2)));
    AudioTrack track = builder.build();
    // A track that builds but fails to initialize is released and reported by exception, which
    // lets the float attempt fall back to 16-bit.
    if (track.getState() != AudioTrack.STATE_INITIALIZED) {
      track.release();
      throw new IllegalStateException("AudioTrack");
    }
    return track;
  }

  @Override
  public void close() {
    // close does not join the thread; the loop sees running cleared after its current block and
    // cleans up in its own finally.
    running = false;
    AudioTrack current = output;
    if (current != null) {
      try {
        // The audio thread may already have released the track, so an IllegalStateException from
        // pause is ignored.
        current.pause();
      } catch (IllegalStateException ignored) {
      }
    }
  }
}
