/*
 * Builds a RhythmStyle from a standard MIDI file: section markers split the event timeline into
 * per-section patterns, while channel setup (bank, program, volume, pan) is tracked as events are
 * scanned. Channel rules from a CASM block after the MIDI data remap channels and set chord
 * offsets. read runs in a fixed order: collect markers into points, read CASM, adjust sections,
 * find tempo, then cut patterns with one cursor that only moves forward. Whether the file counts
 * as Yamaha, Korg or plain MIDI changes which channels are drums and the style name.
 */
package com.bratetra.studiopro;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;

/** Lê estilos SMF Yamaha/Korg e monta patches de bateria, baixo e acordes. */
final class MidiRhythm {
    /**
     * Indexes into each channel's four-slot setup array, whose defaults are 0, 0, 100 and 64.
     */
    private static final int BANK = 0;
    private static final int PROGRAM = 1;
    private static final int VOLUME = 2;
    private static final int PAN = 3;

    /**
     * A section boundary; a null section still ends the previous section but yields no pattern.
     */
    private static final class Point {
        final long tick;
        final RhythmStyle.Section section;
        Point(long tick, RhythmStyle.Section section) { this.tick = tick; this.section = section; }
    }

    private static final class ChannelRule {
        final int destination;
        final int root;
        final int third;
        final int fifth;
        final boolean matchQuality;
        /**
         * Quality from 8 to 16 gives third 3, any other gives 4; quality 7 gives fifth 8, 15 or 16
         * gives 6, any other gives 7. Example: quality 15 yields 3 and 6, quality 0 yields 4 and
         * 7.
         */
        ChannelRule(int destination, int root, int quality, boolean matchQuality) {
            this.destination = destination;
            this.root = root;
            third = quality >= 8 && quality <= 16 ? 3 : 4;
            fifth = quality == 7 ? 8 : quality == 15 || quality == 16 ? 6 : 7;
            this.matchQuality = matchQuality;
        }
    }

