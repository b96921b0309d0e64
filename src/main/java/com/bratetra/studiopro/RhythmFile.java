/*
 * Holds one rhythm's raw bytes in a temporary file capped at 64 MiB and deletes the file on close.
 * Bytes are written with copy or output; decode then checks the first four bytes for a MIDI or
 * Casio AC7 header and passes a windowed Reader to the matching parser. Without a known header, it
 * throws a message chosen by the file extension. Static helpers filter names by extension and
 * build display titles.
 */
package com.bratetra.studiopro;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class RhythmFile implements AutoCloseable {
  /**
   * 64 << 20 = 67108864 bytes, so LIMIT_MB is 64.
   */
  static final int LIMIT = 64 << 20;
  static final int LIMIT_MB = LIMIT >> 20;
  private final File file;

  private RhythmFile(File file) {
    this.file = file;
  }
  static RhythmFile temporary(File directory) throws IOException {
    return new RhythmFile(File.createTempFile("rhythm-", ".part", directory));
  }
  InputStream open() throws IOException {
    return new FileInputStream(file);
  }
  OutputStream output() throws IOException {
    return new FileOutputStream(file);
  }
  /**
   * Truncates the file and writes input into it, throwing tooLarge once the total would go past
   * LIMIT; the partly written file stays until close. The input stream is not closed here.
   */
  void copy(InputStream input) throws IOException {
    try (OutputStream output = output()) {
      byte[] buffer = new byte[64 << 10];
      int size = 0;
      for (int read; (read = input.read(buffer)) != -1; ) {
        // The subtraction form avoids int overflow; exactly LIMIT bytes are allowed.
        if (read > LIMIT - size) throw tooLarge();
        output.write(buffer, 0, read);
        size += read;
      }
    }
  }
  static IOException tooLarge() {
    return new IOException("O ritmo excede " + LIMIT_MB + " MB.");
  }
  RhythmStyle decode(String name) throws IOException {
    // Bytes written through output() are not capped by this class, so the size is checked again
    // here; this also keeps Reader's int size cast valid.
    if (file.length() > LIMIT) throw tooLarge();
    try (Reader reader = new Reader(file)) {
      if (reader.hasTag(0, "MThd")) {
        try (InputStream input = open()) {
          // The MIDI parser gets a fresh stream from the start of the file as well as the reader.
          return MidiRhythm.read(input, reader);
        }
      }
      if (reader.hasTag(0, "AC07")) return CasioRhythm.read(reader);
    }
    // Reached only when neither header matched; by this point the reader is already closed.
    switch (extension(name)) {
      case "ckf":
        throw new IOException("Para Casio CKF, use uma cópia do ritmo em AC7 ou MIDI.");
      case "inr": case "stl":
        throw new IOException("Esta versão precisa do ritmo Roland convertido para MIDI ou Yamaha SFF.");
      case "ppf": case "cpi":
        throw new IOException("Exporte os estilos do pacote Yamaha como arquivos de ritmo individuais.");
      case "kst": case "set": case "stg":
        throw new IOException("Exporte os estilos Korg Pa como arquivos SMF separados por marcadores.");
      case "sty":
        throw new IOException("STY sem SFF/MIDI. Para Korg Pa, exporte como SMF separado por marcadores.");
      default:
        throw new IOException("Use um ritmo Yamaha SFF1/SFF2, Casio AC7 ou MIDI.");
    }
  }
  @Override
  public void close() {
    file.delete();
  }
  /**
   * Gives random byte access through a 64 KiB window aligned to multiples of its size, and loads a
   * new window whenever the requested offset falls outside the current one.
   */
  static final class Reader implements AutoCloseable {
    final int size;
    private final RandomAccessFile input;
    private final byte[] window = new byte[64 << 10];
    /**
     * Starting at -1 makes the first get always load a window.
     */
    private int start = -1;
    private int end = -1;

    Reader(File file) throws IOException {
      size = (int) file.length();
      input = new RandomAccessFile(file, "r");
    }
    int get(int offset) throws IOException {
      // Out-of-range offsets throw EOFException, so truncated data is reported as an incomplete
      // rhythm.
      if (offset < 0 || offset >= size) throw new EOFException("Ritmo incompleto.");
      if (offset < start || offset >= end) {
        // For example, offset 70000 loads a window starting at 65536 holding min(65536, size -
        // 65536) bytes.
        start = offset - offset % window.length;
        int count = Math.min(window.length, size - start);
        input.seek(start);
        input.readFully(window, 0, count);
        end = start + count;
      }
      return window[offset - start] & 0xff;
    }
    boolean hasTag(int offset, String tag) throws IOException {
      // A tag that would run past the end returns false instead of throwing; for example, a 3-byte
      // file never matches "MThd".
      if (offset < 0 || offset > size - tag.length()) return false;
      for (int index = 0; index < tag.length(); index++) {
        if (get(offset + index) != tag.charAt(index)) return false;
      }
      return true;
    }
    String ascii(int offset, int length) throws IOException {
      byte[] text = new byte[length];
      for (int index = 0; index < length; index++) text[index] = (byte) get(offset + index);
      return new String(text, StandardCharsets.US_ASCII);
    }
    @Override
    public void close() throws IOException {
      input.close();
    }
  }
  /**
   * Tests the extension without regard to case; a name with no dot gets "" and returns false.
   */
  static boolean candidate(String name) {
    switch (extension(name)) {
      case "sty": case "sst": case "cpi": case "pcs": case "prs": case "pst":
      case "fps": case "ckf": case "inr": case "stg": case "stl":
      case "kst": case "ppf": case "ac7": case "bcs": case "smf":
      case "mid": case "midi":
        return true;
      default:
        return false;
    }
  }
  static String title(String name) {
    // Strips control characters and the bidirectional embedding, override and isolate marks, so a
    // file name cannot reorder the displayed text.
    String title = leaf(name).replaceAll("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]", "").trim();
    int dot = title.lastIndexOf('.');
    // dot > 0 keeps names that only begin with a dot, such as ".hidden", whole.
    if (dot > 0) title = title.substring(0, dot);
    if (title.isEmpty()) return "Ritmo importado";
    if (title.codePointCount(0, title.length()) <= 80) return title;
    // Cuts at 80 code points rather than 80 chars, so a surrogate pair is never split.
    return title.substring(0, title.offsetByCodePoints(0, 80));
  }
  static String leaf(String path) {
    // Accepts both / and \ as separators; with neither present, -1 + 1 = 0 returns the whole
    // string.
    return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
  }
  private static String extension(String name) {
    int dot = name.lastIndexOf('.');
    // Takes the text after the last dot, in lowercase; for example, "Song.MID" gives "mid".
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }
}
