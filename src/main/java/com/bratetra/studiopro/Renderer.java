/*
 * Mixes a song's audio clips, sound-font note events and an optional metronome click into an
 * interleaved stereo float buffer, adds the live rack parts, stage tone and accompaniment, then
 * runs drive, tone, delay and compression. The playback position (frame) and the next-event cursor
 * (eventIndex) advance only inside render; seek resets them along with all effect state. Up to
 * four live parts each hold their own font and layer gain, and while layers are active, channel 16
 * of the song font doubles a chosen track at part 0's gain. The export methods build a fresh
 * Renderer and stream 1024-frame blocks to a WAV or MP3 sink.
 */
package com.bratetra.studiopro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** Renders a Song in frame-aligned blocks and owns the master effects chain. */
final class Renderer {
    /**
     * Shared empty array, so events is never null before a song is set.
     */
    private static final Song.Event[] NO_EVENTS = new Song.Event[0];
    static final int LIVE_PARTS = 4, LAYER_TRACK_CHANNEL = 16;
    /**
     * Interleaved stereo ring buffer holding Song.RATE stereo frames.
     */
    private final float[] delay = new float[Song.RATE * 2];
    private final SoundFont[] liveFonts = new SoundFont[LIVE_PARTS];
    /**
     * Per-part layer volume multipliers, where 1 means 100 percent.
     */
    private final float[] layerGains = {1f, 1f, 1f, 1f};
    final StageTone stageTone = new StageTone();
    final StageEffects stageEffects = new StageEffects();
    /**
     * Scratch buffer for mixLive, grown on demand. The initial 384 floats cover 192 stereo frames.
     */
    private float[] liveBuffer = new float[384];
    final Accompaniment accompaniment = new Accompaniment();
    private boolean layersActive;
    private float layerBalance = 0.5f;
    /**
     * A value of -1 means no track is mirrored on LAYER_TRACK_CHANNEL.
     */
    private int layerTrack = -1;
    private Song song;
    private Song.Event[] events = NO_EVENTS;
    private SoundFont font;
    /**
     * eventIndex points at the next unplayed entry in events. delayIndex is the write position in
     * delay and is always even.
     */
    private int eventIndex, delayIndex;
    private long frame;
    private boolean anySolo;
    /**
     * envelope is the compressor's level follower. filterLeft and filterRight are one-pole
     * low-pass states used by the tone stage.
     */
    private float envelope, filterLeft, filterRight;

    /**
     * The silence call acts on the previous font, so its voices stop before the swap. The new font
     * then receives every track's program.
     */
    void useFont(SoundFont value) {
        silence();
        font = value;
        configureChannels();
    }

    /**
     * The part index doubles as the MIDI channel. The new font gets controller 121 (reset all
     * controllers), volume .92 for part 0 or .73 for the others, and centre pan.
     */
    void useRack(int part, SoundFont value, int bank, int patch) {
        SoundFont old = liveFonts[part];
        if (old != null) old.silence(part);
        liveFonts[part] = value;
        if (value != null) {
            value.cc(part, 121, 0);
            value.configure(part, value.find(bank, patch), part == 0 ? .92f : .73f, 0);
            value.mixGain(part, layerGain(part));
        }
    }

    /**
     * Turning layers off forces sourceTrack to -1, which silences and clears the mirrored channel.
     * Part gains are reapplied only when the mode flips, because layerGain returns 1 whenever
     * layers are inactive.
     */
    void layerMode(boolean active, int sourceTrack) {
        boolean changed = layersActive != active;
        layersActive = active;
        if (!active) sourceTrack = -1;
        if (layerTrack != sourceTrack) {
            if (font != null && layerTrack >= 0) font.silence(LAYER_TRACK_CHANNEL);
            layerTrack = sourceTrack;
            configureLayerTrack();
        }
        if (changed) for (int part = 0; part < LIVE_PARTS; part++) applyLayerGain(part);
    }

    void layerVolume(int part, int percent) {
        // Percent maps linearly, so 80 gives 0.8. While layers are off the value is only stored
        // and takes effect once they turn on.
        layerGains[part] = percent / 100f;
        if (layersActive) applyLayerGain(part);
    }

