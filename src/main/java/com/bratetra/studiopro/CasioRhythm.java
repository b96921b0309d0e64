/*
 * Decodes an AC7 rhythm style from a RhythmFile.Reader into a RhythmStyle holding one pattern per
 * playable section, timed at 96 ticks per quarter. read validates the header's little-endian
 * offsets and builds three offset Tables for the mixer, drum and other blocks. It then reads the
 * shared atoms for tempo and section assignments, and decodes each assigned element through
 * element and track into channel messages. Atoms are id, size and payload records ended by id
 * 0xFF. Every structural check goes through require, so any failed bound or tag check throws the
 * same IOException.
 */
package com.bratetra.studiopro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

/** Decoder for Casio `.AC7` rhythm styles. */
final class CasioRhythm {
    /**
     * Tick resolution for every pattern length and event time, and the resolution handed to
     * RhythmStyle.
     */
    private static final int PPQ = 96;
    /**
     * Default slot order: style slot i plays SECTIONS[i] unless a button atom reassigns it. Its
     * length of 12 caps styleCount.
     */
    private static final RhythmStyle.Section[] SECTIONS = {
            RhythmStyle.Section.INTRO, RhythmStyle.Section.MAIN_A,
            RhythmStyle.Section.MAIN_B, RhythmStyle.Section.FILL_A,
            RhythmStyle.Section.FILL_B, RhythmStyle.Section.ENDING,
            RhythmStyle.Section.INTRO_B, RhythmStyle.Section.MAIN_C,
            RhythmStyle.Section.MAIN_D, RhythmStyle.Section.FILL_C,
            RhythmStyle.Section.FILL_D, RhythmStyle.Section.ENDING_B };

    static RhythmStyle read(RhythmFile.Reader r) throws IOException {
        // The five header words read from position 4 through 23 need these bytes, and 28 is also
        // the lowest position the later checks allow for any table.
        require(r.size >= 28);
        // aoff is bounded by the file size and the other four offsets by aoff. The following
        // require forces the order ts < mixer < drum < other, with at least 7 bytes before the
        // mixer for the fields at tsoff+4..+6.
        int aoff = word(r, 4, r.size);
        int tsoff = word(r, 8, aoff);
        int mixoff = word(r, 12, aoff);
        int druoff = word(r, 16, aoff);
        int othoff = word(r, 20, aoff);
        require(tsoff >= 28 && mixoff - tsoff >= 7 && druoff > mixoff
                && othoff > druoff && word(r, tsoff, 0x7FFFFFF) == 0x7FFFFFF);
        // Worked example: with styleCount 3, the 4-byte slot offsets fill tsoff+7..tsoff+18, so
        // the base atoms start at tsoff+19.
        int tsend = tsoff + shortLe(r, tsoff + 4);
        int styleCount = unsigned(r, tsoff + 6);
        int styleOffsetPos = tsoff + 7;
        int baseOffsetPos = styleOffsetPos + styleCount * 4;
        require(styleCount > 0 && styleCount <= SECTIONS.length && baseOffsetPos <= tsend
                && tsend <= mixoff);

        // Each table is bounded by the start of the next block, and the last one by aoff.
        Table mixer = new Table(r, mixoff, druoff, "MIXR");
        Table drums = new Table(r, druoff, othoff, "DRUM");
        Table others = new Table(r, othoff, aoff, "OTHR");
        // Common atoms run up to the first element.
        int firstStyle = tsoff + word(r, styleOffsetPos, tsend - tsoff);
        require(firstStyle >= baseOffsetPos);
        int[] baseTable = atoms(r, baseOffsetPos, firstStyle);
        // Tempo comes from base atom id 2. A missing atom or a value below 40 falls back to 120.
        int bpm = atomValue(r, baseTable[2], 120);
        if (bpm < 40) bpm = 120;

        EnumMap<RhythmStyle.Section, RhythmStyle.Pattern> patterns = new EnumMap<>(RhythmStyle.Section.class);
        EnumMap<RhythmStyle.Section, Integer> sections =
                assignments(r, baseOffsetPos, firstStyle, styleCount);
        for (Map.Entry<RhythmStyle.Section, Integer> entry : sections.entrySet()) {
            // Several sections may map to one slot, in which case the same element is decoded
            // again for each of them.
            int style = tsoff + word(r, styleOffsetPos + entry.getValue() * 4, tsend - tsoff);
            // The element must leave room for its 4-byte tag and 16-bit length before tsend.
            require(style >= baseOffsetPos && style <= tsend - 6
                    && r.hasTag(style, "ELMT"));
            int elementAoffset = style + shortLe(r, style + 4);
            int elementOffset = style + 6;
            require(elementAoffset > elementOffset && elementAoffset <= tsend);
            RhythmStyle.Pattern pattern = element(r, atoms(r, elementOffset, elementAoffset),
                    mixer, drums, others);
            // A null pattern (zero length, no tracks or only silent tracks) just leaves that
            // section out. If every section is left out, read throws below.
            if (pattern != null) patterns.put(entry.getKey(), pattern);
        }
        if (patterns.isEmpty()) throw new IOException("AC7 sem notas em seções reproduzíveis.");
        return new RhythmStyle("Casio AC7", PPQ, bpm, patterns);
    }

