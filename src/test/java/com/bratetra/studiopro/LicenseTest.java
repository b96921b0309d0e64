/*
 * Robolectric tests that drive MainActivity through the Screens helpers to check the licence gate.
 * Most tests first write the trial start into the "StudioProLicense" preferences, so the activity
 * built afterwards sees a trial of a chosen age. The tests cover the days shown, a lock that falls
 * while music or a rhythm plays, a locked start, key activation, the renewal reminder receiver,
 * the settings screen with its update check, and the provider that serves a downloaded update
 * file. The await helper polls in real time, because the update check answers from other threads.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence gate, activation, the renewal reminder, "Ajustes" and the update provider. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * Action of the renewal reminder; the pending intent and one of the broadcasts both use it, so
     * they match the receiver's own action.
     */
    private static final String REMINDER = "com.bratetra.studiopro.LICENSE_RENEWAL_REMINDER";

    /** Moves the stored trial start through the licence's own preferences, before the app starts. */
    private static void trialStartedAgo(long millis) {
        // The start is set to now minus millis, so the licence sees a trial that old; commit
        // writes synchronously, so the value is stored before the next call builds the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("StudioProLicense", Context.MODE_PRIVATE)
                .edit().putLong("first-install", System.currentTimeMillis() - millis).commit();
    }

    private static String text(MainActivity app, String word) {
        // Returns null when no view carries the word, so callers can assert that a line is absent;
        // a view that is found must be a TextView.
        TextView view = (TextView) Screens.find(app, word);
        return view == null ? null : view.getText().toString();
    }

    /** Waits (in real time, for the network threads) until a line shows the expected text. */
    private static void await(MainActivity app, String word, Runnable retry) throws Exception {
        // Up to 600 rounds of 100 ms, about a minute of real time; the retry runs on rounds 0, 10,
        // 20 and so on, once a second, and Screens.idle gives queued UI work a turn so a posted
        // answer can reach the screen.
        for (int i = 0; i < 600 && Screens.find(app, word) == null; i++) {
            if (retry != null && i % 10 == 0) retry.run();
            Thread.sleep(100);
            Screens.idle(10);
        }
        // Fails with the missing text in the message when the minute runs out.
        assertNotNull("esperava: " + word, Screens.find(app, word));
    }

    @Test
    public void trialShowsItsDaysAndALockFallingWhileOpenReplacesTheStudioAndEndsWhatSounds() throws Exception {
        // Leaves 90 seconds of trial; with that much left the screen still reads "Teste: 1 dias".
        trialStartedAgo(StudioLicense.TRIAL_MS - 90_000L);
        MainActivity app = Screens.studio().get();
        assertNotNull(app.studio.getParent());
        assertEquals("Teste: 1 dias", text(app, "Teste:"));
        // A loop keeps the song playing until the lock falls (playback ends by itself at 20 minutes).
        app.song.loop = true;
        app.song.loopEnd = 96000;
        app.changed();
        Screens.click(app, "Tocar");
        // 60 seconds on, 30 seconds of trial remain, so the studio must still be attached.
        Screens.idle(60_000);
        assertNotNull("a um minuto do fim, o estúdio segue", app.studio.getParent());
        // Another 60 seconds passes the end by 30 seconds, and the lock replaces the studio.
        Screens.idle(60_000);
        assertNull("o bloqueio tira o estúdio", app.studio.getParent());
        assertNotNull(Screens.find(app, "Acesso bloqueado"));
        assertNotNull(Screens.find(app, "Chave SPN"));
        assertFalse("o bloqueio para a música", app.playback.playing);
        lockedControllerIsSilent(app);
    }

    @Test
    public void aLockFallingOnTheStageStopsTheRhythm() throws Exception {
        // Same 90-second margin; a single 120-second idle below crosses it while the rhythm runs.
        trialStartedAgo(StudioLicense.TRIAL_MS - 90_000L);
        MainActivity app = Screens.studio().get();
        MidiTest.rhythm(app);
        app.stage.chooseRhythm(app.stage.catalog.entries.get(0));
        Screens.settle(app);
        Screens.click(app, "Palco");
        Screens.click(app, "▶ Ritmo");
        // The rhythm starts on another thread, so the test polls up to 300 times 10 ms, about 3
        // seconds.
        for (int i = 0; i < 300 && !app.playback.rhythmPlaying(); i++) Thread.sleep(10);
        assertTrue(app.playback.rhythmPlaying());
        Screens.idle(120_000);
        assertFalse("o palco sai", app.stage.showing());
        assertNotNull(Screens.find(app, "Acesso bloqueado"));
        assertFalse("o bloqueio para o ritmo", app.playback.rhythmPlaying());
        lockedControllerIsSilent(app);
    }

    /** While locked, a controller's start (0xFA) and a note-on leave the app stopped and silent. */
    private static void lockedControllerIsSilent(MainActivity app) throws Exception {
        // A start byte followed by a note-on on channel 0 in one buffer; neither may start
        // transport, a rhythm or any sound.
        MidiTest.send(app, 0xfa, 0x90, 60, 100);
        assertFalse(app.playback.playing);
        assertFalse(app.playback.rhythmPlaying());
        assertEquals(0f, Screens.steady(app), 0f);
    }

    @Test
    public void aLockedStartShowsTheLicenceScreenInPlaceOfTheStudio() {
        // A day past the trial's end, so the lock applies before the studio is ever shown.
        trialStartedAgo(StudioLicense.TRIAL_MS + StudioLicense.DAY_MS);
        MainActivity app = Screens.studio().get();
        assertNotNull(Screens.find(app, "Ativar"));
        assertNotNull(Screens.find(app, "Acesso bloqueado"));
        assertTrue(app.studio == null || app.studio.getParent() == null);
        // A null playback shows that the audio engine is never created while locked.
        assertNull("sem estúdio, sem áudio", app.playback);
        // Back must not reach the studio; the licence screen stays.
        Screens.click(app, "Voltar");
        assertNotNull("voltar não passa do bloqueio", Screens.find(app, "Ativar"));
        assertNull(app.playback);
    }

    @Test
    public void activateRefusesAMalformedKeyAndShowsTheFailureOfAWellFormedOne() {
        MainActivity app = Screens.studio().get();
        Screens.click(app, "Ajustes");
        Screens.click(app, "Licença");
        EditText key = (EditText) Screens.find(app, "Chave SPN");
        // Too short for the key format, so the answer is the format message and the status line
        // repeats it.
        key.setText("SPN-1234");
        Screens.click(app, "Ativar");
        Screens.settle(app);
        assertEquals("Confira a chave SPN fornecida pela Lumora.", app.licenseAnswer.getText().toString());
        assertEquals(app.licenseAnswer.getText(), app.status.getText());

        // A well-formed key in lower case and padded with spaces: it passes the format check, so
        // the answer must be a real failure, neither empty, nor the "Ativando..." progress text,
        // nor the format message; access stays TRIAL.
        key.setText(" spn-0123abcd-0123abcd-0123abcd-0123abcd-0123abcd ");
        Screens.click(app, "Ativar");
        Screens.settle(app);
        String failure = app.licenseAnswer.getText().toString();
        assertNotEquals("", failure);
        assertNotEquals("Ativando...", failure);
        assertNotEquals("Confira a chave SPN fornecida pela Lumora.", failure);
        assertEquals(failure, app.status.getText().toString());
        assertSame("a chave não passa o teste", StudioLicense.Access.TRIAL, app.license.access());
        assertNotNull("a tela de licença continua", Screens.find(app, "Ativar"));
    }

    @Test
    public void theReminderReceiverCancelsWithoutADeadlineOnBootPackageReplacedAndItsOwnAction() {
        Application context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        // The channel must exist before the notice can be posted on it.
        notices.createNotificationChannel(new NotificationChannel("license-renewal", "Renovação",
                NotificationManager.IMPORTANCE_DEFAULT));
        // Request code 101 and the reminder action match what the receiver is expected to cancel.
        PendingIntent pending = PendingIntent.getBroadcast(context, 101,
                new Intent(context, LicenseReminder.class).setAction(REMINDER), PendingIntent.FLAG_IMMUTABLE);
        // Before each broadcast the test arms an alarm a day ahead and posts notice 101; an
        // unrelated action must leave one of each, while boot, package replaced and the reminder's
        // own action must leave none.
        for (Intent intent : new Intent[] {new Intent("com.bratetra.studiopro.OUTRA"),
                new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED),
                new Intent(context, LicenseReminder.class).setAction(REMINDER)}) {
            alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + StudioLicense.DAY_MS, pending);
            notices.notify(101, new Notification.Builder(context, "license-renewal")
                    .setSmallIcon(R.drawable.ic_license_reminder).setContentTitle("Aviso antigo").build());
            context.sendBroadcast(intent);
            Screens.idle(10);
            // True only for the foreign "OUTRA" action, which selects the expected count of 1.
            boolean other = intent.getAction().endsWith("OUTRA");
            // In the trial there is no renewal deadline, so the receiver drops the alarm and the notice.
            assertEquals(intent.getAction(), other ? 1 : 0, shadowOf(alarms).getScheduledAlarms().size());
            assertEquals(intent.getAction(), other ? 1 : 0, shadowOf(notices).getAllNotifications().size());
        }
    }

    @Test
    public void settingsShowTheVersionTheLicenceAndTheUpdateCheck() throws Exception {
        MainActivity app = Screens.studio().get();
        // Index 0 of the relative compound drawables is the start one, where the icon sits.
        assertNotNull("Ajustes leva o ícone",
                ((TextView) Screens.find(app, "Ajustes")).getCompoundDrawablesRelative()[0]);
        Screens.click(app, "Ajustes");
        assertEquals("Versão 1.0", text(app, "Versão"));
        // A fresh install shows the full 30 days.
        assertEquals("Teste: 30 dias", text(app, "Teste:"));
        // The update server is unreachable here, so the expected line is the unavailable message;
        // the retry clicks the check once a second until it shows.
        await(app, "Servidor de atualização indisponível.", () -> Screens.click(app, "Verificar atualização"));

        // Clears the earlier message, so the next await has to see it posted again by the 2.0
        // button.
        app.updateFeedback("");
        app.showAvailableVersion("2.0");
        await(app, "Servidor de atualização indisponível.", () -> Screens.click(app, "Atualização 2.0"));
        // A null version removes the update button.
        app.showAvailableVersion(null);
        assertNull(Screens.find(app, "Atualização"));
        Screens.click(app, "Voltar");
        assertNotNull(app.studio.getParent());
    }

    @Test
    public void theProviderServesTheDownloadedFileReadOnlyAndRefusesOtherPathsAndModes() throws Exception {
        // Registers the provider under the authority that the URIs below use.
        Robolectric.setupContentProvider(UpdateApkProvider.class, "com.bratetra.studiopro.updates");
        Application context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Uri apk = Uri.parse("content://com.bratetra.studiopro.updates/studio-update.apk");
        // With no file in the cache, query returns an empty cursor rather than null.
        try (Cursor none = resolver.query(apk, null, null, null, null)) {
            assertEquals("sem download, nada", 0, none.getCount());
        }
        // Three bytes at the name the provider serves from the cache directory.
        Files.write(new File(context.getCacheDir(), "studio-update.apk").toPath(),
                "apk".getBytes(StandardCharsets.UTF_8));
        try (InputStream in = resolver.openInputStream(apk)) {
            assertEquals("apk", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(UpdateApkProvider.MIME, resolver.getType(apk));
        try (Cursor row = resolver.query(apk, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Column 0 holds the display name and column 1 the size, 3 bytes as written.
            assertEquals("Studio Pro Newtime.apk", row.getString(0));
            assertEquals(3L, row.getLong(1));
        }
        // Every write mode must be refused, so the file is only served read-only.
        for (String mode : new String[] {"w", "rw", "wt", "rwt"}) refused(resolver, apk, mode);
        // A path below the file, a file below another folder, another file name and a climb out of
        // the cache: each must be refused, have no type and return no rows.
        for (String path : new String[] {"studio-update.apk/x", "x/studio-update.apk", "session.zip",
                "../files/session.zip"}) {
            Uri other = Uri.parse("content://com.bratetra.studiopro.updates/" + path);
            refused(resolver, other, "r");
            assertNull(resolver.getType(other));
            try (Cursor none = resolver.query(other, null, null, null, null)) {
                assertEquals(0, none.getCount());
            }
        }
    }

    /**
     * Passes only when FileNotFoundException is thrown; any other exception becomes an
     * AssertionError with that cause, and a descriptor that does open is closed before the test
     * fails with the URI and mode.
     */
    private static void refused(ContentResolver resolver, Uri uri, String mode) {
        try {
            resolver.openFileDescriptor(uri, mode).close();
        } catch (FileNotFoundException expected) {
            return;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(uri + " " + mode + " foi aberto");
    }
}