    void layerBalance(int percent) {
        layerBalance = percent / 100f;
        // Balance crossfades only parts 0 and 1.
        if (layersActive) { applyLayerGain(0); applyLayerGain(1); }
    }

    private float layerGain(int part) {
        if (!layersActive) return 1f;
        // Crossfade in which each side stays at full level up to the midpoint. For example,
        // balance 0.25 gives part 0 min(1, .75*2) = 1 and part 1 min(1, .5) = .5. Parts 2 and 3
        // are unaffected.
        float side = part == 0 ? Math.min(1f, (1f - layerBalance) * 2f)
                : part == 1 ? Math.min(1f, layerBalance * 2f) : 1f;
        return layerGains[part] * side;
    }

    private void applyLayerGain(int part) {
        float gain = layerGain(part);
        SoundFont f = liveFonts[part];
        if (f != null) f.mixGain(part, gain);
        // Part 0's gain also drives the stage tone and the mirrored track channel.
        if (part == 0) {
            stageTone.mixGain(gain);
            if (font != null && layerTrack >= 0) font.mixGain(LAYER_TRACK_CHANNEL, gain);
        }
    }

    void rackNote(int part, int key, int velocity) {
        SoundFont f = liveFonts[part];
        if (f != null) f.note(part, key, velocity);
    }

    void rackControl(int part, int controller, int value) {
        SoundFont f = liveFonts[part];
        if (f != null) f.cc(part, controller, value);
    }

    void rackPitch(int part, int value) {
        SoundFont f = liveFonts[part];
        if (f != null) f.pitch(part, value);
    }

    /**
     * Silences the rack, the stage tone and the mirrored channel, but not the song's track
     * channels.
     */
    void silenceRack() {
        for (int part = 0; part < liveFonts.length; part++) {
            SoundFont f = liveFonts[part];
            if (f != null) f.silence(part);
        }
        stageTone.silence();
        if (font != null && layerTrack >= 0) font.silence(LAYER_TRACK_CHANNEL);
    }

    void setSong(Song value) {
        song = value;
        anySolo = false;
        // Solo state is recomputed here for audible(). Mixing uses prepared events when present.
        for (Song.Track track : song.tracks) anySolo |= track.solo;
        events = song.preparedEvents == null ? song.events() : song.preparedEvents;
        // Relocates the event cursor to the current position, so swapping songs continues from the
        // same frame.
        eventIndex = lowerBound(frame);
        configureChannels();
    }

    void liveMix(int track, float volume, float master, float tone,
                 float drive, float delayAmount, float compressor) {
        // The effect values are written into the song itself. A track's volume is pushed to the
        // font only when the index is valid and the value differs, and muted tracks are configured
        // at 0.
        if (song == null) return;
        song.master = master;
        song.tone = tone;
        song.drive = drive;
        song.delay = delayAmount;
        song.compressor = compressor;
        if (track < 0 || track >= song.tracks.size()) return;
        Song.Track item = song.tracks.get(track);
        if (item.volume == volume) return;
        item.volume = volume;
        if (font != null) font.configure(track, font.find(item.bank, item.program),
                audible(item) ? volume : 0, item.pan);
        if (track == layerTrack) configureLayerTrack();
    }

    private void configureChannels() {
        if (font == null || song == null) return;
        // Track index equals font channel.
        for (int channel = 0; channel < song.tracks.size(); channel++) {
            Song.Track item = song.tracks.get(channel);
            font.configure(channel, font.find(item.bank, item.program),
                    audible(item) ? item.volume : 0, item.pan);
        }
        configureLayerTrack();
    }

    private void configureLayerTrack() {
        if (font == null || song == null || layerTrack < 0
                || layerTrack >= song.tracks.size()) return;
        Song.Track item = song.tracks.get(layerTrack);
        font.configure(LAYER_TRACK_CHANNEL, font.find(item.bank, item.program),
                audible(item) ? item.volume : 0, item.pan);
        font.mixGain(LAYER_TRACK_CHANNEL, layerGain(0));
    }