    /**
     * Starts from the positional defaults, then walks the base atoms. Each id 0x11 atom with a
     * 2-byte payload maps the section named by its second byte to the slot in its first byte.
     * Out-of-range slots and unknown buttons are ignored, and default entries that are not
     * overridden stay in place.
     */
    private static EnumMap<RhythmStyle.Section, Integer> assignments(
            RhythmFile.Reader r, int pos, int end, int styleCount) throws IOException {
        EnumMap<RhythmStyle.Section, Integer> out =
                new EnumMap<>(RhythmStyle.Section.class);
        for (int i = 0; i < styleCount; i++) out.put(SECTIONS[i], i);
        while (pos + 2 <= end) {
            int id = unsigned(r, pos++);
            int size = unsigned(r, pos++);
            // The size is checked before the terminator test, so even the 0xFF record must fit
            // inside the range.
            require(size <= end - pos);
            if (id == 0xFF) break;
            if (id == 0x11 && size == 2) {
                int slot = unsigned(r, pos);
                RhythmStyle.Section section = sectionForButton(unsigned(r, pos + 1));
                if (slot < styleCount && section != null) out.put(section, slot);
            }
            pos += size;
        }
        return out;
    }

    /**
     * The high nibble picks intro, main, fill or ending (0 to 3) and the low nibble picks the
     * variant. Any other code returns null.
     */
    private static RhythmStyle.Section sectionForButton(int button) {
        switch (button) {
            case 0: return RhythmStyle.Section.INTRO;
            case 1: return RhythmStyle.Section.INTRO_B;
            case 0x10: return RhythmStyle.Section.MAIN_A;
            case 0x11: return RhythmStyle.Section.MAIN_B;
            case 0x12: return RhythmStyle.Section.MAIN_C;
            case 0x13: return RhythmStyle.Section.MAIN_D;
            case 0x20: return RhythmStyle.Section.FILL_A;
            case 0x21: return RhythmStyle.Section.FILL_B;
            case 0x22: return RhythmStyle.Section.FILL_C;
            case 0x23: return RhythmStyle.Section.FILL_D;
            case 0x30: return RhythmStyle.Section.ENDING;
            case 0x31: return RhythmStyle.Section.ENDING_B;
            default: return null;
        }
    }

