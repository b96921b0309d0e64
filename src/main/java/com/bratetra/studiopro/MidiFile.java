/*
 * Converts Standard MIDI Files to and from the song model, in both directions. Reading validates
 * the header chunk, decodes each track chunk through a length-bounded stream into one tick-sorted
 * event list, and `arrange` then replays those events with the current tempo to turn ticks into
 * audio frame positions and group notes per channel. Writing does the reverse: one tempo track,
 * then one track per song track that has notes, with frame positions converted back to ticks at a
 * fixed resolution of `PPQ`. The `Timeline` path can also collect markers, the first time
 * signature, pitch bend and the byte offset where decoding stopped.
 */
package com.bratetra.studiopro;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;

final class MidiFile {

    /**
     * Cap in bytes on the sum of the header payload and all track payloads; chunk headers are not
     * counted. Reads that collect extensions use a 64 MiB cap instead.
     */
    static final int LIMIT = 4194304;
    private static final int PPQ = 480;

    /**
     * Plain import: only tempo, note, control change and program change events are kept, then
     * converted to frame-based parts.
     */
    static Imported read(InputStream input) throws IOException {
        Timeline timeline = timeline(input, false);
        return arrange(timeline.events, timeline.division);
    }

    static Timeline timeline(InputStream input, boolean includeExtensions) throws IOException {
        DataInputStream stream = new DataInputStream(new BufferedInputStream(input));
        int size = 0;
        int limit = includeExtensions ? 64 * 1024 * 1024 : LIMIT;
        // The first four bytes must be the standard header chunk ID; 0x4D54726B below is the track
        // chunk ID.
        if (stream.readInt() != 0x4D546864) {
            throw new IOException("Arquivo MIDI inválido.");
        }
        int headerSize = stream.readInt();
        if (headerSize < 6 || headerSize > limit) {
            throw new IOException("Cabeçalho MIDI inválido.");
        }
        size += headerSize;
        int type = stream.readUnsignedShort();
        int tracks = stream.readUnsignedShort();
        int division = stream.readUnsignedShort();
        // Format 2 and SMPTE time division (top bit set) are rejected; only ticks-per-quarter-note
        // files are accepted.
        if (type > 1 || tracks < 1 || tracks > 128 || division == 0 || division >= 0x8000) {
            throw new IOException("Use MIDI padrão tipo 0 ou 1 com resolução PPQ.");
        }
        // Header payloads longer than the standard six bytes are skipped so the stream lands on
        // the first track chunk.
        skip(stream, headerSize - 6);
        Timeline timeline = new Timeline(division);
        for (int t = 0; t < tracks; t++) {
            if (stream.readInt() != 0x4D54726B) {
                throw new IOException("Faixa MIDI inválida.");
            }
            int trackSize = stream.readInt();
            // Compared as `limit - size` rather than `size + trackSize` so that a huge declared
            // size cannot overflow the sum.
            if (trackSize < 0 || trackSize > limit - size) {
                throw new IOException("MIDI grande demais.");
            }
            DataInputStream data = new DataInputStream(new TrackInput(stream, trackSize));
            decode(data, timeline, includeExtensions);
            // Byte offset just past the last byte decode consumed: 8 bytes per chunk header seen
            // so far, plus earlier payloads, plus what was read of this track. With a 6-byte
            // header and a 100-byte track read fully this gives 2*8 + 6 + 100 = 122; if decode
            // stopped at end-of-track with 10 bytes left, it gives 112.
            timeline.smfEnd = (t + 2) * 8 + size + trackSize - data.available();
            // Any bytes after an end-of-track break are discarded so the outer stream is
            // positioned at the next chunk.
            skip(data, data.available());
            size += trackSize;
        }
        // ArrayList.sort is stable, so events sharing a tick keep track order and then file order.
        timeline.events.sort(Comparator.comparingLong(message -> message.tick));
        timeline.markers.sort(Comparator.comparingLong(marker -> marker.tick));
        return timeline;
    }

