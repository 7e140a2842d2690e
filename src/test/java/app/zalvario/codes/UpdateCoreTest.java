/*
 * Tests UpdateCore against a local UpdateServer: fetch must accept only this app's manifest signed
 * by the server's key, and download must keep only an apk whose hash matches, with kept and clean
 * managing the cache folder.
 */
package app.zalvario.codes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateCoreTest {

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final UpdateServer server = new UpdateServer();
    private final UpdateCore core = new UpdateCore();
    /**
     * These bytes are only hashed, never installed, so any content works.
     */
    private final byte[] apk = "an apk".getBytes(StandardCharsets.UTF_8);

    /**
     * The constructor declares Exception because a field initialiser throws checked exceptions,
     * which Java allows only when every constructor declares them.
     */
    public UpdateCoreTest() throws Exception {}

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void fetchTakesOnlyThisAppsManifestSignedByTheKey() throws Exception {
        PrivateKey ours = server.keys.getPrivate();
        server.publish(apk, "zalvario-codes", "1.1", 2, ours);
        UpdateCore.Manifest m = core.fetch(server.url(), server.keys.getPublic(), "zalvario-codes");
        assertEquals("1.1", m.version);
        assertEquals("Version 1.1", m.note);
        assertEquals(2, m.android.versionCode);
        // The apk's url resolves relative to latest.txt, so update.apk sits in the same place.
        assertEquals(server.url().replace("latest.txt", "update.apk"), m.android.url.toString());

        // A valid signature with another app name is still refused.
        server.publish(apk, "another-app", "1.1", 2, ours);
        assertThrows(UpdateCore.Refused.class,
                () -> core.fetch(server.url(), server.keys.getPublic(), "zalvario-codes"));
        KeyPairGenerator other = KeyPairGenerator.getInstance("EC");
        other.initialize(256);
        // A fresh key that fetch does not trust makes the signature check fail.
        server.publish(apk, "zalvario-codes", "1.1", 2, other.generateKeyPair().getPrivate());
        assertThrows(UpdateCore.Refused.class,
                () -> core.fetch(server.url(), server.keys.getPublic(), "zalvario-codes"));
    }

    @Test
    public void downloadKeepsOnlyAWholeApk() throws Exception {
        File folder = new File(temp.getRoot(), "updates");
        server.publish(apk, "zalvario-codes", "1.1", 2, server.keys.getPrivate());
        UpdateCore.Manifest m = core.fetch(server.url(), server.keys.getPublic(), "zalvario-codes");
        // Nothing is cached yet; kept gives null without hashing, even though the folder does not
        // exist.
        assertNull(UpdateCore.kept(m, "android", folder));

        File got = core.download(m, "android", folder);
        assertArrayEquals(apk, Files.readAllBytes(got.toPath()));
        assertEquals(got, UpdateCore.kept(m, "android", folder));
        File stale = new File(folder, "old.apk");
        Files.write(stale.toPath(), apk);
        // clean removes the stray old.apk and leaves only the file named by its hash.
        UpdateCore.clean(folder, got);
        assertArrayEquals(new File[] {got}, folder.listFiles());

        // Overwriting the cached file changes its hash, so kept treats it as absent.
        Files.write(got.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        assertNull(UpdateCore.kept(m, "android", folder));
        UpdateCore.clean(folder, null);
        // The server now serves bytes that do not match the manifest's hash; download refuses
        // them, and its finally leaves the folder empty.
        server.apk = "tampered".getBytes(StandardCharsets.UTF_8);
        assertThrows(UpdateCore.Refused.class, () -> core.download(m, "android", folder));
        assertEquals(0, folder.listFiles().length);
    }
}