    /**
     * Reads the element's time signature (atom 1), length multiplier (atom 6) and track count
     * (atom 7). It then turns each usable track into messages on its own voice index. Example: the
     * default 0x22 gives 0x22>>>3 = 4 over 1<<2 = 4, and a multiplier of 2 gives 2*4*96*4/4 = 768
     * ticks, well under the 49152 cap.
     */
    private static RhythmStyle.Pattern element(RhythmFile.Reader r, int[] ids,
            Table mixer, Table drums, Table others) throws IOException {
        int timeSig = atomValue(r, ids[1], 0x22);
        int numerator = timeSig >>> 3;
        int denominator = 1 << (timeSig & 7);
        long length = atomValue(r, ids[6], 1) * (long) numerator * PPQ * 4 / denominator;
        int trackCount = atomValue(r, ids[7], 0);
        require(numerator > 0 && numerator <= 32 && (denominator == 4 || denominator == 8)
                && length <= PPQ * 4 * 128L);
        if (length == 0 || trackCount == 0) return null;
        // Parallel per-track arrays: 16-bit track offsets (atom 0x20), 16-bit mixer refs (atom
        // 0x21) and one type byte per track (atom 0x22). payload rejects a missing or short atom.
        int monoffs = payload(r, ids[0x20], trackCount * 2);
        int mixerRefs = payload(r, ids[0x21], trackCount * 2);
        int flags = payload(r, ids[0x22], trackCount);
        // One voice per audible track. voiceIndex also serves as the message channel, so the slot
        // and the channel stay in step.
        RhythmStyle.Voice[] voices = new RhythmStyle.Voice[16];
        int[] mixerForChannel = new int[16];
        Arrays.fill(mixerForChannel, -1);
        ArrayList<MidiFile.Message> messages = new ArrayList<>();
        int voiceIndex = 0;

        for (int i = 0; i < trackCount; i++) {
            int type = unsigned(r, flags + i);
            int channel = type & 15;
            // Only low-nibble channels 0 to 6 and 15 are kept. Channels 0 and 15 are drum
            // channels.
            if (channel > 6 && channel != 15) continue;
            boolean drumChannel = channel == 0 || channel == 15;
            int mixerRef = shortLe(r, mixerRefs + i * 2);
            // A mixer ref of 0xFFFF keeps any entry set earlier for the same channel, so a later
            // track on that channel reuses it. The ref is recorded even when the track itself is
            // skipped.
            if (mixerRef != 0xFFFF) mixerForChannel[channel] = mixer.address(mixerRef - 0x8000);
            int trackOffset = shortLe(r, monoffs + i * 2);
            if (trackOffset == 0xFFFF) continue;
            Table source = drumChannel ? drums : others;
            trackOffset -= 0x8000;
            int trackStart = source.address(trackOffset);
            int trackEnd = source.trackEnd(trackOffset);
            // Non-drum track data has 3 leading bytes that are skipped.
            trackStart += drumChannel ? 0 : 3;
            require(trackStart <= trackEnd);
            // This check runs before decoding, so a 17th usable track throws even if it would have
            // been silent.
            if (voiceIndex == 16) throw new IOException("AC7 com mais de 16 pistas em uma parte.");
            // A silent track adds no messages and takes no voice slot.
            if (track(r, trackStart, trackEnd, length, voiceIndex, messages) == 0) continue;

            int mixerEntry = mixerForChannel[channel];
            // The entry is read as bank, program, volume and pan bytes masked to 7 bits. Without
            // an entry the defaults are 0, 0, 100 and 64.
            if (mixerEntry >= 0) require(mixerEntry <= mixer.end - 6);
            int program = mixerEntry >= 0 ? unsigned(r, mixerEntry + 1) & 0x7F : 0;
            int bank = mixerEntry >= 0 ? unsigned(r, mixerEntry) & 0x7F : 0;
            int volume = mixerEntry >= 0 ? unsigned(r, mixerEntry + 2) & 0x7F : 100;
            int pan = mixerEntry >= 0 ? unsigned(r, mixerEntry + 3) & 0x7F : 64;
            // The top three type bits choose condition 1 (0xA0), condition 2 (0x80) or 0.
            // Condition 1 also passes 3 instead of 4 to the voice. Hold applies only to non-drum
            // tracks with bit 0x10 clear, and drums always get bank 128.
            int style = type & 0xE0;
            int condition = style == 0xA0 ? 1 : style == 0x80 ? 2 : 0;
            boolean hold = !drumChannel && (type & 0x10) == 0;
            voices[voiceIndex++] = new RhythmStyle.Voice(drumChannel ? 128 : bank, program,
                    volume, pan, hold, hold, 0, condition == 1 ? 3 : 4, 7, condition);
        }
        if (messages.isEmpty()) return null;
        // List.sort is stable, so messages with the same tick keep their track order.
        messages.sort(Comparator.comparingLong(message -> message.tick));
        return new RhythmStyle.Pattern(length, numerator, denominator, voices, messages);
    }