    private static void decode(
            DataInputStream stream, Timeline timeline, boolean includeExtensions
    ) throws IOException {
        // Ticks accumulate from each track's own start, since every track's delta times begin at
        // zero.
        long tick = 0;
        int status = 0;
        // TrackInput reports the unread bytes of the chunk through available(), so the loop ends
        // exactly at the chunk boundary.
        while (stream.available() > 0) {
            tick += readNumber(stream);
            int value = stream.readUnsignedByte();
            if (value == 0xFF) {
                int type = stream.readUnsignedByte();
                int length = readNumber(stream);
                // End-of-track only stops decoding when extensions are collected; otherwise every
                // remaining byte of the chunk is still parsed.
                if (includeExtensions && type == 0x2F && length == 0) {
                    break;
                }
                if (type == 0x51 && length == 3) {
                    // Tempo is a 24-bit big-endian count of microseconds per quarter note; it is
                    // stored as a Message with status 0xFF and the value in data1.
                    int micros = (stream.readUnsignedByte() << 16) | stream.readUnsignedShort();
                    if (micros > 0) {
                        timeline.events.add(new Message(tick, 0xFF, micros, 0));
                    }
                } else if (includeExtensions && type == 0x06 && length <= 96) {
                    byte[] text = new byte[length];
                    stream.readFully(text);
                    timeline.markers.add(
                            new Marker(tick, new String(text, StandardCharsets.US_ASCII))
                    );
                } else if (includeExtensions && type == 0x58 && length == 4
                        && !timeline.hasTimeSignature) {
                    int beats = stream.readUnsignedByte();
                    int unit = stream.readUnsignedByte();
                    skip(stream, 2);
                    if (beats >= 1 && beats <= 32 && unit <= 5) {
                        timeline.beats = beats;
                        // The denominator is stored as a power-of-two exponent, so 2 becomes 4 and
                        // 3 becomes 8; exponents up to 5 allow up to 32.
                        timeline.beatUnit = 1 << unit;
                        timeline.hasTimeSignature = true;
                    }
                } else {
                    skip(stream, length);
                }
                // Running status is cleared after meta and sysex events, so a data byte
                // immediately following one of them is rejected below.
                status = 0;
            } else if (value == 0xF0 || value == 0xF7) {
                skip(stream, readNumber(stream));
                status = 0;
            } else {
                // A byte below 0x80 is running status: it reuses the previous status and is itself
                // the first data byte.
                boolean runningStatus = value < 0x80;
                if (!runningStatus) {
                    status = value;
                }
                // This rejects data bytes with no status in effect and system messages other than
                // meta and sysex.
                if (status < 0x80 || status >= 0xF0) {
                    throw new IOException("Evento MIDI inválido.");
                }
                int command = status & 0xF0;
                int first = runningStatus ? value : stream.readUnsignedByte();
                // Program change and channel pressure carry a single data byte.
                int second = command == 0xC0 || command == 0xD0
                        ? 0 : stream.readUnsignedByte();
                if (first > 127 || second > 127) {
                    throw new IOException("Dados MIDI inválidos.");
                }
                // Aftertouch and channel pressure are parsed only to stay in sync, then dropped;
                // pitch bend is kept only with extensions.
                if (command == 0x80 || command == 0x90 || command == 0xB0
                        || command == 0xC0 || includeExtensions && command == 0xE0) {
                    timeline.events.add(new Message(tick, status, first, second));
                }
            }
            if (timeline.events.size() > 90000 || timeline.markers.size() > 1024) {
                throw new IOException("MIDI contém eventos demais.");
            }
        }
        // end ends up as the last tick of the longest track.
        timeline.end = Math.max(timeline.end, tick);
    }

    private static Imported arrange(ArrayList<Message> events, int division) {
        Imported imported = new Imported();
        Part[] parts = new Part[16];
        Message[][] active = new Message[16][128];
        long lastTick = 0;
        double second = 0;
        int micros = 500_000;
        boolean firstTempo = true;

        for (Message event : events) {
            // Frames per tick are micros * RATE / (division * 1e6); at 500000 micros and any
            // division, one quarter note equals RATE/2 frames. The position is summed as a double
            // with the tempo that was in force before this event, so a tempo change affects only
            // later events and per-event rounding does not accumulate.
            second += (event.tick - lastTick) * (double) micros * Song.RATE
                    / ((double) division * 1_000_000);
            // imports stop after 20 minutes of 48 kHz audio
            if (second > Song.MAX_FRAMES) {
                break;
            }
            lastTick = event.tick;
            if (event.status == 0xFF) {
                micros = event.data1;
                if (firstTempo) {
                    // Only the first tempo sets the project tempo: 500000 micros gives 6e7/500000
                    // = 120 BPM, clamped to 40..250.
                    imported.bpm = Math.max(40, Math.min(250, Math.round(6e7f / micros)));
                    firstTempo = false;
                }
                continue;
            }
            int channel = event.status & 15;
            Part part = parts[channel];
            if (part == null) {
                part = new Part(channel);
                parts[channel] = part;
            }
            int command = event.status & 0xF0;
            // Program and bank are taken only until the channel's first note is completed; later
            // changes are ignored.
            if (command == 0xC0 && part.notes.isEmpty()) {
                part.program = event.data1;
            }
            if (command == 0xB0) {
                // Controller 0 is bank select; channel 9 keeps the percussion bank 128 set by
                // Part.
                if (event.data1 == 0 && channel != 9 && part.notes.isEmpty()) {
                    part.bank = event.data2;
                }
            }
            // From here the Message tick field holds a frame position, not a tick.
            long when = Math.round(second);
            // A note-on with velocity 0 is handled as a note-off by the next branch. Retriggering
            // a held key closes the earlier note at the new onset.
            if (command == 0x90 && event.data2 != 0) {
                Message old = active[channel][event.data1];
                if (old != null) {
                    add(part, old, when);
                }
                active[channel][event.data1] = new Message(
                        when, event.status, event.data1, event.data2
                );
            } else if (command == 0x80 || command == 0x90) {
                Message old = active[channel][event.data1];
                if (old != null) {
                    add(part, old, when);
                }
                active[channel][event.data1] = null;
            }
        }

        for (int c = 0; c < 16; c++) {
            if (parts[c] == null) {
                continue;
            }
            for (Message note : active[c]) {
                if (note != null) {
                    // Notes still held at the end last at least 12000 frames or until the last
                    // processed event, capped at MAX_FRAMES.
                    add(parts[c], note,
                            Math.min(Song.MAX_FRAMES, Math.max(note.tick + 12_000,
                                    Math.round(second))));
                }
            }
            // Channels that only carried controller or program events yield no part; parts are
            // added in channel order.
            if (!parts[c].notes.isEmpty()) {
                imported.parts.add(parts[c]);
            }
        }
        return imported;
    }

