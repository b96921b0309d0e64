/*
 * Tracks whether the app runs in trial, locked or full mode by combining a clock that cannot be
 * wound back with RSA-signed proofs from a license server. The constructor derives a hashed device
 * id, the earliest known install time and a wall-clock anchor from values kept in shared
 * preferences. It then loads any stored proof and checkpoints the clock. access() passes now(),
 * the install time and the verified proof's expiry to accessAt. activate() and refresh() post JSON
 * through request() and replace the volatile verified proof only after readProof accepts it and
 * the preferences commit succeeds. The trial also limits the imported SF2 banks it allows to two
 * name slots.
 */
package com.bratetra.studiopro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Trial and license state, backed by signed proofs from the license server. */
final class StudioLicense {
    enum Access { TRIAL, LOCKED, FULL }
    static final long DAY_MS = 24L * 60L * 60L * 1000L;
    static final long TRIAL_MS = 30L * DAY_MS;
    static final long RENEWAL_NOTICE_MS = 10L * DAY_MS;
    /**
     * Number of sf2-file-/sf2-title- slot pairs; every slot loop runs from 0 up to, but not
     * including, this value.
     */
    static final int TRIAL_SF2_LIMIT = 2;

    /**
     * Sentinel for no expiry or no saved elapsed time; accessAt treats any expiry at or below zero
     * as no proof, so the trial rules apply.
     */
    private static final long NONE = -1L;
    /**
     * Substituted by readProof when a signed proof carries an expiresAt of 0.
     */
    private static final long LEGACY_EXPIRY = 1827975600000L;
    private static final String ENDPOINT =
            "https://admin.lumora-apps.example/api/lumora-apps/studio-pro/api/license/";
    private static final String VERIFICATION_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAy5p3A+UerVFGtaxmIbNtggTL"
            + "d6xwVAQl7DsMUcUkRIWHkl4pRFepDYB/6Lzmc9Jv2OZ6Sc0mv+3gUTGRVpCF3tHe"
            + "XwsOimOBBObtECTpeuJ9aDEbHt/yJxV5E0pxkijNK8fj8mWfaPt55d8inPIAnZFg"
            + "kwD423vJ5kHT0su54m+bUyX8fOfbXW7HQ8WN5cSKwUljt9KTR8HU/NAJ2+IJu3nt"
            + "39yKGb/oSYybxk+HFwKNJ0t5OY2x7rzlZD3HVgNL2AXDpmUbshYTbsePeojFk348"
            + "lRP9y9XseqjDenlMdLURmoeImNuPCDYZzIgkbIcFHaLLj3DY7GGjL16eJFCV9QID"
            + "AQAB";

    private final SharedPreferences store;
    private final String device;
    /**
     * Earliest of the saved and package install times, so a later package install time cannot push
     * the trial start forward while the saved value exists.
     */
    private final long firstInstall;
    /**
     * Boot count at construction, or -1 when unavailable; it tells whether saved elapsed-realtime
     * values come from the same boot.
     */
    private final int boot;
    /**
     * Taken once with anchorWall: now() adds the elapsed-realtime delta since this point to
     * anchorWall, so elapsed time keeps counting even if the wall clock is set back.
     */
    private final long anchorElapsed;
    private final long anchorWall;
    /**
     * Highest value now() has returned; read and written only under the instance lock.
     */
    private long latestWall;
    /**
     * Volatile so other threads see a proof swapped in by activate or refresh; null means no valid
     * proof.
     */
    private volatile Proof verified;

    StudioLicense(Context context) {
        store = context.getSharedPreferences("StudioProLicense", Context.MODE_PRIVATE);
        device = deviceId(context, store);
        long packageInstall;
        try {
            packageInstall = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException error) {
            packageInstall = 0L;
        }
        long wall = System.currentTimeMillis();
        long saved = store.getLong("first-install", 0L);
        long freshInstall = packageInstall > 0 ? packageInstall : wall;
        // Keeping the minimum means the trial start can only move earlier; with nothing saved and
        // no package time, the current clock is used.
        firstInstall = saved > 0 ? Math.min(saved, freshInstall) : freshInstall;
        boot = bootCount(context);
        anchorElapsed = SystemClock.elapsedRealtime();
        long savedWall = store.getLong("last-wall", 0L);
        long savedElapsed = store.getLong("last-elapsed", NONE);
        long advanced = savedWall;
        // Elapsed realtime is only comparable within one boot, so it is replayed only when both
        // boot counts are known and equal and elapsed time did not decrease. Example: last-wall
        // 1,000,000 saved at elapsed 50,000, now at elapsed 80,000 in the same boot, gives
        // advanced 1,030,000 even if the wall clock was rolled back.
        if (boot >= 0 && boot == store.getInt("clock-boot", -1)
                && savedElapsed >= 0 && anchorElapsed >= savedElapsed) {
            advanced += anchorElapsed - savedElapsed;
        }
        // The anchor is the largest of the current clock, the replayed saved time and the install
        // time, so the clock never starts before the trial began.
        anchorWall = Math.max(Math.max(wall, advanced), firstInstall);
        latestWall = anchorWall;
        // The stored proof is checked again against the key and this device on each start; a
        // failed check leaves verified null.
        verified = readProof(
                store.getString("proof", ""), device, VERIFICATION_KEY);
        // Persisting right away records the new anchor so the next start can replay elapsed time
        // from here.
        checkpoint();
    }

