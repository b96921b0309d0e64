/*
 * Saves a Song as a zip bundle holding project.json, one WAV entry per distinct Wave object and,
 * in some cases, an imported SF2 bank, and rebuilds a Song from such a bundle. Saving first turns
 * the song into JSON while assigning audio entry names, then streams the JSON, the optional bank
 * and the audio into the zip. Loading reads the JSON first, then clamps every field into range.
 * Clips pull their audio from the zip on demand, and the custom bank is resolved at the end. The
 * zip is the only state shared between these steps, and no fields are kept between calls.
 */
package com.bratetra.studiopro;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Zipped project bundle; every audio buffer is stored once. */
final class ProjectStore {
    /**
     * Used as the third argument to AudioFiles.copy when an imported bank is copied into a
     * portable bundle.
     */
    static final long BANK_LIMIT = 4294967303L;
    /**
     * Checked against the bundle's file size before the zip is opened, so an oversized file is
     * rejected without being parsed.
     */
    static final long PROJECT_LIMIT = 4_563_402_759L;

    private ProjectStore() {}

    /**
     * Writes a non-portable bundle to a temp file in the target's own directory, then renames it
     * over the target. Keeping the temp file on the same file store is what lets ATOMIC_MOVE
     * succeed, and it means readers never see a half-written project. If writing or moving fails,
     * the temp file is deleted and the old target is left untouched.
     */
    static void atomicSave(File target, Song song, File currentBank) throws Exception {
        File temp = File.createTempFile("session-", ".tmp", target.getParentFile());
        boolean ok = false;
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                write(out, song, currentBank, false);
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            ok = true;
        } finally {
            if (!ok) temp.delete();
        }
    }

    /**
     * Writes a portable bundle: an imported bank is embedded as instrument.sf2 rather than
     * referenced by its local file name. Closing the zip also closes the caller's output stream.
     */
    static void write(OutputStream output, Song song, File currentBank) throws Exception {
        write(output, song, currentBank, true);
    }

    private static void write(OutputStream output, Song song, File currentBank,
                              boolean portable) throws Exception {
        // A song counts as imported whenever its bank file differs from currentBank; that flag
        // decides whether the bank is embedded or referenced.
        boolean imported = !song.bank.equals(currentBank);
        JSONObject project = new JSONObject()
                .put("format", 1)
                .put("title", song.title)
                .put("bpm", song.bpm)
                .put("beats", song.beats)
                .put("click", song.click)
                .put("loop", song.loop)
                .put("loopStart", song.loopStart)
                .put("loopEnd", song.loopEnd)
                .put("master", song.master)
                .put("tone", song.tone)
                .put("drive", song.drive)
                .put("delay", song.delay)
                .put("compressor", song.compressor)
                .put("customBank", imported)
                .put("bankName", song.bankName);
        // Non-portable saves record only the bank's file name, which restore later looks up inside
        // the imported-banks directory.
        if (imported && !portable) project.put("localBank", song.bank.getName());

        // Keyed by object identity, so clips that share one Wave instance share one entry, while
        // equal-content but distinct instances are stored separately. For example, clips A and B
        // on w1 and clip C on w2 give audio/0.wav, audio/0.wav and audio/1.wav.
        IdentityHashMap<Wave, String> waves = new IdentityHashMap<>();
        JSONArray tracks = new JSONArray();
        for (Song.Track track : song.tracks) {
            JSONObject state = new JSONObject()
                    .put("name", track.name)
                    .put("instrument", track.instrument)
                    .put("bank", track.bank)
                    .put("program", track.program)
                    .put("volume", track.volume)
                    .put("pan", track.pan)
                    .put("mute", track.mute)
                    .put("solo", track.solo);
            JSONArray clips = new JSONArray();
            for (Song.Clip clip : track.clips) {
                String media = waves.get(clip.wave);
                if (media == null) {
                    media = "audio/" + waves.size() + ".wav";
                    waves.put(clip.wave, media);
                }
                clips.put(new JSONObject()
                        .put("name", clip.name)
                        .put("file", media)
                        .put("start", clip.start)
                        .put("offset", clip.offset)
                        .put("length", clip.length));
            }
            JSONArray notes = new JSONArray();
            for (Song.Note note : track.notes) {
                // Each note is a positional array [key, velocity, start, end]; read pulls the
                // values back by index 0 to 3, so this order must stay fixed.
                notes.put(new JSONArray()
                        .put(note.key)
                        .put(note.velocity)
                        .put(note.start)
                        .put(note.end));
            }
            tracks.put(state.put("clips", clips).put("notes", notes));
        }
        project.put("tracks", tracks);

        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output))) {
            zip.setLevel(Deflater.BEST_SPEED);
            zip.putNextEntry(new ZipEntry("project.json"));
            zip.write(project.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            if (imported && portable) {
                zip.putNextEntry(new ZipEntry("instrument.sf2"));
                try (InputStream bank = new FileInputStream(song.bank)) {
                    AudioFiles.copy(bank, zip, BANK_LIMIT);
                }
                zip.closeEntry();
            }
            // The names were fixed while building the JSON, so the map's unspecified iteration
            // order only changes the order of entries in the zip, never which name each clip
            // refers to.
            for (Map.Entry<Wave, String> media : waves.entrySet()) {
                zip.putNextEntry(new ZipEntry(media.getValue()));
                media.getKey().write(zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Always imports the bundled SF2 when the project uses a custom bank, and ignores any
     * localBank name.
     */
    static Song read(File source, File currentBank, File importedBanks) throws Exception {
        return read(source, currentBank, importedBanks, false);
    }

    /**
     * Used for sessions written by atomicSave: a valid localBank name is resolved to an already
     * imported bank instead of importing one again.
     */
    static Song restore(File source, File currentBank, File importedBanks) throws Exception {
        return read(source, currentBank, importedBanks, true);
    }

    private static Song read(File source, File currentBank, File importedBanks,
                             boolean restoring) throws Exception {
        if (source.length() > PROJECT_LIMIT) throw new IOException("Projeto acima do limite.");
        File bank = null;
        try (ZipFile zip = new ZipFile(source)) {
            JSONObject project;
            try (InputStream input = entry(zip, "project.json")) {
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                // The 8 MiB argument bounds how much of project.json is buffered before it is
                // parsed.
                AudioFiles.copy(input, json, 8 * 1024 * 1024);
                project = new JSONObject(json.toString("UTF-8"));
            }
            if (project.getInt("format") != 1) throw new IOException("Formato de projeto desconhecido.");
            Song song = new Song();
            song.title = project.getString("title");
            song.bpm = clamp(project.getInt("bpm"), 40, 250);
            song.beats = clamp(project.optInt("beats", 4), 2, 8);
            song.click = project.optBoolean("click");
            song.loop = project.optBoolean("loop");
            song.loopStart = frame(project.optLong("loopStart"));
            // Keeps the loop end from falling before the loop start. A missing loopEnd defaults to
            // 384000 frames, which is then clamped by frame.
            song.loopEnd = Math.max(song.loopStart, frame(project.optLong("loopEnd", 384000L)));
            song.master = bounded(project, "master", 0.8f);
            song.drive = bounded(project, "drive", 0f);
            song.tone = bounded(project, "tone", 0.5f);
            song.compressor = bounded(project, "compressor", 0f);
            song.delay = bounded(project, "delay", 0f);
            // The current bank is the default; the custom-bank step at the end of loading may
            // replace it.
            song.bank = currentBank;
            song.bankName = project.optString("bankName", "TimGM6mb");

            HashMap<String, Wave> waves = new HashMap<>();
            long decodedSamples = 0L;
            JSONArray tracks = project.getJSONArray("tracks");
            if (tracks.length() < 1 || tracks.length() > Song.TRACK_LIMIT)
                throw new IOException("Número de faixas inválido.");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject trackState = tracks.getJSONObject(i);
                Song.Track track = song.addTrack(trackState.getString("name"),
                        trackState.getBoolean("instrument"),
                        clamp(trackState.getInt("bank"), 0, 16383),
                        clamp(trackState.getInt("program"), 0, 127));
                track.volume = bounded(trackState, "volume", 0.85f);
                track.pan = Math.max(-1f, Math.min(1f,
                        (float) trackState.optDouble("pan", 0.0)));
                track.mute = trackState.optBoolean("mute");
                track.solo = trackState.optBoolean("solo");
                JSONArray clips = trackState.getJSONArray("clips");
                if (clips.length() > 128)
                    throw new IOException("Há clipes demais na faixa.");
                for (int j = 0; j < clips.length(); j++) {
                    JSONObject clipState = clips.getJSONObject(j);
                    String path = clipState.getString("file");
                    // Only names of the form audio/<digits>.wav are accepted, so a clip cannot
                    // point at project.json, instrument.sf2 or any other entry.
                    if (!path.matches("audio/[0-9]+\\.wav"))
                        throw new IOException("Nome de mídia inválido.");
                    // Decoded waves are cached by path, so a shared entry is decoded once and
                    // counted once toward the audio limit.
                    Wave wave = waves.get(path);
                    if (wave == null) {
                        try (InputStream input = entry(zip, path)) {
                            wave = Wave.read(input);
                        }
                        // Mono audio counts one sample per frame and stereo counts two; the
                        // running total over all distinct waves is checked against
                        // Song.AUDIO_SAMPLE_LIMIT.
                        decodedSamples += wave.frames() * (wave.mono() ? 1L : 2L);
                        if (decodedSamples > Song.AUDIO_SAMPLE_LIMIT)
                            throw new IOException("Projeto acima do limite de áudio.");
                        waves.put(path, wave);
                    }
                    // The offset and length are forced inside the wave. With 1000 frames, offset
                    // 1200 becomes 999, and a requested length of 50 becomes 1, the only frame
                    // left.
                    int offset = clamp(clipState.getInt("offset"), 0, wave.frames() - 1);
                    int length = clamp(clipState.getInt("length"), 1, wave.frames() - offset);
                    long start = frame(clipState.getLong("start"));
                    track.clips.add(new Song.Clip(clipState.getString("name"), wave,
                            Math.min(start, Song.MAX_FRAMES - length), offset, length));
                }
                JSONArray notes = trackState.getJSONArray("notes");
                if (notes.length() > 45000)
                    throw new IOException("Faixa MIDI grande demais.");
                for (int j = 0; j < notes.length(); j++) {
                    JSONArray note = notes.getJSONArray(j);
                    long start = frame(note.getLong(2));
                    long end = frame(note.getLong(3));
                    // Clamping can make the two ends meet; notes whose end is not after their
                    // start are dropped without error.
                    if (end > start) track.notes.add(new Song.Note(
                            clamp(note.getInt(0), 0, 127), clamp(note.getInt(1), 1, 127), start, end));
                }
            }
            if (project.optBoolean("customBank")) {
                String localBank = project.optString("localBank", "");
                // A restored session points at an already imported bank; otherwise the bundled SF2 is imported.
                if (restoring && localBank.matches("bank-[a-f0-9]{64}\\.sf2")) {
                    File local = new File(importedBanks, localBank);
                    if (!local.isFile()) throw new IOException("O SF2 deste projeto foi removido.");
                    song.bank = local;
                } else {
                    // The bank is copied into a .part file inside importedBanks, and
                    // BankFiles.store is then given that file together with the digest returned by
                    // the copy.
                    bank = File.createTempFile("bank-", ".part", importedBanks);
                    byte[] digest;
                    try (InputStream input = entry(zip, "instrument.sf2")) {
                        digest = BankFiles.copyToCandidate(input, bank, null);
                    }
                    song.bank = BankFiles.store(bank, digest);
                }
            }
            return song;
        } catch (Exception error) {
            // A failure anywhere in loading removes the partial bank copy, if one was created,
            // before the error is rethrown.
            if (bank != null) bank.delete();
            throw error;
        }
    }

    private static InputStream entry(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // A missing entry becomes an IOException naming that entry. The caller owns the returned
        // stream and must close it.
        if (entry == null) throw new IOException("Projeto incompleto: " + name);
        return zip.getInputStream(entry);
    }

    private static int clamp(int value, int min, int max) {
        // If min is greater than max, min wins; clip loading relies on this when a wave's frame
        // range is empty.
        return Math.max(min, Math.min(max, value));
    }

    private static long frame(long value) {
        // Frame positions are forced into the range 0 to Song.MAX_FRAMES inclusive.
        return Math.max(0L, Math.min(Song.MAX_FRAMES, value));
    }

    /**
     * Gain-style values are read as doubles and limited to the range 0 to 1; the fallback is used
     * when the key is absent.
     */
    private static float bounded(JSONObject state, String key, float fallback) {
        return Math.max(0f, Math.min(1f, (float) state.optDouble(key, fallback)));
    }
}