    /**
     * Notes whose end does not fall after their start, such as an on and off in the same frame,
     * are dropped.
     */
    private static void add(Part part, Message on, long end) {
        if (end > on.tick) {
            part.notes.add(new Song.Note(on.data1, on.data2, on.tick, end));
        }
    }

    static void write(Song song, OutputStream output) throws IOException {
        ArrayList<Song.Track> configured = new ArrayList<>();
        for (Song.Track track : song.tracks) {
            if (!track.notes.isEmpty()) {
                configured.add(track);
            }
        }
        if (configured.isEmpty()) {
            throw new IOException("O projeto ainda não tem notas MIDI.");
        }
        DataOutputStream out = new DataOutputStream(output);
        out.writeInt(0x4D546864);
        out.writeInt(6);
        out.writeShort(1);
        // One extra track holds only the tempo; it comes before the note tracks.
        out.writeShort(configured.size() + 1);
        out.writeShort(PPQ);
        // For 120 BPM this is 500000 microseconds per quarter note, written as three big-endian
        // bytes.
        int micros = 60_000_000 / song.bpm;
        writeTrack(out, new byte[]{0x00, (byte)0xFF, 0x51, 0x03,
                (byte)(micros >>> 16), (byte)(micros >>> 8), (byte)micros, 0x00,
                (byte)0xFF, 0x2F, 0x00});

        int channel = 0;
        for (Song.Track track : configured) {
            // Melodic tracks take channels in order and skip 9, which is reserved for percussion;
            // percussion tracks do not use up a channel.
            if (channel == 9) {
                channel++;
            }
            boolean percussion = track.bank == 128;
            int midiChannel = percussion ? 9 : channel % 16;
            if (!percussion) {
                channel++;
            }
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            int bank = track.bank & 127;
            // Each track starts at delta 0 with a bank select (controller 0) and a program change,
            // so players set the instrument before the first note.
            part.write(new byte[]{
                    0x00, (byte)(0xB0 | midiChannel), 0x00,
                    (byte)(percussion ? 0 : bank),
                    0x00, (byte)(0xC0 | midiChannel), (byte)track.program
            });
            ArrayList<Message> events = new ArrayList<>();
            for (Song.Note note : track.notes) {
                long start = toTicks(note.start, song.bpm);
                // Every note keeps at least one tick of length even if rounding would collapse it.
                long finish = Math.max(start + 1, toTicks(note.end, song.bpm));
                events.add(new Message(start, 0x90 | midiChannel, note.key, note.velocity));
                events.add(new Message(finish, 0x80 | midiChannel, note.key, 0));
            }
            // Note-offs have data2 0 and so sort before note-ons on the same tick, which ends a
            // repeated key before it is struck again.
            events.sort(Comparator.comparingLong((Message event) -> event.tick)
                    .thenComparingInt(event -> event.data2));
            long previous = 0;
            for (Message event : events) {
                writeNumber(part, (int)(event.tick - previous));
                previous = event.tick;
                // Every event is written with its full status byte; running status is not used.
                part.write(event.status);
                part.write(event.data1);
                part.write(event.data2);
            }
            part.write(new byte[]{0x00, (byte)0xFF, 0x2F, 0x00});
            writeTrack(out, part.toByteArray());
        }
        out.flush();
    }

