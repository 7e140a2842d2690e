/*
 * Plain JUnit checks of the static rules behind the jobs: which texts count as sealed backups and
 * which file names as the app's own, how saved names and MIME types are cleaned, and how prompt
 * error codes map to reasons.
 */
package app.zalvario.codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;

import org.junit.Test;

public class RulesTest {

    /** A sealed backup in its plainest form; JobsTest writes it too. */
    static final String SEALED = ("{'kind':'zalvario-codes-backup','app':'zalvario-codes','v':2,"
            + "'wraps':{'password':{}},'data':{'ct':'AA==','iv':'AA=='}}").replace('\'', '"');

    @Test
    public void onlySealedBackupsUnderOurOwnNamePass() {
        String good = SEALED;
        assertTrue(BackupFolder.isSealedBackup(good));
        // Each case from here on changes one part of the good backup and must fail: the kind, the
        // app, the version, the wrap's name, or ct given as a number.
        assertFalse(BackupFolder.isSealedBackup(good.replace("zalvario-codes-backup", "notes")));
        assertFalse(BackupFolder.isSealedBackup(good.replace("\"app\":\"zalvario-codes\"", "\"app\":\"other\"")));
        assertFalse(BackupFolder.isSealedBackup(good.replace("\"v\":2", "\"v\":1")));
        assertFalse(BackupFolder.isSealedBackup(good.replace("password", "passcode")));
        // An extra device or finger wrap beside password also fails, so password has to be the
        // only wrap.
        assertFalse(BackupFolder.isSealedBackup(good.replace("{\"password\":{}}", "{\"password\":{},\"device\":{}}")));
        assertFalse(BackupFolder.isSealedBackup(good.replace("{\"password\":{}}", "{\"password\":{},\"finger\":{}}")));
        assertFalse(BackupFolder.isSealedBackup(good.replace("\"ct\":\"AA==\"", "\"ct\":7")));

        assertTrue(BackupFolder.isOwnName("khonsu-codes-auto-backup-2026-12-16-120000.json"));
        // The time part must have six digits; a leading ../ is refused, and so is null.
        assertFalse(BackupFolder.isOwnName("khonsu-codes-auto-backup-2026-12-16-1200.json"));
        assertFalse(BackupFolder.isOwnName("../khonsu-codes-auto-backup-2026-12-16-120000.json"));
        assertFalse(BackupFolder.isOwnName(null));
    }

    @Test
    public void savedNamesAndTypesAreCleaned() {
        // A slash or colon becomes an underscore; a leading dot or null falls back to the default
        // backup name.
        assertEquals("a_b_c.json", ZalvarioCodesBridge.cleanName("a/b:c.json"));
        assertEquals("zalvario-codes-backup.json", ZalvarioCodesBridge.cleanName(".hidden"));
        assertEquals("zalvario-codes-backup.json", ZalvarioCodesBridge.cleanName(null));
        String longName = "x".repeat(125) + ".json";
        // A 130-character name comes back as its last 120 characters, so the .json ending survives
        // the cut.
        assertEquals(longName.substring(10), ZalvarioCodesBridge.cleanName(longName));

        assertEquals("text/plain", ZalvarioCodesBridge.cleanMime("text/plain"));
        // A type with parameters is not accepted as text/plain and falls back to application/json,
        // the same as null.
        assertEquals("application/json", ZalvarioCodesBridge.cleanMime("text/plain; charset=utf-8"));
        assertEquals("application/json", ZalvarioCodesBridge.cleanMime(null));
    }

    @Test
    public void promptErrorsMapToTheirReasons() {
        // Several codes share a reason: a timeout counts as cancel, a permanent lockout as
        // lockout, and no enrolled fingerprints as changed.
        assertEquals("cancel", FingerprintLock.whyOf(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT));
        assertEquals("lockout", FingerprintLock.whyOf(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT));
        assertEquals("changed", FingerprintLock.whyOf(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS));
        assertEquals("unavailable", FingerprintLock.whyOf(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE));
    }
}
