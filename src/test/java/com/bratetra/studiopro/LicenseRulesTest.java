/*
 * Tests, under Robolectric, the licence rules of StudioLicense and LicenseReminder: how the trial
 * start, the current time and a proof's expiry pick the access level, which signed proofs
 * readProof accepts, the shape of licence keys, how the saved clock resists being set back across
 * boots, the trial's two-bank limit, and when the renewal notice falls. Proofs are signed with key
 * pairs generated in the test. The stateful tests seed the licence preferences with commit()
 * before building a new StudioLicense, so the constructor reads the seeded values.
 */
package com.bratetra.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the licence jobs: access, proofs, keys, the clock, the trial banks, the notice. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {
    private static final long DAY = StudioLicense.DAY_MS;
    /**
     * A 64-character device id that readProof matches against the payload's device field; a
     * different 64-character id is refused.
     */
    private static final String DEVICE = "ab".repeat(32);

    /**
     * The store name must match the one StudioLicense reads, or the seeded values would go unseen.
     */
    private static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("StudioProLicense", Context.MODE_PRIVATE);
    }

    /** A proof in the server's form, signed with a key pair the test made itself. */
    private static String sign(KeyPair keys, String json) throws Exception {
        // The signature covers the ASCII bytes of the unpadded base64url payload text, not the raw
        // JSON, so verification must hash that same text.
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String payload = url.encodeToString(json.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.US_ASCII));
        return payload + "." + url.encodeToString(signer.sign());
    }

    /**
     * Builds a version 1 JSON object for this app and DEVICE. The extra text starts with a comma
     * and adds fields before the closing brace. With an empty extra the proof has no expiresAt,
     * and readProof must refuse it.
     */
    private static String body(String extra) {
        return "{\"v\":1,\"app\":\"studio-pro\",\"device\":\"" + DEVICE + "\"" + extra + "}";
    }

    @Test
    public void accessIsFullOnlyUnderAValidProofAndTheTrialNeverReopens() {
        // An expiry of -1 means no proof. The trial covers start up to but not including start +
        // TRIAL_MS, so end - 1 gives TRIAL and end gives LOCKED.
        long start = 1_000_000_000_000L;
        long end = start + StudioLicense.TRIAL_MS;
        assertSame(StudioLicense.Access.TRIAL, StudioLicense.accessAt(start, start, -1));
        assertSame(StudioLicense.Access.TRIAL, StudioLicense.accessAt(end - 1, start, -1));
        assertSame(StudioLicense.Access.LOCKED, StudioLicense.accessAt(end, start, -1));
        // FULL needs an expiry strictly after now: end + DAY + 1 unlocks, and an expiry equal to
        // now locks.
        assertSame(StudioLicense.Access.FULL, StudioLicense.accessAt(end + DAY, start, end + DAY + 1));
        assertSame("vencida no instante", StudioLicense.Access.LOCKED, StudioLicense.accessAt(end + DAY, start, end + DAY));
        // The clock is still inside the trial window, but an expired proof yields LOCKED instead
        // of falling back to TRIAL.
        assertSame("licença vencida não reabre o teste",
                StudioLicense.Access.LOCKED, StudioLicense.accessAt(start + DAY, start, start + 1));
    }

    @Test
    public void readProofTakesOnlyThisAppsDevicesSignedProofs() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The second pair signs a proof that must fail verification under the first pair's public
        // key.
        KeyPair keys = generator.generateKeyPair(), other = generator.generateKeyPair();
        // The public key is passed as standard base64 of its encoded form, as readProof expects.
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        long expiry = 2_000_000_000_000L;

        StudioLicense.Proof proof = StudioLicense.readProof(
                sign(keys, body(",\"channel\":\"site\",\"expiresAt\":" + expiry)), DEVICE, key);
        assertEquals(expiry, proof.expiresAt);
        assertTrue(proof.renewable);
        assertEquals("sem canal vale", expiry,
                StudioLicense.readProof(sign(keys, body(",\"expiresAt\":" + expiry)), DEVICE, key).expiresAt);
        // An expiresAt of 0 is read as a fixed expiry, not as zero.
        assertEquals("0 é a validade antiga", 1827975600000L,
                StudioLicense.readProof(sign(keys, body(",\"expiresAt\":0")), DEVICE, key).expiresAt);
        // The review licence is accepted even with expiresAt 1, but it is not renewable.
        assertFalse("a licença de revisão não renova", StudioLicense.readProof(sign(keys,
                body(",\"expiresAt\":1,\"license\":\"studio-pro-play-review\"")), DEVICE, key).renewable);

        String good = sign(keys, body(",\"expiresAt\":" + expiry));
        // The forged payload doubles the expiry. It is spliced with the good signature below to
        // show that the signature is checked against the payload itself.
        String forged = sign(keys, body(",\"expiresAt\":" + 2 * expiry));
        // Refused: null, empty, truncated, three parts, an oversized signature part, the wrong
        // key, the spliced forgery, the play channel, a negative expiry, a missing expiry, another
        // app id, version 2, and a JSON array in place of an object.
        String[] refused = {
            null, "", good.substring(0, 99), good + "." + good.substring(0, 10),
            good.replace(".", "") + "." + "A".repeat(2100),
            sign(other, body(",\"expiresAt\":" + expiry)),
            forged.substring(0, forged.indexOf('.')) + good.substring(good.indexOf('.')),
            sign(keys, body(",\"channel\":\"play\",\"expiresAt\":" + expiry)),
            sign(keys, body(",\"expiresAt\":-5")),
            sign(keys, body("")),
            sign(keys, body(",\"expiresAt\":" + expiry).replace("studio-pro", "studio-lite")),
            sign(keys, body(",\"expiresAt\":" + expiry).replace("\"v\":1", "\"v\":2")),
            sign(keys, "[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27]"),
        };
        for (String text : refused) assertNull(text, StudioLicense.readProof(text, DEVICE, key));
        assertNull("proof de outro aparelho", StudioLicense.readProof(good, "cd".repeat(32), key));
        assertNull("chave que não é chave", StudioLicense.readProof(good, DEVICE, "chave"));

        // The app's own check refuses a proof the test signed, even on this device.
        store().edit().putString("proof", sign(keys, body(",\"expiresAt\":" + expiry))).commit();
        // This is NotSame rather than LOCKED because a new install may still be in its trial.
        assertNotSame(StudioLicense.Access.FULL, new StudioLicense(RuntimeEnvironment.getApplication()).access());
    }

    @Test
    public void keysAreSpnAndFiveGroupsOfEightHexDigits() {
        // normalizeKey trims the key and upper-cases it. validKey itself is case-sensitive, since
        // the first refused key is the same one in lower case.
        assertTrue(StudioLicense.validKey(StudioLicense.normalizeKey(
                "  spn-0123abcd-4567ef01-89ABCDEF-00000000-ffffffff\n")));
        String[] refused = {
            "spn-0123abcd-4567ef01-89abcdef-00000000-ffffffff", "SPN-0123ABCD-4567EF01-89ABCDEF-00000000",
            "SPN-0123ABCD-4567EF01-89ABCDEF-00000000-FFFFFFFF-12345678", "SPN-0123ABCG-4567EF01-89ABCDEF-00000000-FFFFFFFF",
            "SPN-0123ABCD4567EF01-89ABCDEF-00000000-FFFFFFFF-", "SPX-0123ABCD-4567EF01-89ABCDEF-00000000-FFFFFFFF",
            "SPN-0123ABCDE-4567EF0-89ABCDEF-00000000-FFFFFFFF", "SPN-0123ABCD-4567EF01-89ABCDEF-00000000-FFFFFFFF ", "",
        };
        for (String key : refused) assertFalse(key, StudioLicense.validKey(key));
    }

    @Test
    public void theClockNeverGoesBackAcrossRestartsOrWhenTheDeviceClockIsSetBack() {
        Application app = RuntimeEnvironment.getApplication();
        // Trace: the install was 25 days ago and the saved wall clock is 10 days ahead, so now is
        // at least wall + 10 days. That is 35 days after install, which is past the trial, so the
        // result is LOCKED with 0 days left.
        long wall = System.currentTimeMillis();
        // The device clock was set back ten days after the last save: the trial still counts from it.
        store().edit().putLong("first-install", wall - 25 * DAY).putLong("last-wall", wall + 10 * DAY).commit();
        StudioLicense license = new StudioLicense(app);
        long now = license.now();
        assertTrue(now >= wall + 10 * DAY);
        assertSame(StudioLicense.Access.LOCKED, license.access());
        assertEquals(0, license.daysRemaining());
        // After idling 5000 ms, now() must advance by at least the elapsed time, still counting
        // from the saved point.
        Screens.idle(5000);
        assertTrue("segue o tempo decorrido", license.now() >= now + 5000);

        // On the same boot the saved clock moves on by the elapsed time; on another boot it does not.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        long later = wall + 20 * DAY;
        store().edit().putLong("first-install", wall).putLong("last-wall", later)
                .putLong("last-elapsed", SystemClock.elapsedRealtime() - 3000).putInt("clock-boot", 7).commit();
        assertTrue(new StudioLicense(app).now() >= later + 3000);
        // A saved clock-boot of 6 means another boot. The elapsed delta is ignored, so now lands
        // in [later, later + 3000).
        store().edit().putLong("last-wall", later).putLong("last-elapsed", SystemClock.elapsedRealtime() - 3000)
                .putInt("clock-boot", 6).commit();
        StudioLicense otherBoot = new StudioLicense(app);
        assertTrue(otherBoot.now() >= later && otherBoot.now() < later + 3000);
        // Reading the clock writes its point back to last-wall, within a 1000 ms tolerance.
        assertEquals("o ponto salvo guarda o relógio", otherBoot.now(), store().getLong("last-wall", 0), 1000);
        // The install is at wall and now is about wall + 20 days, which leaves 10 trial days.
        assertEquals(10, otherBoot.daysRemaining());
    }

    @Test
    public void theTrialKeepsTwoImportedBanksAndRefusesOthers() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        StudioLicense license = new StudioLicense(app);
        // Accepted trial names are bank-, then 64 lowercase hex digits, then .sf2. A bundled name
        // and upper-case hex both fail that rule.
        File a = new File("bank-" + "a".repeat(64) + ".sf2"), b = new File("bank-" + "0".repeat(64) + ".sf2");
        refuses(license, new File("TimGM6mb.sf2"), "Importe um arquivo SF2 no modo de teste.");
        refuses(license, new File("bank-" + "A".repeat(64) + ".sf2"), "Importe um arquivo SF2 no modo de teste.");
        assertFalse(license.trialContains(a.getName()));
        license.rememberTrialBank(a, "Piano");
        // Importing the same file again keeps one slot and its first title, "Piano", as checked
        // below.
        license.rememberTrialBank(a, "Piano de novo");
        assertTrue(license.trialHasSpace());
        license.rememberTrialBank(b, "Cordas");
        assertFalse(license.trialHasSpace());
        refuses(license, new File("bank-" + "c".repeat(64) + ".sf2"), "Os dois SF2 do teste já foram selecionados.");
        // A new instance must see both banks, so the trial list persists in the store, not just in
        // memory.
        StudioLicense again = new StudioLicense(app);
        assertTrue(again.trialContains(a.getName()) && again.trialContains(b.getName()));
        assertFalse(again.trialContains("TimGM6mb.sf2"));
        assertEquals("Piano", again.trialTitle(0));
        assertEquals("Cordas", again.trialTitle(1));
    }

    /**
     * Expects an IOException with exactly this message; if nothing is thrown, the test fails with
     * the file name.
     */
    private static void refuses(StudioLicense license, File file, String message) {
        try {
            license.rememberTrialBank(file, "x");
            fail(file.getName());
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void theRenewalNoticeComesTenDaysBeforeExpiry() {
        long now = 1_000_000_000_000L;
        // The notice falls 10 days before expiry: 30 days out gives a 20-day delay, 10 or 4 days
        // out gives 0, and an expiry at now or a missing expiry (-1) gives -1.
        assertEquals(20 * DAY, LicenseReminder.delayUntilNotice(now + 30 * DAY, now));
        assertEquals(0, LicenseReminder.delayUntilNotice(now + 10 * DAY, now));
        assertEquals(0, LicenseReminder.delayUntilNotice(now + 4 * DAY, now));
        assertEquals(-1, LicenseReminder.delayUntilNotice(now, now));
        assertEquals("sem prazo", -1, LicenseReminder.delayUntilNotice(-1, now));
    }
}