    /**
     * Decodes 3-byte records (delta, event, value) into a local buffer. The buffer is appended to
     * out only if some note has a nonzero velocity, and the method returns 1 in that case and 0
     * otherwise. A track without the 0xFC end record throws.
     */
    private static int track(RhythmFile.Reader r, int pos, int end, long length,
            int midiChannel, ArrayList<MidiFile.Message> out) throws IOException {
        ArrayList<MidiFile.Message> buffered = new ArrayList<>();
        boolean ended = false;
        boolean audible = false;
        long tick = 0;
        while (pos + 3 <= end) {
            int delta = unsigned(r, pos++);
            int event = unsigned(r, pos++);
            int value = unsigned(r, pos++);
            if (event == 0xFC) {
                ended = true;
                break;
            }
            // Event 0xFF moves time by delta + 255*value; for example, delta 10 and value 2
            // advance 520 ticks. The pair 0x80/4 jumps straight to the pattern end.
            if (event == 0xFF) tick = delta == 0x80 && value == 4 ? length : tick + delta + 255L * value;
            else if ((tick += delta) <= length) {
                if (event < 128 && value < 128) {
                    // At exactly length only velocity-0 notes are kept, so notes can still be
                    // released without a new note sounding.
                    if (tick < length || value == 0) {
                        buffered.add(new MidiFile.Message(tick, 0x90 | midiChannel, event, value));
                        if (value > 0) audible = true;
                    }
                } else if (event == 0xB0 || event == 0xB5) {
                    buffered.add(new MidiFile.Message(tick, 0xB0 | midiChannel,
                            event == 0xB0 ? 0x01 : 0x0B, value & 127));
                } else if (event == 0x8E) {
                    // The 7-bit value becomes a 14-bit bend split into LSB and MSB. For example,
                    // 0x40 becomes 0x1000, giving LSB 0 and MSB 32.
                    value <<= 6;
                    buffered.add(new MidiFile.Message(tick, 0xE0 | midiChannel,
                            value & 127, value >>> 7));
                }
                // The cap counts both messages already kept and this track's buffer.
                if (out.size() + buffered.size() > 90000) {
                    throw new IOException("AC7 contém eventos demais.");
                }
            }
        }
        require(ended);
        if (audible) out.addAll(buffered);
        return audible ? 1 : 0;
    }

    /**
     * Maps each atom id to the position of its id byte, or -1 if the id is absent. A repeated id
     * keeps the last position, and payload and atomValue read the size at position+1.
     */
    private static int[] atoms(RhythmFile.Reader r, int pos, int end) throws IOException {
        int[] out = new int[256];
        Arrays.fill(out, -1);
        while (pos + 2 <= end) {
            int id = unsigned(r, pos++);
            int size = unsigned(r, pos++);
            require(size <= end - pos);
            if (id == 0xFF) break;
            out[id] = pos - 2;
            pos += size;
        }
        return out;
    }

    /**
     * Returns the payload start after requiring the atom to exist and declare at least size bytes.
     */
    private static int payload(RhythmFile.Reader r, int atom, int size) throws IOException {
        require(atom >= 0 && unsigned(r, atom + 1) >= size);
        return atom + 2;
    }

    /**
     * Returns the first payload byte, or fallback when the atom is absent.
     */
    private static int atomValue(RhythmFile.Reader r, int atom, int fallback) throws IOException {
        return atom < 0 ? fallback : unsigned(r, payload(r, atom, 1));
    }

    private static int word(RhythmFile.Reader r, int pos, int limit) throws IOException {
        int value = shortLe(r, pos) | shortLe(r, pos + 2) << 16;
        // A set top bit makes the value negative, so it is rejected. The limit is inclusive.
        require(value >= 0 && value <= limit);
        return value;
    }

    private static int shortLe(RhythmFile.Reader r, int pos) throws IOException {
        return unsigned(r, pos) | unsigned(r, pos + 1) << 8;
    }

    private static int unsigned(RhythmFile.Reader r, int pos) throws IOException {
        return r.get(pos);
    }

    private static void require(boolean ok) throws IOException {
        if (!ok) throw new IOException("Estrutura Casio AC7 inválida ou variante incompatível.");
    }

    /**
     * A tagged block: 4-byte tag, 32-bit length at +4, 16-bit count at +8, then count absolute
     * 32-bit offsets from +10. The offsets must be non-decreasing and lie past the offset array.
     */
    private static final class Table {
        final int[] offsets;
        final int end;
        Table(RhythmFile.Reader r, int pos, int limit, String tag) throws IOException {
            require(pos >= 28 && pos <= limit - 10 && r.hasTag(pos, tag));
            end = pos + word(r, pos + 4, limit - pos);
            int count = shortLe(r, pos + 8);
            require(count <= 1024 && count * 4 <= end - pos - 10);
            offsets = new int[count];
            int p = pos + 10;
            int previous = p + count * 4;
            for (int i = 0; i < count; i++) {
                offsets[i] = word(r, p + i * 4, end);
                require(offsets[i] >= previous);
                previous = offsets[i];
            }
        }
        /**
         * Also requires the offset to start inside the block.
         */
        int address(int index) throws IOException {
            require(index >= 0 && index < offsets.length && offsets[index] < end);
            return offsets[index];
        }
        /**
         * The end is the next strictly larger offset, so entries sharing data are skipped; for
         * offsets {100,100,140}, trackEnd(0) is 140. The index is not checked here, and element
         * calls address with the same index first.
         */
        int trackEnd(int index) {
            int start = offsets[index];
            for (int i = index + 1; i < offsets.length; i++) if (offsets[i] > start) return offsets[i];
            return end;
        }
    }
}
