/*
 * Looks for a newer build of the installed package at two endpoints, in order, then downloads and
 * verifies the APK on a single background thread and hands it to the system installer. Control
 * runs from resume or check to find on the network thread, back to the UI thread for prompt, then
 * download, then startInstall. When installs from unknown sources are not yet allowed,
 * permissionResult picks the flow up again after the settings screen returns. Background tasks
 * change the shared flags and pending or verified only through runOnUiThread. The owning activity
 * must call resume and pause with its lifecycle, route PERMISSION_REQUEST results to
 * permissionResult, and call close.
 */
package com.bratetra.studiopro;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ReleaseUpdater implements AutoCloseable {
    /**
     * Request code passed to startActivityForResult when the unknown-sources settings screen is
     * opened; the activity should answer it by calling permissionResult.
     */
    static final int PERMISSION_REQUEST = 41;

    private static final String STUDIO = "https://studio.lumora.example/api/android";
    private static final String ADMIN = "https://admin.lumora.example/api/lumora-apps/studio-pro/api/android";
    /**
     * 15 × 60 × 1000 = 900,000 ms; resume only starts an automatic check once this much time has
     * passed since the last one.
     */
    private static final long CHECK_INTERVAL = 15L * 60L * 1000L;
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, the largest APK size a manifest may declare.
     */
    private static final long APK_CAP = 64L * 1024L * 1024L;

    private final MainActivity activity;
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private Release pending;
    private File verified;
    /**
     * offered is the highest version code already shown in a dialog, so automatic checks do not
     * offer the same release again; lastCheck of -1 means no check has run yet.
     */
    private long offered, lastCheck = -1L;
    private boolean visible, checking, waiting, closed;

    ReleaseUpdater(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Priority order: finish an install that was waiting for permission or visibility, then show a
     * release found while hidden, and only otherwise run a periodic check.
     */
    void resume() {
        visible = true;
        if (waiting) {
            permissionResult();
        } else if (pending != null) {
            prompt(pending);
        } else if (lastCheck < 0L || SystemClock.elapsedRealtime() - lastCheck >= CHECK_INTERVAL) {
            check(false);
        }
    }

    void pause() {
        visible = false;
    }

    void check(boolean manual) {
        // One checking flag guards both check and download, so neither can start while the other
        // runs.
        if (closed || checking) return;
        checking = true;
        // Set before the request, so a failed check also counts toward the 15-minute interval.
        lastCheck = SystemClock.elapsedRealtime();
        if (manual) activity.message("Consultando atualização...");
        network.execute(() -> {
            try {
                PackageInfo current = installed();
                Release release = find(current.packageName);
                activity.runOnUiThread(() -> {
                    if (closed) return;
                    checking = false;
                    if (release == null) {
                        activity.showAvailableVersion(null);
                        if (manual) activity.updateFeedback("Nenhuma versão disponível para este APK.");
                    } else if (release.version <= current.getLongVersionCode()) {
                        activity.showAvailableVersion(null);
                        if (manual) activity.updateFeedback("Você já tem a versão mais recente.");
                    } else {
                        activity.showAvailableVersion(release.name);
                        // Automatic checks prompt only for a version above offered, while manual
                        // checks always prompt; a release found while hidden waits in pending
                        // until the next resume.
                        if (manual || release.version > offered) {
                            pending = release;
                            if (visible) prompt(release);
                        }
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    checking = false;
                    if (manual && !closed) activity.updateFeedback("Servidor de atualização indisponível.");
                });
            }
        });
    }

    /**
     * Tries STUDIO and then ADMIN, and returns the first valid manifest for this package. Example:
     * STUDIO answers 404 and ADMIN throws, so answered is true and the result is null. If both
     * throw, ADMIN's exception is rethrown.
     */
    private Release find(String packageName) throws Exception {
        // Uma resposta sem versão para este pacote dispensa o erro da outra fonte.
        Exception last = null;
        boolean answered = false;
        for (String base : new String[]{STUDIO, ADMIN}) {
            HttpURLConnection conn = null;
            try {
                boolean gateway = base.equals(ADMIN);
                String path = gateway ? "/atualizacao?app=studio" : "/atualizacao.json";
                conn = open(base + path);
                int status = conn.getResponseCode();
                // A 404 or 204 counts as an answer only from STUDIO; from the ADMIN gateway it
                // just moves on.
                if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_NO_CONTENT) {
                    if (!gateway) answered = true;
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("Servidor indisponível.");
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    // 16 KiB is passed as the cap for the manifest body.
                    AudioFiles.copy(in, text, 16L * 1024L);
                }
                JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                // A manifest for another package is a definite answer, so it also suppresses the
                // other source's error.
                if (!packageName.equals(json.getString("packageName"))) {
                    answered = true;
                    continue;
                }
                // The Release constructor throws on a bad manifest; that is stored in last and the
                // next source is tried.
                return new Release(json, base, gateway);
            } catch (Exception ex) {
                last = ex;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        if (!answered && last != null) throw last;
        return null;
    }

    private void prompt(Release release) {
        if (closed || !visible || activity.isFinishing()) return;
        // Clearing pending and recording offered before the dialog opens means choosing "Depois"
        // suppresses automatic prompts until a higher version appears.
        pending = null;
        offered = release.version;
        new AlertDialog.Builder(activity)
                .setTitle("Atualização " + release.name)
                .setMessage(release.notes.isEmpty() ? "Baixar e instalar pelo domínio Lumora?" : release.notes)
                .setNegativeButton("Depois", null)
                .setPositiveButton("Baixar", (dialog, which) -> download(release))
                .show();
    }

    private void download(Release release) {
        if (checking || closed) return;
        checking = true;
        activity.updateFeedback("Baixando atualização...");
        network.execute(() -> {
            HttpURLConnection conn = null;
            File partial = null;
            try {
                // A uniquely named temp file in the cache dir; the finally block deletes it unless
                // it has been moved into place.
                partial = File.createTempFile("studio-update-", ".apk", activity.getCacheDir());
                // STUDIO serves base/apk/<hash>.apk, while ADMIN serves
                // base/apk/<hash>?app=studio.
                conn = open(release.base + "/apk/" + release.hash
                        + (release.throughAdmin ? "?app=studio" : ".apk"));
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Download indisponível.");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied;
                try (InputStream in = conn.getInputStream();
                     DigestOutputStream out = new DigestOutputStream(new BufferedOutputStream(
                             new FileOutputStream(partial)), digest)) {
                    copied = AudioFiles.copy(in, out, release.size);
                }
                // The byte count and the SHA-256 digest must both equal the manifest's values.
                if (copied != release.size || !release.hash.equals(hex(digest.digest()))) {
                    throw new IOException("Conteúdo divergente.");
                }
                PackageInfo current = installed();
                PackageInfo downloaded = activity.getPackageManager().getPackageArchiveInfo(
                        partial.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                // The archive must parse, name this package, carry exactly the advertised version,
                // be newer than the installed build, and have the same set of signer digests.
                if (downloaded == null
                        || !current.packageName.equals(downloaded.packageName)
                        || release.version != downloaded.getLongVersionCode()
                        || downloaded.getLongVersionCode() <= current.getLongVersionCode()
                        || !signatures(downloaded).equals(signatures(current))) {
                    throw new IOException("A assinatura ou a versão do APK é incompatível.");
                }
                // This fixed name matches the path in the content URI built by startInstall.
                File publicFile = new File(activity.getCacheDir(), "studio-update.apk");
                Files.move(partial.toPath(), publicFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                // Nulled so the finally block does not delete the moved file.
                partial = null;
                activity.runOnUiThread(() -> {
                    checking = false;
                    verified = publicFile;
                    // If the screen is hidden, waiting makes the next resume continue through
                    // permissionResult.
                    if (visible && !closed) startInstall();
                    else waiting = !closed;
                });
            } catch (Exception ex) {
                activity.runOnUiThread(() -> {
                    checking = false;
                    if (!closed) activity.updateFeedback("Atualização não instalada. " + ex.getMessage());
                });
            } finally {
                if (conn != null) conn.disconnect();
                if (partial != null) partial.delete();
            }
        });
    }

    /**
     * Builds a set of lowercase hex SHA-256 digests of the content signers; comparing sets ignores
     * signer order. A null or empty signer list raises an exception.
     */
    private static Set<String> signatures(PackageInfo info) throws Exception {
        if (info.signingInfo == null) throw new IOException("APK sem assinatura.");
        Signature[] list = info.signingInfo.getApkContentsSigners();
        if (list == null || list.length == 0) throw new IOException("APK sem assinatura.");
        Set<String> result = new HashSet<>();
        for (Signature item : list) {
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(item.toByteArray())));
        }
        return result;
    }

    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    }

    void permissionResult() {
        // Runs once per wait because waiting is cleared here; it does nothing while the activity
        // is hidden.
        if (!waiting || !visible) return;
        waiting = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) startInstall();
        else activity.message("Autorize o Studio Pro a instalar a atualização.");
    }

    private void startInstall() {
        File file = verified;
        if (file == null || !file.isFile() || closed) return;
        try {
            // Without install permission, the app opens the settings screen for its own package
            // and sets waiting so the flow can resume later.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                waiting = true;
                activity.startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), PERMISSION_REQUEST);
                return;
            }
            // The authority is the package name plus ".updates", and the path is the file name
            // written by download.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/studio-update.apk");
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException ignored) {
            activity.message("O Android não abriu o instalador.");
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx status fails the non-200 checks in find and
        // download.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(11000);
        return conn;
    }

    /**
     * Writes two lowercase hex digits per byte (0x0f becomes "0f"), which fits the [a-f0-9]{64}
     * form required of manifest hashes.
     */
    private static String hex(byte[] raw) {
        StringBuilder out = new StringBuilder(raw.length * 2);
        for (byte item : raw) {
            out.append(Character.forDigit((item & 0xff) >>> 4, 16));
            out.append(Character.forDigit(item & 0x0f, 16));
        }
        return out.toString();
    }

    @Override public void close() {
        // closed turns pending UI callbacks into no-ops; shutdown lets queued tasks finish but
        // rejects new ones.
        closed = true;
        network.shutdown();
    }

    private static final class Release {
        final long version, size;
        final String name, hash, notes, base;
        final boolean throughAdmin;

        Release(JSONObject json, String base, boolean throughAdmin) throws Exception {
            version = json.getLong("versionCode");
            size = json.getLong("size");
            name = json.getString("versionName");
            hash = json.getString("sha256");
            notes = json.optString("notes", "");
            this.base = base;
            this.throughAdmin = throughAdmin;
            // Version and size must be positive, size at most APK_CAP, the name 1 to 30 characters
            // from [0-9A-Za-z.-], and the hash 64 lowercase hex digits.
            if (version <= 0L || size <= 0L || size > APK_CAP
                    || !name.matches("[0-9A-Za-z.-]{1,30}")
                    || !hash.matches("[a-f0-9]{64}")) {
                throw new IOException("Manifesto inválido.");
            }
        }
    }
}