    private boolean audible(Song.Track track) {
        // When any track is soloed, only soloed, unmuted tracks are heard.
        return !track.mute && (!anySolo || track.solo);
    }

    long frame() { return frame; }

    void seek(long target, boolean restoreNotes) {
        silence();
        // Clamped to the range 0 to Song.MAX_FRAMES. Delay, filter and envelope state are cleared
        // so no echo carries over from the old position.
        frame = Math.max(0, Math.min(target, Song.MAX_FRAMES));
        eventIndex = lowerBound(frame);
        Arrays.fill(delay, 0);
        delayIndex = 0;
        envelope = filterLeft = filterRight = 0;
        if (!restoreNotes || font == null || song == null) return;
        // Retriggers notes strictly spanning the new frame. A note starting exactly at frame is
        // left to event playback, since lowerBound includes events at frame.
        for (int channel = 0; channel < song.tracks.size(); channel++) {
            for (Song.Note note : song.tracks.get(channel).notes) {
                if (note.start < frame && note.end > frame)
                    font.note(channel, note.key, note.velocity);
            }
        }
    }

    /**
     * Binary search for the first event whose frame is at or after target. For frames [0,10,10,20]
     * and target 10, the result is 1. It requires events ordered by frame.
     */
    private int lowerBound(long target) {
        int low = 0, high = events.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (events[mid].frame < target) low = mid + 1; else high = mid;
        }
        return low;
    }

    void note(int channel, int key, int velocity) {
        if (font != null) font.note(channel, key, velocity);
    }

    void control(int channel, int controller, int value) {
        if (font != null) font.cc(channel, controller, value);
    }

    void pitch(int channel, int value) { if (font != null) font.pitch(channel, value); }

    void silence() {
        if (font == null) return;
        for (int channel = 0; channel < SoundFont.CHANNELS; channel++) font.silence(channel);
    }

    /**
     * Returns the peak absolute sample after effects. Without events, the font only renders voices
     * already sounding and frame does not advance.
     */
    float render(float[] out, int frames, boolean withEvents, boolean countIn, boolean allowLoop) {
        Arrays.fill(out, 0, frames * 2, 0f);
        if (song == null) return 0;
        if (!withEvents) {
            if (font != null) font.mix(out, 0, frames);
            mixLive(out, frames);
            return effects(out, frames);
        }
        boolean shouldLoop = song.loop && allowLoop && song.loopEnd > song.loopStart;
        int done = 0;
        while (done < frames) {
            // On reaching loopEnd, playback jumps back to loopStart and restores held notes.
            if (shouldLoop && frame >= song.loopEnd) seek(song.loopStart, true);
            int block = frames - done;
            // Blocks stop at the loop end. For example, with loopEnd 1000, frame 900 and 256
            // frames requested, the block is 100 frames, and the next pass seeks.
            if (shouldLoop) block = (int) Math.min(block, song.loopEnd - frame);
            long blockEnd = frame + block;
            renderAudio(out, done, block);
            if (countIn && song.click) renderClick(out, done, block);
            if (font != null) {
                int fill = done;
                // The font is rendered up to each event's sample offset before the event is
                // applied, so notes land sample-accurately. An event already behind frame gets
                // offset 0.
                while (eventIndex < events.length && events[eventIndex].frame < blockEnd) {
                    Song.Event event = events[eventIndex++];
                    int end = done + (int) Math.max(0, event.frame - frame);
                    if (end > fill) font.mix(out, fill, end - fill);
                    font.note(event.channel, event.key, event.velocity);
                    fill = end;
                }
                // Renders the remainder of the block after the last event.
                if (done + block > fill) font.mix(out, fill, done + block - fill);
            }
            frame = blockEnd;
            done += block;
        }
        mixLive(out, frames);
        return effects(out, frames);
    }

    private void mixLive(float[] out, int frames) {
        boolean effects = stageEffects.active();
        int parts = 0;
        for (SoundFont item : liveFonts) if (item != null) parts++;
        // Live parts go to a separate buffer when stage effects are active or more than two parts
        // are loaded. Otherwise they mix straight into out.
        boolean scale = effects || parts > 2;
        int used = frames * 2;
        if (scale && liveBuffer.length < used) liveBuffer = new float[used];
        float[] live = scale ? liveBuffer : out;
        if (scale) Arrays.fill(live, 0, used, 0f);
        for (int part = 0; part < liveFonts.length; part++) {
            // A font shared by several parts is mixed only at its first part, so its output is not
            // added twice.
            if (liveFonts[part] == null || !firstPartForFont(part)) continue;
            liveFonts[part].mix(live, 0, frames);
        }
        stageTone.mix(live, frames);
        if (parts > 2) {
            // Keeps loudness bounded as parts are added. For example, four parts give 2/4 = 0.5.
            float gain = 2f / parts;
            for (int i = 0; i < used; i++) live[i] *= gain;
        }
        if (effects) stageEffects.process(live, out, frames);
        else if (scale) for (int i = 0; i < used; i++) out[i] += live[i];
        // Accompaniment bypasses stage effects and scaling.
        accompaniment.mix(out, frames);
    }

    private boolean firstPartForFont(int index) {
        for (int part = 0; part < index; part++) {
            if (liveFonts[part] == liveFonts[index]) return false;
        }
        return true;
    }

    private void renderAudio(float[] out, int offset, int frames) {
        for (Song.Track track : song.tracks) {
            if (!audible(track)) continue;
            // Linear pan. For example, pan 0.5 gives left volume*0.5 and right at full volume.
            float left = track.volume * (track.pan > 0 ? 1 - track.pan : 1);
            float right = track.volume * (track.pan < 0 ? 1 + track.pan : 1);
            for (Song.Clip clip : track.clips) {
                // Intersects the clip with this block's window. source is the matching index into
                // the clip's wave.
                long start = Math.max(frame, clip.start);
                long end = Math.min(frame + frames, clip.end());
                if (start >= end) continue;
                int source = clip.offset + (int) (start - clip.start);
                int outputIndex = (offset + (int) (start - frame)) * 2;
                for (long i = start; i < end; i++, source++) {
                    out[outputIndex++] += clip.wave.left[source] * left;
                    out[outputIndex++] += clip.wave.right[source] * right;
                }
            }
        }
    }

    private void renderClick(float[] out, int offset, int frames) {
        // The click lasts 1142 samples with a linear decay. It plays 1550 Hz on the first beat of
        // each bar and 980 Hz on the other beats, at amplitude .23.
        double samplesPerBeat = Song.RATE * 60.0 / song.bpm;
        for (int i = 0; i < frames; i++) {
            long absolute = frame + i;
            long beat = (long) (absolute / samplesPerBeat);
            double position = absolute - beat * samplesPerBeat;
            if (position >= 1142) continue;
            double pitch = beat % song.beats == 0 ? 1550 : 980;
            float sound = (float) (Math.sin(pitch * position * 2.0 * Math.PI / Song.RATE)
                    * (1 - position / 1142) * .23);
            int index = (offset + i) * 2;
            out[index] += sound;
            out[index + 1] += sound;
        }
    }

    private float effects(float[] out, int frames) {
        // The chain runs drive, tone tilt, cross-fed delay, compressor, master, then clamp. Tone
        // 0.5 is neutral (factor 0), while 1 boosts content above the low-pass by .8. The
        // threshold falls from .85 at compressor 0 to .2 at compressor 1.
        float gain = 1 + song.drive * 5;
        float tone = (song.tone - .5f) * 1.6f;
        float threshold = .85f - song.compressor * .65f;
        // The delay time scales inversely with tempo. For example, bpm 120 gives 12000 frames.
        int delayFrames = Math.round(1.44e6f / song.bpm);
        float peak = 0;
        for (int i = 0; i < frames * 2; i += 2) {
            float left = out[i], right = out[i + 1];
            if (song.drive > 0) { left = saturate(left * gain); right = saturate(right * gain); }
            filterLeft += (left - filterLeft) * .22f; filterRight += (right - filterRight) * .22f;
            left += (left - filterLeft) * tone; right += (right - filterRight) * tone;
            // The read position trails the write position by delayFrames stereo frames. Adding
            // delay.length keeps the index non-negative.
            int readIndex = (delayIndex + delay.length - delayFrames * 2) % delay.length;
            float delayLeft = delay[readIndex], delayRight = delay[readIndex + 1];
            // Each side is fed back from the opposite side's delayed sample at .27, which produces
            // a ping-pong echo.
            delay[delayIndex] = left + delayRight * .27f;
            delay[delayIndex + 1] = right + delayLeft * .27f;
            delayIndex = (delayIndex + 2) % delay.length;
            left += delayLeft * song.delay * .7f; right += delayRight * song.delay * .7f;
            if (song.compressor > 0) {
                float level = Math.max(Math.abs(left), Math.abs(right));
                // The follower attacks at .025 per sample and releases at .0008.
                envelope += (level - envelope) * (level > envelope ? .025f : .0008f);
                if (envelope > threshold) {
                    // Excess over the threshold is divided by 1 + 7*compressor, so compressor 1
                    // gives 8:1.
                    float target = threshold + (envelope - threshold) / (1 + song.compressor * 7);
                    left *= target / envelope; right *= target / envelope;
                }
            }
            out[i] = Wave.clamp(left * song.master);
            out[i + 1] = Wave.clamp(right * song.master);
            peak = Math.max(peak, Math.max(Math.abs(out[i]), Math.abs(out[i + 1])));
        }
        return peak;
    }

    private static float saturate(float value) {
        // Soft clip. An input of 1 gives about .588, and large inputs approach 1/0.7.
        return value / (1 + Math.abs(value) * .7f);
    }

    /** Renders a stereo 24-bit WAV. */
    static void export(Song source, OutputStream output) throws IOException {
        // A tail of 96000 frames with delay, or 24000 without, keeps echoes and releases from
        // being cut off. An empty song is rejected before any bytes are written.
        long delayTail = source.delay > 0 ? 96000 : 24000;
        long length = source.duration();
        if (length == 0) throw new IOException("Grave ou importe antes de exportar.");
        length += delayTail;
        Wave.header(output, length, 2, Song.RATE, 24);
        // The header is written first with the final frame count. Each interleaved float then
        // becomes one 24-bit sample.
        renderMix(source, length, (block, frames) -> {
            for (int i = 0; i < frames * 2; i++) Wave.sample24(output, block[i]);
        });
    }

    /** Encodes the same effect-aware mix used by WAV export as MP3. */
    static void exportMp3(Song source, OutputStream output) throws IOException {
        long length = source.duration();
        if (length == 0) throw new IOException("Grave ou importe antes de exportar.");
        length += source.delay > 0 ? 96000 : 24000;
        // finish runs before try-with-resources closes the encoder.
        try (Mp3Encoder encoder = new Mp3Encoder(output, Song.RATE, 1024)) {
            renderMix(source, length, encoder::write);
            encoder.finish();
        }
    }

    private static void renderMix(Song source, long length, MixOutput next)
            throws IOException {
        // The font loads from the song's bank and closes when rendering ends. A fresh Renderer
        // leaves live playback state untouched.
        try (SoundFont bank = new SoundFont(source.bank, Song.RATE)) {
            Renderer renderer = new Renderer();
            // setSong must come first. Its configureChannels returns early without a font, and
            // useFont then configures every channel.
            renderer.setSong(source);
            renderer.useFont(bank);
            float[] block = new float[1024 * 2];
            for (long done = 0; done < length; ) {
                // An interrupt is checked once per block, so cancellation takes effect within 1024
                // frames.
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("A exportação foi interrompida.");
                int frames = (int) Math.min(1024, length - done);
                // Events on, no count-in and no looping, so export plays linearly from frame 0.
                renderer.render(block, frames, true, false, false);
                next.write(block, frames);
                done += frames;
            }
        }
    }

    /**
     * The same block array is reused, so a sink must consume it before returning.
     */
    private interface MixOutput { void write(float[] block, int frames) throws IOException; }
}
