/*
 * Stores a bank file under a name derived from its content. copyToCandidate streams the input into
 * a candidate file while hashing it with SHA-256. store then renames the candidate to the
 * hash-based name given by fileName, or drops it when that name already exists, so identical
 * content ends up in one file.
 */
package com.bratetra.studiopro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.LongConsumer;

final class BankFiles {
    private BankFiles() {
    }

    static byte[] copyToCandidate(InputStream in, File target,
            LongConsumer progress) throws IOException {
        MessageDigest fingerprint = fingerprint();
        try (FileOutputStream raw = new FileOutputStream(target);
             DigestOutputStream out = new DigestOutputStream(raw, fingerprint)) {
            // Largest possible RIFF file: 8-byte chunk header plus a 32-bit size.
            AudioFiles.copy(in, out, ProjectStore.BANK_LIMIT, progress);
            // Syncing before returning makes sure the bytes are on disk before store moves the
            // file.
            raw.getFD().sync();
        }
        // The digest is taken after the streams close, so it covers every byte that was written.
        return fingerprint.digest();
    }

    private static MessageDigest fingerprint() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 indisponível.", error);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so 0xA3 gives "a3" and a 32-byte SHA-256 digest
     * gives "bank-", 64 hex digits and ".sf2".
     */
    static String fileName(byte[] digest) {
        StringBuilder name = new StringBuilder("bank-");
        for (byte value : digest) {
            int item = value & 0xff;
            name.append(Character.forDigit(item >>> 4, 16))
                    .append(Character.forDigit(item & 0x0f, 16));
        }
        return name.append(".sf2").toString();
    }

    static File store(File candidate, byte[] digest) throws IOException {
        File target = new File(candidate.getParentFile(), fileName(digest));
        // Duplicate content: the new candidate is deleted and the existing file is returned
        // instead.
        if (target.isFile()) {
            Files.delete(candidate.toPath());
            return target;
        }
        // Both paths share a directory; ATOMIC_MOVE throws rather than falling back to copying
        // when the move cannot be atomic.
        Files.move(candidate.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE);
        return target;
    }
}
