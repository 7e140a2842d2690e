package app.zalvario.codes;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.activity.ComponentActivity;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Lets the store open with a fingerprint.
 * The 256-bit store key is encrypted under an Android Keystore key
 * that can only be used after a strong biometric authentication.
 *
 * The saved entry has two parts: the GCM IV and the wrapped key, joined by a
 * colon. A key wiped by a new enrollment raises KeyPermanentlyInvalidatedException
 * on use, and that is reported as "changed" so the page can tell the person
 * why the fingerprint has stopped working.
 */
final class FingerprintLock {

    private static final String PREFS = "zalvario-codes";
    private static final String PREF = "finger";
    private static final String ALIAS = "zalvario-codes-finger-wrap";

    /** Hands the page the answer to a call it made. */
    interface Answer { void post(String json); }

    private final ComponentActivity activity;
    private final Executor io, main;
    private CancellationSignal showing;

    FingerprintLock(ComponentActivity activity, Executor io, Executor main) {
        this.activity = activity;
        this.io = io;
        this.main = main;
    }

    /** A fingerprint can be read only when this is true. */
    static boolean available(Context c) {
        BiometricManager bm = c.getSystemService(BiometricManager.class);
        return bm != null && bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    boolean kept() {
        return prefs().getString(PREF, null) != null;
    }

    String can() {
        try {
            return new JSONObject().put("type", "finger-can")
                    .put("can", available(activity)).put("kept", kept()).toString();
        } catch (Exception e) {
            // If building the JSON fails, the page gets "{}" rather than an exception.
            return "{}";
        }
    }

    /**
     * Keeps the store key under a fingerprint. keyB64 is the store key the
     * password already opened; the prompt must succeed before it is wrapped
     * and written down.
     */
    void set(String keyB64, String title, String subtitle, String negative, final Answer answer) {
        if (showing != null || !available(activity)) {
            answer.post(result("finger-set", null, false, showing != null ? "busy" : "unavailable"));
            return;
        }
        // Busy from here, so a second call is refused while the key is still being made.
        showing = new CancellationSignal();
        // The key and its cipher are made off the main thread, then the prompt
        // is raised on the main thread with the Cipher already built.
        io.execute(() -> {
            final Cipher cipher;
            boolean replacing = false;
            try {
                // A null key decodes from "" to 0 bytes and is reported as "error".
                byte[] key = Base64.decode(keyB64 == null ? "" : keyB64, Base64.NO_WRAP);
                // The store key must be exactly 32 bytes. This copy is only checked and then
                // wiped. A fresh copy is decoded after the prompt succeeds, so it is not held in
                // memory while the prompt is showing.
                if (key.length != 32) throw new IllegalArgumentException("not a key");
                Arrays.fill(key, (byte) 0);
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // newKey replaces any earlier key under ALIAS, so an entry kept before now cannot
                // be opened. That is why every failure after this point calls forget().
                replacing = true;
                cipher.init(Cipher.ENCRYPT_MODE, newKey());
            } catch (Exception e) {
                if (replacing) forget();
                main.execute(() -> { showing = null; answer.post(result("finger-set", null, false, "error")); });
                return;
            }
            // The Cipher is initialised but cannot encrypt yet: with a zero timeout, the key works
            // only through the CryptoObject that this prompt's successful match hands back.
            main.execute(() -> prompt(cipher, title, subtitle, negative, new Done() {
                @Override public void ok(Cipher done) {
                    byte[] key = Base64.decode(keyB64, Base64.NO_WRAP);
                    try {
                        // The keystore chose the IV when the cipher was initialised, so getIV() is
                        // read only after doFinal.
                        byte[] wrapped = done.doFinal(key);
                        String stored = Base64.encodeToString(done.getIV(), Base64.NO_WRAP)
                                + ":" + Base64.encodeToString(wrapped, Base64.NO_WRAP);
                        // .commit() reports whether the entry was really
                        // written, so a failed write is reported and not assumed.
                        if (!prefs().edit().putString(PREF, stored).commit()) {
                            throw new IllegalStateException("not kept");
                        }
                        answer.post(result("finger-set", null, true, ""));
                    } catch (Exception e) {
                        forget();
                        answer.post(result("finger-set", null, false, "error"));
                    } finally {
                        // The key bytes are wiped whether the write succeeded or threw.
                        Arrays.fill(key, (byte) 0);
                    }
                }
                @Override public void no(String why) {
                    forget();
                    answer.post(result("finger-set", null, false, why));
                }
            }));
        });
    }

    /**
     * Reads the kept store key back with a fingerprint. The key never crosses
     * into the page as key material until the cipher has actually decrypted,
     * which only happens once the fingerprint has been accepted.
     */
    void get(String title, String subtitle, String negative, final Answer answer) {
        final String entry = prefs().getString(PREF, null);
        // The order sets the precedence: no entry gives "gone" before a busy prompt, and a busy
        // prompt comes before the sensor check.
        if (entry == null) { answer.post(result("finger", null, false, "gone")); return; }
        if (showing != null) { answer.post(result("finger", null, false, "busy")); return; }
        if (!available(activity)) {
            // Tells a change of fingerprints apart from the sensor simply
            // being down, so the page can say which it was.
            boolean changed = noneEnrolled();
            // With no strong fingerprint enrolled, the keystore key cannot be used, so the entry
            // is cleared and "changed" is reported.
            if (changed) forget();
            answer.post(result("finger", null, false, changed ? "changed" : "unavailable"));
            return;
        }
        // Busy from here, so a second call is refused while the key is still being loaded.
        showing = new CancellationSignal();
        io.execute(() -> {
            final byte[] iv, sealed;
            final Cipher cipher;
            try {
                // A limit of 2 keeps any further colon inside the wrapped part. An entry with no
                // colon, including an empty one, is treated as damaged.
                String[] parts = entry.split(":", 2);
                if (parts.length != 2) throw new IllegalStateException("damaged");
                iv = Base64.decode(parts[0], Base64.NO_WRAP);
                sealed = Base64.decode(parts[1], Base64.NO_WRAP);
                Key key = keyStore().getKey(ALIAS, null);
                if (!(key instanceof SecretKey)) throw new IllegalStateException("no key");
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length must match the one used when sealing. If it differs,
                // doFinal fails and the entry is dropped as "gone".
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            } catch (Exception e) {
                // Only an invalidated key counts as "changed". A damaged entry or a missing key is
                // "gone", and both clear the entry.
                String why = (e instanceof KeyPermanentlyInvalidatedException)
                        ? "changed" : "gone";
                forget();
                main.execute(() -> { showing = null; answer.post(result("finger", null, false, why)); });
                return;
            }
            main.execute(() -> prompt(cipher, title, subtitle, negative, new Done() {
                @Override public void ok(Cipher done) {
                    byte[] plain = null;
                    try {
                        plain = done.doFinal(sealed);
                        answer.post(result("finger", Base64.encodeToString(plain, Base64.NO_WRAP), true, ""));
                    } catch (Exception e) {
                        forget();
                        answer.post(result("finger", null, false, "gone"));
                    } finally {
                        // The decrypted bytes are zeroed on every path, whether or not posting the
                        // answer succeeded.
                        if (plain != null) Arrays.fill(plain, (byte) 0);
                    }
                }
                @Override public void no(String why) {
                    // A cancel or a passing outage keeps the entry so the fingerprint can be tried
                    // again. Lockout, "changed" and "gone" drop it.
                    if (!"cancel".equals(why) && !"unavailable".equals(why)) forget();
                    answer.post(result("finger", null, false, why));
                }
            }));
        });
    }

    void forget() {
        // Best effort: the commit result is ignored, and keystore errors are swallowed, so
        // forget() never throws from those steps.
        prefs().edit().remove(PREF).commit();
        try { keyStore().deleteEntry(ALIAS); } catch (Exception e) { }
    }

    private interface Done { void ok(Cipher c); void no(String why); }

    private void prompt(Cipher cipher, String title, String subtitle, String negative, final Done done) {
        CancellationSignal cancel = new CancellationSignal();
        // While non-null, a prompt is up or being readied. Every exit path, including the negative
        // button and a failed start, clears it before calling done.
        showing = cancel;
        Executor exec = activity.getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(words(title, "Unlock"))
                .setSubtitle(words(subtitle, "Touch the fingerprint sensor"))
                .setNegativeButton(words(negative, "Use the password"), exec,
                        (dialog, which) -> { showing = null; done.no("cancel"); })
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                // No extra confirmation step after a match.
                .setConfirmationRequired(false)
                .build();
        // A prompt that cannot be started is reported as unavailable, not thrown.
        try {
            prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), cancel, exec,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            showing = null;
                            // The key is only usable once the fingerprint that
                            // has just been accepted has unlocked it.
                            BiometricPrompt.CryptoObject o = r.getCryptoObject();
                            // A match that hands back no cipher is treated as "gone", because
                            // nothing can be decrypted without it.
                            if (o == null || o.getCipher() == null) done.no("gone");
                            else done.ok(o.getCipher());
                        }
                        @Override public void onAuthenticationError(int code, CharSequence message) {
                            showing = null;
                            done.no(whyOf(code));
                        }
                    });
        } catch (RuntimeException e) {
            showing = null;
            done.no("unavailable");
        }
    }

    /** Maps a prompt error code to the reason the page shows as-is. */
    static String whyOf(int code) {
        switch (code) {
            // A timeout counts as a cancel, so get keeps the entry.
            case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                return "cancel";
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                return "lockout";
            // No enrolled fingerprints maps to "changed", so get drops the entry.
            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                return "changed";
            default:
                return "unavailable";
        }
    }

    private boolean noneEnrolled() {
        BiometricManager bm = activity.getSystemService(BiometricManager.class);
        return bm != null
                && bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    /** A fresh key, invalidated whenever the set of fingerprints changes. */
    private static SecretKey newKey() throws Exception {
        KeyStore ks = keyStore();
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                // Opened by the fingerprint alone, and wiped by a new one.
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                .setInvalidatedByBiometricEnrollment(true)
                .build());
        return gen.generateKey();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The prompt shows what it is given verbatim, so it is cleaned here. */
    private static String words(String s, String fallback) {
        if (s == null) return fallback;
        // Control characters become spaces, the text is trimmed and then cut to 80 chars. For
        // example, "Unlock\n" gives "Unlock", and a blank string falls back to the default.
        String t = s.replaceAll("\\p{Cntrl}", " ").trim();
        if (t.isEmpty()) return fallback;
        return t.length() > 80 ? t.substring(0, 80) : t;
    }

    private static String result(String type, String key, boolean ok, String why) {
        try {
            JSONObject o = new JSONObject().put("type", type);
            // "finger" answers carry "key", which is JSON null on failure. Other types carry "ok"
            // instead. For example, a good set gives {"type":"finger-set","ok":true}.
            if ("finger".equals(type)) o.put("key", key == null ? JSONObject.NULL : key);
            else o.put("ok", ok);
            // An empty reason is left out rather than sent as "why":"".
            if (why != null && !why.isEmpty()) o.put("why", why);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