    /**
     * A future expiry grants FULL. With no proof (expiry at or below zero), the trial runs for
     * TRIAL_MS after install. An expired proof locks rather than falling back to the trial.
     * Example: firstInstall 0, now 10 days, expiry NONE gives TRIAL; expiry 5 days gives LOCKED.
     */
    static Access accessAt(long now, long firstInstall, long verifiedExpiry) {
        if (verifiedExpiry > now) return Access.FULL;
        boolean trialActive = verifiedExpiry <= 0 && now < firstInstall + TRIAL_MS;
        return trialActive ? Access.TRIAL : Access.LOCKED;
    }

    /**
     * Returns -1 when the setting is missing or reading it throws, which turns off the
     * elapsed-time replay in the constructor.
     */
    private static int bootCount(Context context) {
        try {
            return Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException error) {
            return -1;
        }
    }

    Access access() {
        Proof proof = verified;
        return accessAt(now(), firstInstall, proof == null ? NONE : proof.expiresAt);
    }

    /**
     * Trial time left, clamped to zero; it ignores any proof.
     */
    long remaining() {
        return Math.max(0L, firstInstall + TRIAL_MS - now());
    }

    int daysRemaining() {
        return daysOf(remaining());
    }

    /**
     * Without a renewal deadline, expiry is NONE, the difference is negative and daysOf returns 0.
     */
    int renewalDays() {
        long expiry = renewalDeadline();
        return daysOf(expiry - now());
    }

    // Only a renewable pass has a renewal deadline; the Google Play review
    // license never renews, so it gets none.
    long renewalDeadline() {
        Proof proof = verified;
        return proof == null || !proof.renewable ? NONE : proof.expiresAt;
    }

    /**
     * Delay before access() should be asked again. It is at most one minute, and shorter when the
     * target is closer: the proof expiry if still in the future, else the trial end. Example: 20
     * seconds to trial end returns 20,000; a passed trial end returns 60,000.
     */
    long nextAccessCheck() {
        Proof proof = verified;
        long now = now();
        long next = proof != null && proof.expiresAt > now
                ? proof.expiresAt
                : firstInstall + TRIAL_MS;
        long remaining = next - now;
        return remaining > 0 ? Math.min(60L * 1000L, remaining) : 60L * 1000L;
    }

    /**
     * Rounds up to whole days: 1 ms gives 1, exactly one day gives 1, one day plus 1 ms gives 2;
     * negative input gives 0.
     */
    private static int daysOf(long milliseconds) {
        return (int) ((Math.max(0L, milliseconds) + DAY_MS - 1L) / DAY_MS);
    }

    // Never moves backwards, even when the device clock is set back.
    synchronized long now() {
        // The result is the largest of the last returned value, the wall clock and the anchor plus
        // elapsed realtime, so setting the clock back neither rewinds the trial nor revives an
        // expired proof.
        long monotonic = anchorWall
                + (SystemClock.elapsedRealtime() - anchorElapsed);
        latestWall = Math.max(latestWall,
                Math.max(System.currentTimeMillis(), monotonic));
        return latestWall;
    }

    /**
     * The boot count is stored beside the elapsed realtime and wall time so the next constructor
     * can tell whether they are comparable; apply() writes asynchronously.
     */
    synchronized void checkpoint() {
        store.edit()
                .putLong("first-install", firstInstall)
                .putLong("last-wall", now())
                .putLong("last-elapsed", SystemClock.elapsedRealtime())
                .putInt("clock-boot", boot)
                .apply();
    }

    /**
     * An empty string marks a free slot.
     */
    String trialFile(int index) {
        return store.getString("sf2-file-" + index, "");
    }

    String trialTitle(int index) {
        return store.getString("sf2-title-" + index, "Arquivo SF2");
    }

    /**
     * Only names of the imported-bank form can match, so an empty slot never matches.
     */
    boolean trialContains(String filename) {
        if (!isImportedBank(filename)) return false;
        for (int index = 0; index < TRIAL_SF2_LIMIT; ++index) {
            if (filename.equals(trialFile(index))) return true;
        }
        return false;
    }

