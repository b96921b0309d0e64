/*
 * Stores imported rhythm files in SQLite, identified by a SHA-256 fingerprint of their bytes so
 * identical content is kept only once. Each rhythm's bytes are split into numbered parts in
 * rhythm_data, and up to QUICK_COUNT rhythms can be bound to quick slots in rhythm_slots; both
 * tables cascade-delete with their rhythm. add and replace each run in one transaction: they check
 * the fingerprint, call insert for new content, then call fillSlots to hand free slots to new
 * rhythms. catalog lists rhythms with their slots, and read reassembles the parts into a temporary
 * file and decodes it.
 */
package com.bratetra.studiopro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

final class RhythmBank extends SQLiteOpenHelper {
  /**
   * Upper bound on rows in rhythms: add checks it against the table count, and replace checks it
   * against the number of distinct kept ids; reaching it throws Full.
   */
  static final int CAPACITY = 100;
  /**
   * Also written into the CHECK constraint of rhythm_slots and used to size Catalog's slot array,
   * so valid slot numbers are 0 to 9.
   */
  static final int QUICK_COUNT = 10;
  static final class Entry {
    final long id;
    final String name;
    final String format;
    final int tempo;
    /**
     * -1 when the rhythm has no quick slot, otherwise 0 to QUICK_COUNT - 1.
     */
    final int slot;
    Entry(long id, String name, String format, int tempo, int slot) {
      this.id = id;
      this.name = name;
      this.format = format;
      this.tempo = tempo;
      this.slot = slot;
    }
  }
  static final class Catalog {
    final List<Entry> entries;
    final int quickSize;
    /**
     * Indexed by slot number; slots with no rhythm stay null.
     */
    private final Entry[] slots = new Entry[QUICK_COUNT];
    Catalog(List<Entry> entries) {
      this.entries = Collections.unmodifiableList(entries);
      int quick = 0;
      for (Entry entry : entries) {
        // Because rhythm_slots has a primary key on slot and a UNIQUE rhythm column, each slot and
        // each rhythm appears at most once, so quickSize counts the occupied slots.
        if (entry.slot < 0) continue;
        slots[entry.slot] = entry;
        quick++;
      }
      quickSize = quick;
    }
    /**
     * Returns null for an empty slot; an index outside 0..QUICK_COUNT-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    Entry slot(int index) {
      return slots[index];
    }
    /**
     * Linear scan that returns null when no entry has this id.
     */
    Entry find(long id) {
      for (Entry entry : entries) if (entry.id == id) return entry;
      return null;
    }
  }
  static final class Saved {
    final long id;
    /**
     * False when the content was already stored (add) or was already written earlier in the same
     * replace; id then points at that existing row.
     */
    final boolean added;
    Saved(long id, boolean added) {
      this.id = id;
      this.added = added;
    }
  }
  static final class Full extends IOException {
    Full() {
      super("Banco geral cheio (100 ritmos).");
    }
  }
  interface Writer {
    /**
     * Called by a Replacement once per rhythm, inside replace's open transaction.
     */
    Saved store(String name, RhythmFile file, RhythmStyle style) throws IOException;
  }
  interface Replacement {
    /**
     * Returning false abandons the replace and rolls back everything written through the writer.
     */
    boolean load(Writer writer);
  }
  /**
   * 256 << 10 = 262144 bytes: the largest part stored in rhythm_data and the buffer size used for
   * hashing.
   */
  private static final int CHUNK = 256 << 10;
  RhythmBank(Context context) {
    super(context, "rhythms.db", null, 1);
  }
  @Override
  public void onConfigure(SQLiteDatabase db) {
    // SQLite leaves foreign keys off by default, so the ON DELETE CASCADE clauses below depend on
    // this call to remove parts and slot bindings when a rhythm is deleted.
    db.setForeignKeyConstraintsEnabled(true);
  }
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE rhythms (id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "fingerprint TEXT NOT NULL UNIQUE, name TEXT NOT NULL, format TEXT NOT NULL, "
        + "tempo INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE rhythm_data ("
        + "rhythm INTEGER NOT NULL REFERENCES rhythms(id) ON DELETE CASCADE, "
        + "part INTEGER NOT NULL, bytes BLOB NOT NULL, PRIMARY KEY(rhythm, part))");
    db.execSQL("CREATE TABLE rhythm_slots ("
        + "slot INTEGER PRIMARY KEY CHECK(slot >= 0 AND slot < " + QUICK_COUNT + "), "
        + "rhythm INTEGER NOT NULL UNIQUE REFERENCES rhythms(id) ON DELETE CASCADE)");
  }
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only schema version 1 exists, so any other version fails instead of being migrated.
    throw new IllegalStateException("Versão do banco de ritmos desconhecida.");
  }
  Catalog catalog() {
    ArrayList<Entry> entries = new ArrayList<>();
    // The LEFT JOIN keeps rhythms with no slot (s.slot is NULL). Rows are sorted by name ignoring
    // case, with ties broken by id so the order stays stable.
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT r.id, r.name, r.format, r.tempo, s.slot FROM rhythms r "
            + "LEFT JOIN rhythm_slots s ON s.rhythm = r.id "
            + "ORDER BY r.name COLLATE NOCASE, r.id", null)) {
      while (cursor.moveToNext()) {
        entries.add(new Entry(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
            cursor.getInt(3), cursor.isNull(4) ? -1 : cursor.getInt(4)));
      }
    }
    return new Catalog(entries);
  }
  Saved add(String name, RhythmFile source, RhythmStyle style) throws IOException {
    // The hash is computed outside the transaction and reads the whole file; insert reads the file
    // a second time.
    String digest = fingerprint(source);
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      long id = existing(db, digest);
      // Duplicate content stores nothing: the existing id is returned with added = false, and this
      // call's name and style are dropped.
      if (id != 0) {
        db.setTransactionSuccessful();
        return new Saved(id, false);
      }
      // Capacity is checked only for new content, so re-adding a known rhythm still succeeds when
      // the bank is full. Full leaves the transaction unmarked, so endTransaction rolls it back.
      if (DatabaseUtils.queryNumEntries(db, "rhythms") >= CAPACITY) throw new Full();
      id = insert(db, digest, name, source, style);
      fillSlots(db, Collections.singletonList(id));
      db.setTransactionSuccessful();
      return new Saved(id, true);
    } finally {
      db.endTransaction();
    }
  }
  /**
   * Replaces the whole bank with the rhythms that replacement writes. Rows whose fingerprint
   * matches are reused with their old id, name and slot; new content is inserted; every other row
   * is deleted. Returns false and changes nothing if load returns false or writes nothing. Any
   * exception that escapes load skips setTransactionSuccessful, so all changes roll back.
   */
  boolean replace(Replacement replacement) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      LinkedHashSet<Long> kept = new LinkedHashSet<>();
      if (!replacement.load((name, source, style) -> {
        String digest = fingerprint(source);
        long id = existing(db, digest);
        // A second copy of the same content in one load is reported as not added and does not
        // count toward capacity.
        if (kept.contains(id)) return new Saved(id, false);
        // Counts distinct kept rhythms: once 100 are kept, the 101st distinct one throws Full to
        // the Replacement.
        if (kept.size() >= CAPACITY) throw new Full();
        if (id == 0) id = insert(db, digest, name, source, style);
        kept.add(id);
        return new Saved(id, true);
      }) || kept.isEmpty()) return false;
      // One placeholder per kept id; for example, three ids give "?,?,?".
      String placeholders = String.join(",", Collections.nCopies(kept.size(), "?"));
      String[] args = kept.stream().map(String::valueOf).toArray(String[]::new);
      // Cascades remove the parts and slot bindings of deleted rows, freeing their slots for the
      // fillSlots call below.
      db.delete("rhythms", "id NOT IN (" + placeholders + ")", args);
      // LinkedHashSet keeps load order, so the earliest-loaded rhythms that have no slot get the
      // lowest free slots.
      fillSlots(db, kept);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return true;
  }
  private static long insert(SQLiteDatabase db, String digest, String name, RhythmFile source,
      RhythmStyle style) throws IOException {
    ContentValues rhythm = new ContentValues();
    rhythm.put("fingerprint", digest);
    rhythm.put("name", name);
    rhythm.put("format", style.format);
    rhythm.put("tempo", style.tempo);
    long id = db.insertOrThrow("rhythms", null, rhythm);
    byte[] chunk = new byte[CHUNK];
    try (InputStream input = source.open()) {
      int part = 0;
      // Part numbers start at 0 and rise with each read, which is the order read uses with ORDER
      // BY part.
      for (int read; (read = input.read(chunk)) != -1; ) {
        ContentValues data = new ContentValues();
        data.put("rhythm", id);
        data.put("part", part++);
        // A short read is trimmed so the blob holds only the bytes read. When reads fill the
        // buffer, a 300000-byte file gives part 0 of 262144 bytes and part 1 of 37856 bytes.
        data.put("bytes", read == chunk.length ? chunk : Arrays.copyOf(chunk, read));
        db.insertOrThrow("rhythm_data", null, data);
      }
    }
    return id;
  }
  /**
   * Gives each listed rhythm that has no slot the lowest free slot, in iteration order, and stops
   * quietly once all QUICK_COUNT slots are taken.
   */
  private static void fillSlots(SQLiteDatabase db, Collection<Long> rhythms) {
    boolean[] taken = new boolean[QUICK_COUNT];
    HashSet<Long> assigned = new HashSet<>();
    try (Cursor cursor = db.rawQuery("SELECT slot, rhythm FROM rhythm_slots", null)) {
      while (cursor.moveToNext()) {
        taken[cursor.getInt(0)] = true;
        assigned.add(cursor.getLong(1));
      }
    }
    int slot = 0;
    for (long id : rhythms) {
      if (assigned.contains(id)) continue;
      while (slot < QUICK_COUNT && taken[slot]) slot++;
      if (slot == QUICK_COUNT) return;
      setSlot(db, slot++, id);
    }
  }
  /**
   * Writes the parts, in order, into a temporary file inside the given directory and decodes it;
   * the temporary file is deleted when the outer try closes it after decoding.
   */
  RhythmStyle read(long id, String name, File temporary) throws IOException {
    try (RhythmFile output = RhythmFile.temporary(temporary)) {
      int total = 0;
      try (OutputStream stream = output.output();
          Cursor cursor = getReadableDatabase().rawQuery(
              "SELECT bytes FROM rhythm_data WHERE rhythm = ? ORDER BY part",
              new String[] { Long.toString(id) })) {
        while (cursor.moveToNext()) {
          byte[] part = cursor.getBlob(0);
          // The subtraction form keeps the total within RhythmFile.LIMIT without int overflow.
          if (part.length > RhythmFile.LIMIT - total) throw RhythmFile.tooLarge();
          stream.write(part);
          total += part.length;
        }
      }
      // No parts means this id has no stored rhythm.
      if (total == 0) throw new IOException("O ritmo não está no banco geral.");
      return output.decode(name);
    }
  }
  /**
   * Binds rhythm to slot index and drops whatever was there before; a rhythm of 0 only clears the
   * slot.
   */
  void slot(int index, long rhythm) {
    if (index < 0 || index >= QUICK_COUNT) {
      throw new IllegalArgumentException("Posição inválida.");
    }
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      db.delete("rhythm_slots", "slot = ?",
          new String[] { Integer.toString(index) });
      if (rhythm != 0) {
        // Frees the rhythm's previous slot first, because rhythm_slots allows each rhythm only
        // once.
        db.delete("rhythm_slots", "rhythm = ?",
            new String[] { Long.toString(rhythm) });
        // An id missing from rhythms fails the foreign key and throws, so the transaction rolls
        // back, including the delete above.
        setSlot(db, index, rhythm);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
  void remove(long id) {
    // The cascade also frees the rhythm's slot, which is not refilled here.
    getWritableDatabase().delete("rhythms", "id = ?", new String[] { Long.toString(id) });
  }
  private static void setSlot(SQLiteDatabase db, int slot, long rhythm) {
    ContentValues values = new ContentValues();
    values.put("slot", slot);
    values.put("rhythm", rhythm);
    db.insertOrThrow("rhythm_slots", null, values);
  }
  private static long existing(SQLiteDatabase db, String digest) {
    try (Cursor cursor = db.rawQuery("SELECT id FROM rhythms WHERE fingerprint = ?",
        new String[] { digest })) {
      // 0 means no match; AUTOINCREMENT ids start at 1, so 0 is never a real row.
      return cursor.moveToFirst() ? cursor.getLong(0) : 0;
    }
  }
  /**
   * Returns the SHA-256 of the whole stream as 64 lowercase hex characters.
   */
  private static String fingerprint(RhythmFile source) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = source.open()) {
        byte[] chunk = new byte[CHUNK];
        for (int read; (read = input.read(chunk)) != -1; ) digest.update(chunk, 0, read);
      }
      StringBuilder text = new StringBuilder(64);
      for (byte part : digest.digest()) {
        // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255 and is
        // written as "ff".
        int value = part & 0xff;
        text.append(Character.forDigit(value >>> 4, 16));
        text.append(Character.forDigit(value & 0x0f, 16));
      }
      return text.toString();
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException("Não foi possível identificar o ritmo.", exception);
    }
  }
}
