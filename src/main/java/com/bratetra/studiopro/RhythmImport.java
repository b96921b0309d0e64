/*
 * Imports rhythm files chosen by the user into a rhythm bank, either from a list of document URIs
 * or by walking a document tree, and tallies the outcome in a shared Result. Each source is opened
 * through the ContentResolver and its first bytes are checked: ZIP archives are unpacked entry by
 * entry, and anything else is copied whole into a temporary RhythmFile. Every accepted file is
 * decoded to a RhythmStyle and handed to the writer. A single visited counter covers top-level
 * sources, folder children and ZIP entries, so the item cap applies to the whole import. Once the
 * writer reports the bank full, every loop stops.
 */
package com.bratetra.studiopro;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class RhythmImport {
    private static final String ID = DocumentsContract.Document.COLUMN_DOCUMENT_ID;
    private static final String NAME = OpenableColumns.DISPLAY_NAME;
    private static final String TYPE = DocumentsContract.Document.COLUMN_MIME_TYPE;
    private static final long FILE_LIMIT = RhythmFile.LIMIT;
    /**
     * Caps the total uncompressed bytes read from one archive, skipped entries included, at a
     * hundred single-file limits.
     */
    private static final long ZIP_LIMIT = 100 * FILE_LIMIT;
    /**
     * Maximum number of items counted in visited across the whole import, whether sources, folder
     * children or ZIP entries.
     */
    private static final int SCAN_LIMIT = 512;

    private final ContentResolver resolver;
    private final File cache;
    private final RhythmBank.Writer writer;
    private final Result result;
    /**
     * Document ids of folders already walked, so a tree that reaches the same folder twice scans
     * it only once.
     */
    private final HashSet<String> seen = new HashSet<>();
    private int visited;

    RhythmImport(ContentResolver resolver, File cache, RhythmBank.Writer writer,
            Result result) {
        this.resolver = resolver;
        this.cache = cache;
        this.writer = writer;
        this.result = result;
    }

    /**
     * Imports each URI in order and stops early once the bank is full or the scan limit is passed.
     * The display name comes from name() and serves for error messages, the stored title and
     * decoding.
     */
    Result read(List<Uri> sources) {
        for (Uri source : sources) {
            if (result.full) break;
            if (++visited > SCAN_LIMIT) {
                scanLimit();
                break;
            }
            file(source, name(source));
        }
        return result;
    }

    Result readTree(Uri root) {
        try {
            directory(root, DocumentsContract.getTreeDocumentId(root), 0);
            // A tree that yields nothing at all (no saves, duplicates or failures, and the bank
            // not full) is reported as one failure, so an empty folder still shows up as a
            // rejection.
            if (result.added == 0 && result.duplicate == 0 && result.rejected == 0
                    && !result.full) {
                result.failed("Pasta", new IOException("Nenhum arquivo de ritmo localizado."));
            }
        } catch (Exception e) {
            // Any error from walking the tree, such as a null cursor, counts as a single rejection
            // under the folder label.
            result.failed("Pasta", e);
        }
        return result;
    }

    private void directory(Uri root, String id, int depth) throws IOException {
        // Folders nested more than eight levels below the root (depth 0) are ignored, as are
        // folder ids already seen. Recursion also stops once the bank is full or the limit was
        // passed.
        if (depth > 8 || !seen.add(id) || result.full || visited > SCAN_LIMIT) return;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(root, id);
        try (Cursor cursor = resolver.query(children, new String[] {
                ID, NAME, TYPE }, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Não foi possível ler os arquivos da pasta.");
            }
            while (!result.full && cursor.moveToNext()) {
                if (++visited > SCAN_LIMIT) {
                    scanLimit();
                    break;
                }
                // Columns are read by position, matching the ID, NAME, TYPE order of the
                // projection.
                String childId = cursor.getString(0);
                String name = cursor.getString(1);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    directory(root, childId, depth + 1);
                    // If a subfolder used up the limit, this level stops at once instead of
                    // counting another child.
                    if (visited > SCAN_LIMIT) break;
                } else if (name != null && !name.startsWith("._") && RhythmFile.candidate(name)) {
                    file(DocumentsContract.buildDocumentUriUsingTree(root, childId), name);
                }
            }
        }
    }

    private String name(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] { NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        // Fallback used when the provider gives no name or the query throws; it then also becomes
        // the title passed to save.
        return "Ritmo";
    }

    private void file(Uri source, String name) {
        try (InputStream stream = resolver.openInputStream(source)) {
            if (stream == null) throw new IOException("Arquivo indisponível.");
            BufferedInputStream buffered = new BufferedInputStream(stream);
            // mark(4) lets the first four bytes be peeked and then replayed by reset, so they
            // remain part of what is copied or unzipped. On a stream shorter than four bytes, read
            // returns -1, the ZIP test fails and the content is treated as a single file.
            buffered.mark(4);
            int a = buffered.read();
            int b = buffered.read();
            int c = buffered.read();
            int d = buffered.read();
            buffered.reset();
            // "PK" followed by a local file header or an end-of-central-directory signature
            if (a == 'P' && b == 'K'
                    && ((c == 3 && d == 4) || (c == 5 && d == 6))) {
                archive(buffered);
            } else try (RhythmFile asset = RhythmFile.temporary(cache)) {
                asset.copy(buffered);
                save(name, asset);
            }
        } catch (RhythmBank.Full ignored) {
            // A full bank is not a rejection: it only sets the flag that halts every loop and adds
            // the note in summary.
            result.full = true;
        } catch (Exception e) {
            // Any other failure, including a ZIP without candidates or over the size cap, counts
            // once against this source name.
            result.failed(name, e);
        }
    }

    /**
     * Streams each ZIP entry once. Candidate entries go to a temporary RhythmFile and are saved.
     * Directories, "._" names and non-candidates get a null resource, which try-with-resources
     * does not close.
     */
    private void archive(InputStream stream) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            byte[] buffer = new byte[64 * 1024];
            int accepted = 0;
            long expanded = 0;
            ZipEntry entry;
            while (!result.full && (entry = zip.getNextEntry()) != null) {
                if (++visited > SCAN_LIMIT) {
                    scanLimit();
                    // Returning here skips the accepted check below, so reaching the limit inside
                    // a ZIP is not also reported as an empty archive.
                    return;
                }
                String name = RhythmFile.leaf(entry.getName());
                try (RhythmFile asset = entry.isDirectory() || name.startsWith("._")
                        || !RhythmFile.candidate(name)
                        ? null : RhythmFile.temporary(cache)) {
                    long size = 0;
                    try (OutputStream output = asset == null ? null : asset.output()) {
                        int read;
                        // Entries that are skipped are still drained so the total size is counted
                        while ((read = zip.read(buffer)) != -1) {
                            expanded += read;
                            // The check runs on every chunk, so an oversized archive aborts
                            // mid-entry. The rest of the ZIP is abandoned, and file() records one
                            // rejection for it.
                            if (expanded > ZIP_LIMIT) {
                                throw new IOException("O ZIP excede o tamanho total do banco de ritmos.");
                            }
                            size += read;
                            // Once an entry passes FILE_LIMIT it is still drained and measured but
                            // no longer written, so the temporary file never grows beyond the
                            // limit.
                            if (output != null && size <= FILE_LIMIT) {
                                output.write(buffer, 0, read);
                            }
                        }
                    }
                    if (asset == null) continue;
                    // accepted counts every candidate entry whether it saves or fails, so a ZIP
                    // whose entries all fail is not reported as empty.
                    accepted++;
                    try {
                        // Size is judged only after the entry was fully drained, so the ZIP stream
                        // already sits at the next entry.
                        if (size > FILE_LIMIT) throw RhythmFile.tooLarge();
                        save(name, asset);
                    } catch (RhythmBank.Full full) {
                        result.full = true;
                    } catch (IOException error) {
                        // A failed entry is recorded under its own leaf name, not the archive's,
                        // and the remaining entries are still read.
                        result.failed(name, error);
                    }
                }
            }
            if (accepted == 0) {
                throw new IOException("Nenhum arquivo de ritmo encontrado no ZIP.");
            }
        }
    }

    /**
     * Decodes before storing, so a file that fails to decode never reaches the writer.
     * result.first takes the id of the first item stored, new or duplicate, while it is still 0;
     * saved.added tells a new entry from one the bank already held.
     */
    private void save(String name, RhythmFile asset) throws IOException {
        RhythmStyle style = asset.decode(name);
        RhythmBank.Saved saved = writer.store(RhythmFile.title(name), asset, style);
        if (result.first == 0) result.first = saved.id;
        if (saved.added) result.added++;
        else result.duplicate++;
    }

    /**
     * With SCAN_LIMIT 512, the 513th item makes visited 513 and produces the one error; items 514
     * and later only break their loops.
     */
    private void scanLimit() {
        // Only the first pass over the limit is reported: after a ZIP passed it, the next source
        // or folder child passes it again.
        if (visited == SCAN_LIMIT + 1) result.failed("Importação", new IOException("Selecione até " + SCAN_LIMIT
                + " itens por vez."));
    }

    /**
     * Shared tally filled by every import path and rendered by summary; the importer sets full
     * directly.
     */
    static final class Result {
        final ArrayList<String> errors = new ArrayList<>();
        int added;
        int duplicate;
        int rejected;
        boolean full;
        long first;

        /**
         * Every failure adds to rejected, but only the first three messages are kept, each
         * prefixed with the leaf of the source name.
         */
        void failed(String source, Exception error) {
            rejected++;
            if (errors.size() < 3) {
                errors.add(RhythmFile.leaf(source) + " — " + error.getMessage());
            }
        }

        /**
         * exact selects wording for a freshly built bank, where duplicates can only come from the
         * selection itself. For example, added 1, duplicate 2, rejected 1 and exact false give "1
         * ritmo salvo · 2 já estavam no banco · 1 recusado".
         */
        String summary(boolean exact) {
            String value = added + (added == 1 ? " ritmo salvo" : " ritmos salvos");
            if (exact) value = added + (added == 1
                    ? " ritmo no novo banco" : " ritmos no novo banco");
            if (duplicate > 0) {
                value += " · " + duplicate
                        + (exact ? " em duplicidade na seleção"
                        : duplicate == 1 ? " já estava no banco"
                        : " já estavam no banco");
            }
            if (rejected > 0) {
                value += " · " + rejected + (rejected == 1 ? " recusado" : " recusados");
            }
            if (full) value += ". Banco geral cheio (100/100).";
            return value;
        }

        /**
         * True only when at least one rhythm was added, nothing was rejected and the bank did not
         * fill.
         */
        boolean completeReplacement() {
            return added > 0 && rejected == 0 && !full;
        }
    }
}