    boolean trialHasSpace() {
        for (int index = 0; index < TRIAL_SF2_LIMIT; ++index) {
            if (trialFile(index).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Synchronized so two callers cannot claim the same empty slot. An already recorded name
     * returns quietly. Otherwise the first empty slot gets the name and title through commit(),
     * and a failed commit becomes an IOException. When every slot is taken, it throws.
     */
    synchronized void rememberTrialBank(File file, String title) throws IOException {
        String filename = file.getName();
        if (trialContains(filename)) return;
        if (!isImportedBank(filename)) {
            throw new IOException("Importe um arquivo SF2 no modo de teste.");
        }
        for (int index = 0; index < TRIAL_SF2_LIMIT; ++index) {
            if (trialFile(index).isEmpty()) {
                if (!store.edit()
                        .putString("sf2-file-" + index, filename)
                        .putString("sf2-title-" + index, title)
                        .commit()) {
                    throw new IOException("Não foi possível salvar a seleção de SF2.");
                }
                return;
            }
        }
        throw new IOException("Os dois SF2 do teste já foram selecionados.");
    }

    private static boolean isImportedBank(String filename) {
        // Accepts only bank-, then 64 lowercase hex digits, then .sf2; an uppercase digit or
        // another extension fails.
        return filename.matches("bank-[a-f0-9]{64}\\.sf2");
    }

    static String normalizeKey(String value) {
        // The root locale keeps uppercasing independent of the device language, so lowercase input
        // still passes validKey.
        return value.trim().toUpperCase(Locale.ROOT);
    }

    static boolean validKey(String value) {
        // SPN- followed by five hyphen-separated groups of eight uppercase hex digits.
        return value.matches("SPN-(?:[0-9A-F]{8}-){4}[0-9A-F]{8}");
    }

    /**
     * Blocking network call. The key is normalized and checked locally before any request. On a
     * 200 ok reply, the grant must be 64 lowercase hex characters and the proof must verify and
     * expire after now(). Grant and proof are committed together before verified changes, so a
     * failed write leaves the in-memory state unchanged.
     */
    void activate(String rawKey) throws IOException, JSONException {
        String key = normalizeKey(rawKey);
        if (!validKey(key)) throw new IOException("Confira a chave SPN fornecida pela Lumora.");
        HttpResult result = request("activate", licenseRequest().put("key", key));
        if (result.status != 200 || !result.body.optBoolean("ok")) throw error(result);
        String grant = result.body.optString("grant");
        String proofText = result.body.optString("proof");
        Proof proof = readProof(proofText, device, VERIFICATION_KEY);
        if (!grant.matches("[0-9a-f]{64}") || proof == null || proof.expiresAt <= now()) {
            throw new IOException("A confirmação da chave não pôde ser validada.");
        }
        if (!store.edit().putString("grant", grant).putString("proof", proofText).commit()) {
            throw new IOException("Não foi possível guardar a ativação neste aparelho.");
        }
        verified = proof;
    }

    void refresh() throws IOException, JSONException {
        String grant = store.getString("grant", "");
        // Without a well-formed stored grant there is nothing to refresh.
        if (!grant.matches("[0-9a-f]{64}")) return;
        JSONObject request = licenseRequest().put("grant", grant);
        HttpResult result = request("status", request);
        // If the stored grant changed while this request was in flight, this older answer is
        // dropped.
        if (!grant.equals(store.getString("grant", ""))) return;
        // Only an explicit invalidGrant on a 403 clears the license; other failures throw and keep
        // the current proof.
        if (result.status == 403 && result.body.optBoolean("invalidGrant")) {
            verified = null;
            store.edit().remove("grant").remove("proof").apply();
            return;
        }
        if (result.status != 200 || !result.body.optBoolean("ok")) throw error(result);
        String proofText = result.body.optString("proof");
        Proof proof = readProof(proofText, device, VERIFICATION_KEY);
        if (proof == null) throw new IOException("A confirmação da validade não pôde ser verificada.");
        // The proof is written only when it differs from the stored text, and verified is updated
        // only after that write succeeds.
        if (!proofText.equals(store.getString("proof", ""))
                && !store.edit().putString("proof", proofText).commit()) {
            throw new IOException("Não foi possível guardar a validade neste aparelho.");
        }
        verified = proof;
    }

    boolean hasGrant() {
        // Reports any non-empty stored grant, without the 64-hex check that refresh applies.
        return !store.getString("grant", "").isEmpty();
    }

    private JSONObject licenseRequest() throws JSONException {
        // Base body for both requests: the hashed device id and the build channel, which readProof
        // also compares.
        return new JSONObject().put("device", device).put("channel", StudioEdition.CHANNEL);
    }

    /**
     * Holds the expiry after LEGACY_EXPIRY substitution, and whether renewalDeadline should report
     * it.
     */
    static final class Proof {
        final long expiresAt;
        final boolean renewable;
        Proof(long expiresAt, boolean renewable) {
            this.expiresAt = expiresAt;
            this.renewable = renewable;
        }
    }

    /**
     * A proof is a base64url payload, one dot, then a base64url signature. The length bounds and
     * single-dot check run before any crypto. The signature covers the payload text exactly as
     * sent, and the payload is decoded as JSON only after it verifies.
     */
    static Proof readProof(String proof, String deviceId, String key) {
        if (proof == null || proof.length() < 100 || proof.length() > 2048) return null;
        int separator = proof.indexOf('.');
        if (separator <= 0 || separator != proof.lastIndexOf('.')) return null;
        try {
            String payloadPart = proof.substring(0, separator);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initVerify(publicKey);
            signer.update(payloadPart.getBytes(StandardCharsets.US_ASCII));
            if (!signer.verify(Base64.getUrlDecoder().decode(proof.substring(separator + 1)))) {
                return null;
            }
            JSONObject body = new JSONObject(new String(
                    Base64.getUrlDecoder().decode(payloadPart), StandardCharsets.UTF_8));
            // The payload must be version 1 for this app and name this device; a channel field
            // must equal this build's when present, and a missing one is accepted.
            if (body.optInt("v") != 1 || !"studio-pro".equals(body.optString("app"))
                    || !deviceId.equals(body.optString("device"))) {
                return null;
            }
            if (body.has("channel") && !StudioEdition.CHANNEL.equals(body.optString("channel"))) {
                return null;
            }
            // A missing or negative expiresAt rejects the proof and 0 maps to LEGACY_EXPIRY;
            // renewable is true unless the license field names the review license.
            long expiry = body.optLong("expiresAt", NONE);
            if (expiry < 0) return null;
            return new Proof(expiry == 0 ? LEGACY_EXPIRY : expiry,
                    !"studio-pro-play-review".equals(body.optString("license")));
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException error) {
            // Malformed base64, a bad key, a failed signature setup or bad JSON all end here as no
            // proof.
            return null;
        }
    }

    /**
     * Falls back to a random UUID kept in preferences when ANDROID_ID is unavailable or empty. The
     * chosen value is prefixed and hashed with SHA-256 into 64 lowercase hex digits, so the raw id
     * is not sent.
     */
    private static String deviceId(Context context, SharedPreferences store) {
        String value = null;
        try {
            value = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) { }
        if (value == null || value.isEmpty()) {
            value = store.getString("local-device", "");
            if (value.isEmpty()) {
                value = UUID.randomUUID().toString();
                store.edit().putString("local-device", value).apply();
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("studio-pro/device/v1/" + value)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder(digest.length * 2);
            for (byte unsigned : digest) {
                // Masking turns the signed byte into 0–255; for example, -1 becomes 255 and emits
                // ff.
                int byteValue = unsigned & 0xff;
                hash.append(Character.forDigit(byteValue >>> 4, 16));
                hash.append(Character.forDigit(byteValue & 0xf, 16));
            }
            return hash.toString();
        } catch (GeneralSecurityException error) {
            // Java SE requires every MessageDigest provider set to include SHA-256, so this is not
            // expected at run time.
            throw new IllegalStateException("SHA-256", error);
        }
    }

    private static final class HttpResult {
        final int status;
        final JSONObject body;
        HttpResult(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Posts the JSON body to ENDPOINT plus path with redirects off and 9-second connect and read
     * timeouts. A reply not labeled as JSON throws. Otherwise the input or error stream, chosen by
     * status, is read up to 8,192 bytes and parsed, and a missing stream yields an empty object.
     * The connection is disconnected in every case.
     */
    private static HttpResult request(String path, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT + path)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(9_000);
        connection.setReadTimeout(9_000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setDoOutput(true);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends a Content-Length header instead of buffering the body inside the
        // connection.
        connection.setFixedLengthStreamingMode(payload.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.contains("application/json")) {
                throw new IOException("Ativação indisponível agora.");
            }
            InputStream raw = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (raw == null) return new HttpResult(status, new JSONObject());
            try (InputStream input = raw;
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so a reply of exactly 8,192 bytes passes and one
                    // more byte throws.
                    if (bytes.size() + read > 8192) throw new IOException("Resposta de ativação inválida.");
                    bytes.write(buffer, 0, read);
                }
                return new HttpResult(status, new JSONObject(
                        new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static IOException error(HttpResult result) {
        // Uses the server's error text when present, else a default, cut to 240 characters.
        String message = result.body.optString("error", "Não foi possível validar a chave agora.");
        return new IOException(message.substring(0, Math.min(240, message.length())));
    }
}