    static RhythmStyle read(InputStream input, RhythmFile.Reader file) throws IOException {
        MidiFile.Timeline midi = MidiFile.timeline(input, true);
        ArrayList<Point> points = new ArrayList<>();
        String styleFamily = "";
        boolean korgMarker = false;
        for (MidiFile.Marker marker : midi.markers) {
            String label = marker.label.trim();
            if (label.equals("SFF1") || label.equals("SFF2")) styleFamily = label;
            RhythmStyle.Section section = RhythmStyle.Section.fromMarker(label);
            // Marks the file as Korg-style when any label matches, whether or not fromMarker
            // recognises it.
            boolean korgSection = label.toUpperCase(Locale.ROOT)
                    .matches("[IVFEB][1-4]?CV[1-6]");
            korgMarker |= korgSection;
            if (section == null && !korgSection) continue;
            // Retries with a trailing 2 to 6 replaced by 1, so VCV4 is looked up as VCV1; the
            // result may still be null.
            if (section == null) section = RhythmStyle.Section.fromMarker(label
                    .toUpperCase(Locale.ROOT).replaceFirst("[2-6]$", "1"));
            // Markers on the same tick collapse into one point: a recognised section replaces the
            // earlier one, a null one leaves it.
            if (!points.isEmpty() && points.get(points.size() - 1).tick == marker.tick) {
                if (section != null) points.set(points.size() - 1,
                        new Point(marker.tick, section));
            } else points.add(new Point(marker.tick, section));
        }
        boolean yamaha = !styleFamily.isEmpty();
        // Without section markers, a plain file becomes one MAIN_A section from tick 0; a file
        // with an SFF1 or SFF2 marker but no sections is rejected.
        if (points.isEmpty()) {
            if (!yamaha) points.add(new Point(0, RhythmStyle.Section.MAIN_A));
            else throw new IOException("Estilo Yamaha sem seções de acompanhamento válidas.");
        }
        EnumMap<RhythmStyle.Section, ChannelRule[]> rules = readCasm(file, midi.smfEnd);
        // A CASM block alone is enough to treat the file as Yamaha.
        if (!rules.isEmpty() && styleFamily.isEmpty()) {
            styleFamily = "SFF";
            yamaha = true;
        }
        boolean explicitBreak = points.stream().anyMatch(point -> point.section == RhythmStyle.Section.BREAK);
        boolean explicitFillAb = points.stream().anyMatch(point -> point.section == RhythmStyle.Section.FILL_AB);
        // When neither BREAK nor FILL_AB is marked, every FILL_BA point is used as BREAK, carrying
        // its channel rules with it.
        if (yamaha && !explicitBreak && !explicitFillAb)
            for (int index = 0; index < points.size(); index++) {
                Point point = points.get(index);
                if (point.section != RhythmStyle.Section.FILL_BA) continue;
                points.set(index, new Point(point.tick, RhythmStyle.Section.BREAK));
                if (rules.containsKey(point.section)) rules.put(RhythmStyle.Section.BREAK,
                        rules.get(point.section));
            }

        int bpm = 120;
        // Tempo comes from the first meta event, with data1 taken as microseconds per beat: 500000
        // gives 120; without one the default 120 stays.
        for (MidiFile.Message event : midi.events) if (event.status == 0xff) {
            bpm = Math.round(60_000_000f / event.data1);
            break;
        }
        int[][] setup = new int[16][];
        for (int channel = 0; channel < 16; channel++)
            setup[channel] = new int[] {0, 0, 100, 64};
        EnumMap<RhythmStyle.Section, RhythmStyle.Pattern> patterns =
                new EnumMap<>(RhythmStyle.Section.class);
        // Shared across sections: events are consumed once and in order, which relies on points
        // being in tick order.
        int cursor = 0;
        for (int index = 0; index < points.size(); index++) {
            Point point = points.get(index);
            // Only the first point for a section is used; later repeats and null sections are
            // skipped.
            if (point.section == null || patterns.containsKey(point.section)) continue;
            // A section runs to the next point, or to the end of the timeline; the last one is
            // stretched to one tick past its final note-on so trailing notes are kept.
            long end = index + 1 < points.size() ? points.get(index + 1).tick : midi.end;
            if (index + 1 == points.size())
                end = Math.max(end, lastAttack(midi.events) + 1L);
            long length = end - point.tick;
            // Empty or overlong sections are skipped; with division 480 the limit is 480 × 512 =
            // 245760 ticks.
            if (length < 1 || length > midi.division * 512L) continue;
            // Events before the section only update channel setup, so earlier program or
            // controller changes carry into this section's voices.
            while (cursor < midi.events.size()
                    && midi.events.get(cursor).tick < point.tick)
                updateSetup(setup, midi.events.get(cursor++));
            ArrayList<MidiFile.Message> events = new ArrayList<>();
            boolean attack = false;
            RhythmStyle.Voice[] voices = new RhythmStyle.Voice[16];
            ChannelRule[] overrides = rules.get(point.section);
            while (cursor < midi.events.size()) {
                MidiFile.Message event = midi.events.get(cursor);
                // An event on the end tick belongs to the next section, except in the last
                // section, where it is kept.
                if (event.tick > end || (event.tick == end && index + 1 < points.size()))
                    break;
                cursor++;
                if (event.status == 0xff) continue;
                int channel = event.status & 0x0f;
                // Each channel's voice is built once, from the setup before this event is applied,
                // with any CASM rule for that channel.
                if (voices[channel] == null)
                    voices[channel] = voice(setup[channel], channel,
                            overrides == null ? null : overrides[channel],
                            yamaha, korgMarker, points.size() > 1);
                updateSetup(setup, event);
                // Ticks are stored relative to the section start.
                events.add(new MidiFile.Message(event.tick - point.tick,
                        event.status, event.data1, event.data2));
                attack |= isAttack(event);
            }
            // A section without a note-on is dropped, except BREAK, which is kept even when
            // silent.
            if (attack || point.section == RhythmStyle.Section.BREAK)
                patterns.put(point.section, new RhythmStyle.Pattern(length,
                        midi.beats, midi.beatUnit, voices, events));
        }
        if (patterns.isEmpty()) throw new IOException("Nenhuma seção com notas foi encontrada.");
        String name = yamaha ? "Yamaha " + styleFamily
                : korgMarker ? "Korg Pa · MIDI" : "MIDI";
        return new RhythmStyle(name, midi.division, bpm, patterns);
    }

    private static boolean isAttack(MidiFile.Message event) {
        return (event.status & 0xf0) == 0x90 && event.data2 > 0;
    }

    private static long lastAttack(ArrayList<MidiFile.Message> events) {
        for (int index = events.size() - 1; index >= 0; index--)
            if (isAttack(events.get(index))) return events.get(index).tick;
        // -1 means no note-on, so the last section's end is then at least tick 0.
        return -1;
    }

    private static void updateSetup(int[][] setup, MidiFile.Message event) {
        if (event.status == 0xff) return;
        int[] instrument = setup[event.status & 0x0f];
        int command = event.status & 0xf0;
        if (command == 0xc0) instrument[PROGRAM] = event.data1;
        else if (command == 0xb0 && event.data1 == 0) instrument[BANK] = event.data2;
        else if (command == 0xb0 && event.data1 == 7) instrument[VOLUME] = event.data2;
        else if (command == 0xb0 && event.data1 == 10) instrument[PAN] = event.data2;
    }

