/*
 * Holds a song's editable state: a list of at most 16 tracks with audio clips and MIDI-style
 * notes, mix and transport settings, and the sound bank choice. snapshot() makes a copy with fresh
 * track lists and precomputed events(), which flattens every note into frame-sorted on/off events
 * whose channel is the track index. Positions are counted in frames at 48,000 per second.
 */
package com.bratetra.studiopro;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Set;

final class Song {
    static final int RATE = 48000, TRACK_LIMIT = 16;
    static final long AUDIO_SAMPLE_LIMIT = 16_000_000L;
    /**
     * 57,600,000 frames is 1,200 seconds at RATE.
     */
    static final long MAX_FRAMES = 57_600_000L;
    static final int[] COLORS = {0xff00f5d4, 0xffd4af37, 0xffff629f, 0xffa78bfa, 0xff60a5fa, 0xfff78c6b};

    final ArrayList<Track> tracks = new ArrayList<>();
    File bank;
    String title = "Meu estúdio", bankName = "TimGM6mb • General MIDI";
    int bpm = 120, beats = 4;
    boolean loop, click;
    /**
     * The default loop runs from frame 0 to 384,000, which is 8 seconds.
     */
    long loopStart, loopEnd = RATE * 8L;
    float master = .8f, tone = .5f, drive, delay, compressor;
    Event[] preparedEvents;

    static Song initial() {
        Song s = new Song(); s.addTrack("Voz", false, 0, 0); s.addTrack("Guitarra", false, 0, 24);
        // Bank 128 is the percussion bank in SoundFont banks.
        s.addTrack("Baixo", true, 0, 33); s.addTrack("Bateria", true, 128, 0);
        s.addTrack("Teclado", true, 0, 0); return s;
    }

    Track addTrack(String name, boolean instrument, int bank, int program) {
        if (tracks.size() >= TRACK_LIMIT) throw new IllegalStateException("Limite de faixas atingido.");
        // Colors cycle through the palette by track position, so the seventh track reuses the
        // first color.
        Track track = new Track(name, instrument, COLORS[tracks.size() % COLORS.length]);
        track.bank = bank; track.program = program; tracks.add(track); return track;
    }

    Song snapshot() {
        Song copy = new Song(); copy.title = title; copy.bank = bank; copy.bankName = bankName;
        copy.bpm = bpm; copy.beats = beats; copy.click = click; copy.loop = loop;
        copy.loopStart = loopStart; copy.loopEnd = loopEnd; copy.master = master; copy.tone = tone;
        copy.drive = drive; copy.delay = delay; copy.compressor = compressor;
        // Track lists are new, but their Clip and Note objects, whose fields are final, are shared
        // with this song.
        for (Track track : tracks) copy.tracks.add(new Track(track));
        // The copy's events are computed once here from its own tracks.
        copy.preparedEvents = copy.events(); return copy;
    }

    long duration() {
        long result = 0;
        for (Track track : tracks) {
            for (Clip clip : track.clips) result = Math.max(result, clip.end());
            for (Note note : track.notes) result = Math.max(result, note.end);
        }
        return result;
    }

    long allocatedSamples() {
        // Identity set, so a Wave used by several clips is counted once; stereo waves count two
        // samples per frame.
        Set<Wave> waves = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Track track : tracks) for (Clip clip : track.clips) waves.add(clip.wave);
        long total = 0; for (Wave wave : waves) total += wave.frames() * (wave.mono() ? 1L : 2L); return total;
    }

    /**
     * Frames per sixteenth note: at 120 bpm, 60 * 48,000 / 120 / 4 = 6,000.
     */
    float gridFrames() { return 60f * RATE / bpm / 4f; }

    Event[] events() {
        ArrayList<Event> result = new ArrayList<>();
        for (int track = 0; track < tracks.size(); track++) for (Note note : tracks.get(track).notes) {
            result.add(new Event(track, note.key, note.velocity, note.start));
            // A note's end becomes an event with velocity 0.
            result.add(new Event(track, note.key, 0, note.end));
        }
        // Sorting by velocity after frame puts note-offs before note-ons at the same frame, so a
        // note ending where the next starts is released first.
        result.sort(Comparator.comparingLong((Event e) -> e.frame).thenComparingInt(e -> e.velocity));
        return result.toArray(new Event[0]);
    }

    static final class Track {
        String name; final boolean instrument; final int color;
        int bank, program; float volume = .85f, pan; boolean mute, solo;
        final ArrayList<Clip> clips = new ArrayList<>(); final ArrayList<Note> notes = new ArrayList<>();
        Track(String name, boolean instrument, int color) { this.name = name; this.instrument = instrument; this.color = color; }
        /**
         * Copies settings and list contents; the element objects themselves are not duplicated.
         */
        Track(Track track) {
            this(track.name, track.instrument, track.color);
            bank = track.bank; program = track.program; volume = track.volume;
            pan = track.pan; mute = track.mute; solo = track.solo;
            clips.addAll(track.clips); notes.addAll(track.notes);
        }
    }

    static final class Clip {
        final String name; final Wave wave; final long start; final int offset, length;
        Clip(String name, Wave wave, long start, int offset, int length) {
            this.name = name; this.wave = wave; this.start = start; this.offset = offset; this.length = length;
        }
        long end() { return start + length; }
    }

    static final class Note {
        final int key, velocity; final long start, end;
        Note(int key, int velocity, long start, long end) { this.key = key; this.velocity = velocity; this.start = start; this.end = end; }
    }

    static final class Event {
        final int channel, key, velocity; final long frame;
        Event(int channel, int key, int velocity, long frame) { this.channel = channel; this.key = key; this.velocity = velocity; this.frame = frame; }
    }
}
