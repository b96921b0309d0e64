/*
 * Reads a SoundFont 2 bank: the constructor walks the RIFF chunks, copies the preset, instrument
 * and sample header tables onto the heap, checks their indices, and maps the 16-bit sample data
 * (plus optional 24-bit low bytes) read-only in fixed-size pages. Sorted presets are exposed
 * directly, and regions() resolves one preset into playable Regions by layering preset and
 * instrument zones, caching the last results. sample() then reads single frames through the mapped
 * pages; close() drops the mappings and the cache.
 */
package com.bratetra.studiopro;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory-mapped SoundFont 2 reader. The PCM data lives off the Java heap.
 */
final class Sf2Stream {
    /**
     * The RIFF size field is unsigned 32-bit and excludes the 8-byte header, so the largest
     * possible file is 0xFFFFFFFF + 8 bytes.
     */
    static final long FILE_LIMIT = 0x1_0000_0007L;
    /**
     * Pages are 2^27 bytes (128 MiB) so every mapped buffer fits an int index; since the size is
     * even, a 16-bit sample never straddles two pages.
     */
    private static final int PAGE_BITS = 27;
    private static final int PAGE = 1 << PAGE_BITS;
    private static final int PAGE_MASK = PAGE - 1;
    private static final int KEYS = 43;
    private static final int VELOCITIES = 44;
    private static final int SAMPLE = 53;
    private static final int INSTRUMENT = 41;
    /**
     * Fixed record sizes of the SF2 hydra tables, in the same order as TABLE_NAMES; tables[i] is
     * indexed with these strides throughout.
     */
    private static final int[] TABLE_RECORDS = {38, 4, 4, 22, 4, 4, 46};
    private static final String[] TABLE_NAMES = {"phdr", "pbag", "pgen", "inst", "ibag", "igen", "shdr"};

    final Preset[] presets;
    private final ByteBuffer[] tables = new ByteBuffer[TABLE_NAMES.length];
    /**
     * Access-ordered map used as an LRU cache of resolved regions per preset index; the first key
     * is always the least recently used entry.
     */
    private final Map<Integer, Region[]> cache = new LinkedHashMap<>(16, .75f, true);
    private final long points;
    private ByteBuffer[] pcm;
    private ByteBuffer[] low;