    /**
     * The rule's destination channel, when present, replaces the source channel for drum
     * detection, and drum voices get bank 128. The fifth argument is true only for non-drum voices
     * in Yamaha or Korg files or in files with more than one point. Without a rule the offsets are
     * root 0, third 4 and fifth 7, and the quality flag is true.
     */
    private static RhythmStyle.Voice voice(
            int[] instrument, int channel, ChannelRule override,
            boolean yamaha, boolean korg, boolean canSwitch) {
        channel = override == null ? channel : override.destination;
        boolean drum = instrument[BANK] >= 126 || channel == 9
                || (yamaha && channel == 8) || (korg && channel == 10);
        return new RhythmStyle.Voice(drum ? 128 : instrument[BANK],
                instrument[PROGRAM], instrument[VOLUME], instrument[PAN],
                !drum && (yamaha || korg || canSwitch), override == null || override.matchQuality,
                override == null ? 0 : override.root,
                override == null ? 4 : override.third,
                override == null ? 7 : override.fifth, 0);
    }

    /**
     * Walks tag-and-size chunks starting where the MIDI data ends, reading each CSEG group inside
     * the CASM chunk; a bad size stops the walk and keeps the rules found so far.
     */
    private static EnumMap<RhythmStyle.Section, ChannelRule[]> readCasm(
            RhythmFile.Reader file, int offset) throws IOException {
        EnumMap<RhythmStyle.Section, ChannelRule[]> rules =
                new EnumMap<>(RhythmStyle.Section.class);
        for (int cursor = offset, end; cursor + 8 <= file.size;
                cursor = end) {
            end = chunkEnd(file, cursor, file.size);
            if (end < 0) break;
            if (!file.hasTag(cursor, "CASM")) continue;
            for (int group = cursor + 8; group + 8 <= end;) {
                int groupEnd = chunkEnd(file, group, end);
                if (groupEnd < 0) break;
                if (file.hasTag(group, "CSEG"))
                    readGroup(file, group + 8, groupEnd, rules);
                group = groupEnd;
            }
            // Só o primeiro bloco CASM é lido.
            return rules;
        }
        return rules;
    }

    /**
     * Sdec holds comma-separated section names. Ctab or Ctb2 maps a source channel (data byte 0)
     * to a destination (byte 9), with the root from byte 18 mod 12 and quality from byte 19, and
     * channels 16 and up are ignored. The quality flag is always set for Ctb2; for Ctab it needs
     * the low seven bits of byte 21 to exceed 1. Every section listed in the group gets the same
     * overrides array, so a later group naming a section replaces an earlier one.
     */
    private static void readGroup(RhythmFile.Reader file, int start, int end,
                                  EnumMap<RhythmStyle.Section, ChannelRule[]> rules)
            throws IOException {
        ChannelRule[] overrides = new ChannelRule[16];
        ArrayList<RhythmStyle.Section> sections = new ArrayList<>();
        for (int child = start; child + 8 <= end;) {
            int childEnd = chunkEnd(file, child, end);
            if (childEnd < 0) break;
            int size = childEnd - child - 8;
            if (file.hasTag(child, "Sdec") && size <= 1024) {
                for (String name : file.ascii(child + 8, size).split(","))
                    if (RhythmStyle.Section.fromMarker(name) != null)
                        sections.add(RhythmStyle.Section.fromMarker(name));
            } else if (size >= 22
                    && (file.hasTag(child, "Ctab") || file.hasTag(child, "Ctb2"))) {
                int source = file.get(child + 8);
                int destination = file.get(child + 17);
                if (source < 16 && destination < 16)
                    overrides[source] = new ChannelRule(destination,
                            file.get(child + 26) % 12, file.get(child + 27),
                            file.hasTag(child, "Ctb2")
                                    || (file.get(child + 29) & 127) > 1);
            }
            child = childEnd;
        }
        for (RhythmStyle.Section section : sections) rules.put(section, overrides);
    }

    /**
     * Reads the four bytes after the 4-byte tag as a big-endian size and returns the offset past
     * the chunk body, or -1 when the size is negative or runs past limit. Example: offset 100 with
     * size 16 gives 124.
     */
    private static int chunkEnd(RhythmFile.Reader file, int offset, int limit)
            throws IOException {
        int size = (file.get(offset + 4) << 24) | (file.get(offset + 5) << 16)
                | (file.get(offset + 6) << 8) | file.get(offset + 7);
        return size < 0 || size > limit - offset - 8 ? -1 : offset + 8 + size;
    }
}