    private static long toTicks(long frame, int bpm) {
        // One beat is RATE*60/bpm frames and PPQ ticks, so frames scale by bpm*PPQ/(RATE*60).
        return Math.round((double) frame * bpm * PPQ / (Song.RATE * 60.0));
    }

    private static void writeTrack(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(0x4D54726B);
        out.writeInt(data.length);
        out.write(data);
    }

    /**
     * Skips exactly the given count or fails: when skipBytes makes no progress, a single byte is
     * read, which throws EOFException at the end of the data. Zero or negative counts do nothing.
     */
    private static void skip(DataInputStream stream, int bytes) throws IOException {
        while (bytes > 0) {
            int skipped = stream.skipBytes(bytes);
            if (skipped == 0) {
                stream.readUnsignedByte();
                bytes--;
            } else {
                bytes -= skipped;
            }
        }
    }

    /**
     * Reads a variable-length quantity of up to four bytes, seven bits each, high group first;
     * 0x81 0x00 gives 128. A fifth continuation byte is rejected.
     */
    private static int readNumber(DataInputStream stream) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int raw = stream.readUnsignedByte();
            value = (value << 7) | (raw & 127);
            if (raw < 128) {
                return value;
            }
        }
        throw new IOException("Valor MIDI inválido.");
    }

    private static void writeNumber(OutputStream output, int value) throws IOException {
        // Counts the 7-bit groups needed: 127 needs one, 128 needs two.
        int bytes = 1;
        while ((value >>> (7 * bytes)) != 0) {
            bytes++;
        }
        for (int i = bytes - 1; i > 0; i--) {
            // write keeps only the low eight bits, so this emits each higher group with the
            // continuation bit set; 128 becomes 0x81 then 0x00.
            output.write(0x80 | (value >>> (7 * i)));
        }
        output.write(value & 127);
    }

    /**
     * One decoded event. For status 0xFF, data1 holds the tempo in microseconds; in arrange, tick
     * holds a frame position.
     */
    static final class Message {
        final long tick;
        final int status;
        final int data1;
        final int data2;

        Message(long tick, int status, int data1, int data2) {
            this.tick = tick;
            this.status = status;
            this.data1 = data1;
            this.data2 = data2;
        }
    }

    static final class Marker {
        final long tick;
        final String label;

        Marker(long tick, String label) {
            this.tick = tick;
            this.label = label;
        }
    }

    /**
     * Notes collected for one MIDI channel, with the program and bank to use for it.
     */
    static final class Part {
        final int channel;
        int program;
        int bank;
        final ArrayList<Song.Note> notes = new ArrayList<>();

        Part(int channel) {
            this.channel = channel;
            // Bank 128 marks percussion, the same value write tests when choosing channel 9.
            bank = channel == 9 ? 128 : 0;
        }
    }

    static final class Imported {
        final ArrayList<Part> parts = new ArrayList<>();
        int bpm = 120;
    }

    /**
     * Result of decoding: events and markers sorted by tick, and the time signature, defaulting to
     * 4/4 when none is accepted.
     */
    static final class Timeline {
        final int division;
        final ArrayList<Message> events = new ArrayList<>();
        final ArrayList<Marker> markers = new ArrayList<>();
        long end;
        int beats = 4;
        int beatUnit = 4;
        /**
         * Byte offset in the file where decoding of the last track stopped.
         */
        int smfEnd;
        boolean hasTimeSignature;

        Timeline(int division) {
            this.division = division;
        }
    }

    /**
     * Limits reads to one track chunk: it reports end of stream once the declared length is used
     * up, so an event running past the chunk fails with EOFException instead of reading the next
     * chunk.
     */
    private static final class TrackInput extends InputStream {
        private final InputStream input;
        private int remaining;
        private byte[] discard;

        TrackInput(InputStream input, int total) {
            this.input = input;
            remaining = total;
        }

        /**
         * Returns the unread bytes left in the chunk, not just the buffered bytes; decode relies
         * on this as its loop condition.
         */
        @Override public int available() {
            return remaining;
        }

        @Override public int read() throws IOException {
            if (remaining == 0) {
                return -1;
            }
            int value = input.read();
            if (value >= 0) {
                remaining--;
            }
            return value;
        }

        @Override public int read(byte[] target, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (remaining == 0) {
                return -1;
            }
            int read = input.read(target, offset, Math.min(length, remaining));
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }

        /**
         * Skips by reading into a 16 KiB buffer created on first use, at most one buffer per call;
         * callers loop until done.
         */
        @Override public long skip(long bytes) throws IOException {
            if (bytes <= 0 || remaining == 0) {
                return 0;
            }
            if (discard == null) {
                discard = new byte[16 * 1024];
            }
            return Math.max(0, read(discard, 0, (int) Math.min(bytes, discard.length)));
        }
    }
}