    Sf2Stream(File file) throws IOException {
        if (file.length() > FILE_LIMIT) throw new IOException("O arquivo excede o tamanho de um SF2 RIFF.");
        try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
            if (data.length() < 12 || !"RIFF".equals(tag(data))) throw invalid();
            // riffEnd is the absolute end of the RIFF body, used as the bound for every chunk
            // below.
            long riffEnd = u32(data) + 8;
            if (riffEnd > data.length() || riffEnd < 12 || !"sfbk".equals(tag(data))) throw invalid();
            Map<String, Chunk> chunks = new HashMap<>();
            long at = 12;
            // Only pdta and sdta LIST chunks are descended into; other top-level chunks are
            // stepped over.
            while (at + 8 <= riffEnd) {
                data.seek(at); String name = tag(data); long size = u32(data), next = at + 8 + size;
                if (next > riffEnd) throw invalid();
                if ("LIST".equals(name) && size >= 4) {
                    String group = tag(data); if ("pdta".equals(group) || "sdta".equals(group)) readList(data, at + 12, next, chunks);
                }
                // RIFF chunks are word-aligned, so an odd size is followed by one pad byte.
                at = next + (size & 1);
            }
            Chunk sample = chunks.get("smpl");
            // smpl holds 16-bit samples, so its size must be even; points is the sample count that
            // all sample offsets are checked against.
            if (sample == null || sample.size < 4 || (sample.size & 1) != 0) throw invalid();
            points = sample.size / 2;
            for (int i = 0; i < tables.length; i++) {
                Chunk chunk = chunks.get(TABLE_NAMES[i]); int unit = TABLE_RECORDS[i];
                // Every table must hold at least one whole record, and at most 65,536 of them
                // because the cross-table indices are unsigned 16-bit.
                if (chunk == null || chunk.size < unit || chunk.size % unit != 0 || chunk.size / unit > 65_536)
                    throw invalid();
                byte[] bytes = new byte[(int) chunk.size];
                data.seek(chunk.at); data.readFully(bytes);
                tables[i] = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            }
            validateIndices();
            // The last record of each table is the terminal one, hence records - 1; any sample
            // header with flag bit 0x10 in its type word is rejected with the PCM-only error.
            for (int i = 0; i < records(6) - 1; i++)
                if ((u16(tables[6], i * 46 + 44) & 0x10) != 0) throw new IOException("Bancos grandes exigem amostras PCM no formato SF2.");
            // Each preset takes its end bag from the next record, so the terminal record is needed
            // and a table with only that record yields no presets.
            presets = new Preset[records(0) - 1]; if (presets.length == 0) throw invalid();
            ByteBuffer ph = tables[0];
            for (int i = 0; i < presets.length; i++) {
                // The name field is 20 bytes and stops early at the first zero byte.
                int base = i * 38, n = 0; while (n < 20 && ph.get(base + n) != 0) n++;
                // phdr layout: program at offset 20, bank at 22, first bag at 24; the following
                // record's bag index (offset 38 + 24) marks this preset's end bag.
                presets[i] = new Preset(new String(ph.array(), base, n, StandardCharsets.ISO_8859_1).trim(),
                        u16(ph, base + 22), u16(ph, base + 20), u16(ph, base + 24), u16(ph, base + 38 + 24));
            }
            // Presets are ordered by bank, then program, so a Preset's array index is not its
            // record index in the file.
            Arrays.sort(presets, Comparator.comparingInt((Preset p) -> p.bank).thenComparingInt(p -> p.program));
            pcm = pages(data.getChannel(), sample); Chunk bits = chunks.get("sm24");
            // Low bytes are mapped only when sm24 covers one byte per 16-bit sample; otherwise
            // sample() falls back to 16-bit output.
            if (bits != null && bits.size >= points) low = pages(data.getChannel(), new Chunk(bits.at, points));
        } catch (OutOfMemoryError | UnsupportedOperationException tooBig) {
            throw new IOException("Sem espaço de endereçamento para este SF2. Use Android de 64 bits.", tooBig);
        }
    }

    /**
     * Resolves a preset, by its position in the sorted presets array, into regions; synchronized
     * because the LRU cache mutates on every get. At most 8,192 regions are collected per preset.
     */
    synchronized Region[] regions(int index) {
        Region[] hit = cache.get(index);
        if (hit != null) return hit;
        Preset preset = presets[index];
        ArrayList<Region> out = new ArrayList<>();
        Zone global = null;
        for (int b = preset.firstBag; b < preset.endBag && out.size() < 8_192; b++) {
            Zone zone = zone(tables[1], tables[2], b, global);
            // A first bag without an instrument generator is the preset's global zone and is
            // inherited by the later zones; any other bag without one is skipped.
            if (!zone.has(INSTRUMENT)) {
                if (b == preset.firstBag) global = zone;
                continue;
            }
            int instrument = zone.get(INSTRUMENT, -1);
            if (instrument >= 0 && instrument < records(3) - 1) addInstrument(out, instrument, zone);
        }
        Region[] regions = out.toArray(new Region[0]);
        cache.put(index, regions);
        // Evicts the least recently used entry once more than 20 presets are cached.
        if (cache.size() > 20) cache.remove(cache.keySet().iterator().next());
        return regions;
    }

    private void addInstrument(ArrayList<Region> out, int instrument, Zone parent) {
        ByteBuffer inst = tables[3];
        // inst records are 22 bytes with the bag index at offset 20; the next record's bag index
        // at 42 ends this instrument's bag range.
        int at = instrument * 22, from = u16(inst, at + 20), to = u16(inst, at + 42);
        Zone global = null;
        for (int b = from; b < to && out.size() < 8_192; b++) {
            Zone zone = zone(tables[4], tables[5], b, global);
            // The instrument's global zone is found the same way as the preset's, keyed on the
            // sample generator instead of the instrument one.
            if (!zone.has(SAMPLE)) { if (b == from) global = zone; continue; }
            int sample = zone.get(SAMPLE, -1);
            if (sample < 0 || sample >= records(6) - 1) continue;
            try {
                // parent is the preset zone, whose values Region adds to the instrument zone's; a
                // sample header out of range throws and only that zone is dropped.
                Region region = new Region(tables[6], sample, parent, zone, points);
                // A region is kept only if it spans at least two frames and its key and velocity
                // ranges are non-empty after intersection.
                if (region.start + 1 < region.end && region.firstKey <= region.lastKey && region.firstVelocity <= region.lastVelocity)
                    out.add(region);
            } catch (IOException ignored) {
                // Keep every valid zone in the instrument and skip only bad PCM.
            }
        }
    }

    /**
     * Returns the frame as a float in [-1, 1); frame must be below points. The byte offset 2 *
     * frame selects a page by its top bits and a position by the low 27 bits.
     */
    float sample(long frame) {
        long byte16 = 2 * frame;
        short high = pcm[(int) (byte16 >>> PAGE_BITS)].getShort((int) (byte16 & PAGE_MASK));
        // With sm24, the 16-bit value is shifted up 8 bits and the low byte appended unsigned,
        // then scaled by 2^23; e.g. high = -1 and low byte 0x80 give -128 / 8388608.
        return low == null ? high / 32768f
                : ((high * 256 + (low[(int) (frame >>> PAGE_BITS)].get((int) (frame & PAGE_MASK)) & 255)) / 8_388_608f);
    }

    synchronized void close() { pcm = null; low = null; cache.clear(); }

    private static Zone zone(ByteBuffer bags, ByteBuffer gens, int bag, Zone parent) {
        // Bag records are 4 bytes with the generator index first; the next bag's generator index
        // ends this bag's range.
        int from = u16(bags, bag * 4), to = u16(bags, bag * 4 + 4);
        Zone zone = new Zone(parent);
        // Generator records are a 16-bit operator followed by a 16-bit amount; a later duplicate
        // overwrites an earlier one.
        for (int g = from; g < to; g++) zone.set(u16(gens, g * 4), u16(gens, g * 4 + 2));
        return zone;
    }

    private void validateIndices() throws IOException {
        // Checks that the preset bag index, bag generator index, instrument bag index and
        // instrument bag generator index are each non-decreasing and within the next table, so the
        // zone loops never read past a table.
        validate(tables[0], 38, 24, records(1) - 1); validate(tables[1], 4, 0, records(2));
        validate(tables[3], 22, 20, records(4) - 1); validate(tables[4], 4, 0, records(5));
    }

    /**
     * Reads one u16 per record at the given offset, terminal record included, and throws if a
     * value drops below its predecessor or exceeds limit.
     */
    private static void validate(ByteBuffer data, int stride, int offset, int limit) throws IOException {
        int previous = 0;
        for (int i = offset; i < data.capacity(); i += stride) {
            int value = u16(data, i); if (value < previous || value > limit) throw invalid(); previous = value;
        }
    }

    private int records(int table) { return tables[table].capacity() / TABLE_RECORDS[table]; }

    private static void readList(RandomAccessFile data, long at, long end, Map<String, Chunk> out) throws IOException {
        while (at + 8 <= end) {
            data.seek(at); String name = tag(data); long size = u32(data), next = at + 8 + size;
            // Only the first chunk with a given name is kept; duplicates later in the file are
            // ignored.
            if (next > end) throw invalid(); out.putIfAbsent(name, new Chunk(at + 8, size)); at = next + (size & 1);
        }
    }

    private static ByteBuffer[] pages(FileChannel channel, Chunk chunk) throws IOException {
        // Rounds up to whole pages; the last page maps only the remainder of the chunk.
        ByteBuffer[] out = new ByteBuffer[(int) ((chunk.size + PAGE_MASK) >>> PAGE_BITS)];
        for (int i = 0; i < out.length; i++) {
            long at = (long) i * PAGE;
            out[i] = channel.map(FileChannel.MapMode.READ_ONLY, chunk.at + at, Math.min((long) PAGE, chunk.size - at))
                    .order(ByteOrder.LITTLE_ENDIAN);
        }
        return out;
    }

    private static int u16(ByteBuffer data, int at) { return data.getShort(at) & 65_535; }
    /**
     * RIFF integers are little-endian, while RandomAccessFile reads big-endian, so the bytes are
     * swapped and widened to unsigned.
     */
    private static long u32(RandomAccessFile data) throws IOException { return Integer.reverseBytes(data.readInt()) & 0xffff_ffffL; }
    private static String tag(RandomAccessFile data) throws IOException {
        byte[] bytes = new byte[4]; data.readFully(bytes); return new String(bytes, StandardCharsets.US_ASCII);
    }
    static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static IOException invalid() { return new IOException("Estrutura RIFF/SF2 inválida."); }

    private static final class Chunk { final long at, size; Chunk(long at, long size) { this.at = at; this.size = size; } }
    static final class Preset {
        final String name; final int bank, program, firstBag, endBag;
        Preset(String name, int bank, int program, int firstBag, int endBag) { this.name = name; this.bank = bank; this.program = program; this.firstBag = firstBag; this.endBag = endBag; }
    }
    private static final class Zone {
        /**
         * One slot per SF2 generator 0..60; bit g of fields marks which generators this zone or
         * its inherited global zone set.
         */
        final int[] value = new int[61]; long fields;
        Zone() {}
        Zone(Zone parent) { if (parent != null) { fields = parent.fields; System.arraycopy(parent.value, 0, value, 0, value.length); } }
        boolean has(int g) { return (fields & (1L << g)) != 0; }
        int get(int g, int fallback) { return has(g) ? value[g] : fallback; }
        int low(int g) { return get(g, 0) & 255; }
        /**
         * Range generators pack the low bound in the low byte and the high bound in the high byte;
         * an unset range reads as 0..127. For example an amount of 0x3C24 gives 36..60.
         */
        int high(int g) { return get(g, 127 * 256) >>> 8 & 255; }
        void set(int g, int amount) {
            if (g >= value.length) return;
            fields |= 1L << g;
            // Index and range amounts stay unsigned; every other generator amount is sign-extended
            // as a 16-bit value.
            value[g] = g == INSTRUMENT || g == SAMPLE || g == KEYS || g == VELOCITIES ? amount : (short) amount;
        }
    }
    static final class Region {
        final long start, end, loopStart, loopEnd; final int firstKey, lastKey, firstVelocity, lastVelocity, originalKey,
                tuning, sampleRate, cents, fixedKey, fixedVelocity, mode, exclusive, delay, attack, hold, decay, release, filter;
        final float gain, pan, sustain;
        Region(ByteBuffer s, int i, Zone g, Zone z, long points) throws IOException {
            // shdr layout: start, end, loop start and loop end as u32 at 20..32, sample rate at
            // 36, original pitch at 40, pitch correction at 41, sample type at 44.
            int at = i * 46; long sampleStart = unsigned(s.getInt(at + 20)), sampleEnd = unsigned(s.getInt(at + 24));
            long sampleLoopStart = unsigned(s.getInt(at + 28)), sampleLoopEnd = unsigned(s.getInt(at + 32));
            sampleRate = s.getInt(at + 36); int root = s.get(at + 40) & 255, type = s.getShort(at + 44);
            // Samples with a rate outside 400..384,000 Hz, type bit 0x8000 set, an empty span or
            // an end beyond the smpl data are rejected.
            if (sampleRate < 400 || sampleRate > 384_000 || (type & 0x8000) != 0 || sampleStart >= sampleEnd || sampleEnd > points)
                throw new IOException("Amostra SF2 fora dos limites.");
            // Address offsets come only from the instrument zone; generators 0/4, 1/12, 2/45 and
            // 3/50 pair a fine and a coarse offset. The loop is then clipped into start..end.
            start = position(sampleStart, z, 0, 4, points); end = position(sampleEnd, z, 1, 12, points);
            loopStart = Math.max(start, position(sampleLoopStart, z, 2, 45, points));
            loopEnd = Math.min(end, position(sampleLoopEnd, z, 3, 50, points));
            firstKey = Math.max(g.low(KEYS), z.low(KEYS)); lastKey = Math.min(g.high(KEYS), z.high(KEYS));
            firstVelocity = Math.max(g.low(VELOCITIES), z.low(VELOCITIES));
            lastVelocity = Math.min(g.high(VELOCITIES), z.high(VELOCITIES));
            // Generator 58 overrides the sample's root key; a root byte above 127 falls back to
            // key 60.
            originalKey = z.get(58, -1) >= 0 ? clamp(z.get(58, 0), 0, 127) : root > 127 ? 60 : root; fixedKey = z.get(46, -1);
            // Loop mode is taken from the low two bits of generator 54 only when the clipped loop
            // spans more than one frame; otherwise it is forced to 0.
            fixedVelocity = z.get(47, -1); mode = loopEnd > loopStart + 1 ? z.get(54, 0) & 3 : 0;
            exclusive = z.get(57, 0); tuning = clamp(combined(g, z, 56, 100), 0, 1_200);
            // Pitch offset in cents: coarse tune (generator 51) in semitones times 100, plus fine
            // tune (52), plus the sample's signed pitch correction byte.
            cents = clamp(combined(g, z, 51, 0), -120, 120) * 100 + clamp(combined(g, z, 52, 0), -1_200, 1_200)
                    + s.get(at + 41);
            // Attenuation is in centibels, so gain = 10^(-cB / 200); e.g. 60 cB gives about 0.501.
            gain = (float) Math.pow(10, -clamp(combined(g, z, 48, 0), 0, 1_440) / 200.0);
            // Without a pan generator, a right sample (type 2) pans fully right and a left sample
            // (type 4) fully left.
            int panFallback = (type & 15) == 2 ? 500 : (type & 15) == 4 ? -500 : 0;
            pan = clamp(combined(g, z, 17, panFallback), -500, 500) / 500f;
            // Envelope times are timecents defaulting to -12,000, and the filter cutoff defaults
            // to 13,500; these are left unclamped.
            delay = combined(g, z, 33, -12_000); attack = combined(g, z, 34, -12_000);
            hold = combined(g, z, 35, -12_000); decay = combined(g, z, 36, -12_000);
            release = combined(g, z, 38, -12_000); filter = combined(g, z, 8, 13_500);
            sustain = (float) Math.pow(10, -clamp(combined(g, z, 37, 0), 0, 1_440) / 200.0);
        }
        private static long position(long base, Zone z, int low, int high, long limit) {
            // Offset = base + fine + coarse * 32,768, clamped to 0..limit; e.g. base 1,000, fine
            // -10 and coarse 1 give 33,758.
            return Math.max(0, Math.min(limit, base + z.get(low, 0) + (long) z.get(high, 0) * 32_768));
        }
        /**
         * The instrument zone value (or fallback) plus the preset zone value, which is additive
         * and defaults to 0.
         */
        private static int combined(Zone g, Zone z, int generator, int fallback) { return z.get(generator, fallback) + g.get(generator, 0); }
        private static long unsigned(int amount) { return amount & 0xffff_ffffL; }
    }
}
