/*
 * Robolectric tests that drive the started activity with the same JSON messages the page posts and
 * compare its replies: saving a document, copying a code, keeping the device and fingerprint keys,
 * the backup folder and the update flow. Each test starts a fresh local UpdateServer, publishes
 * the built apk to it, and starts the app through RunApp with a temporary folder. Replies come
 * back as lists because one request can answer with several messages, and the intents the app
 * starts are collected so the update tests can check what reached the installer.
 */
package app.zalvario.codes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job as the page asks it of the started app, then the update rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private static final String KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";
    /**
     * The update replies expected here: the running app reports 1.0 and the published manifest 1.1
     * with its note; DOWNLOADING carries no latest, and an install error names its step in during.
     */
    private static final String AVAILABLE = "{'type':'update','state':'available','current':'1.0','latest':'1.1','note':'Version 1.1'}";
    private static final String DOWNLOADING = "{'type':'update','state':'downloading','current':'1.0'}";
    private static final String READY = "{'type':'update','state':'ready','current':'1.0','latest':'1.1','note':'Version 1.1'}";
    private static final String INSTALL_ERROR = "{'type':'update','state':'error','current':'1.0','during':'install'}";

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private UpdateServer server;
    private MainActivity activity;
    /**
     * RunApp.post adds each intent the app starts to this list; only the update tests read it.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new UpdateServer();
        // Published before the app starts, so the first update check in these tests finds version
        // 1.1.
        RunApp.publish(server, new File("target/update.apk"));
        activity = RunApp.start(temp.getRoot(), server);
    }

    @After
    public void stop() {
        server.close();
    }

    /** Single quotes stand for double ones, so that the JSON here reads plainly. */
    private static List<String> json(String... messages) {
        List<String> out = new ArrayList<>();
        // Only the quote character is swapped, so a message whose text contains an apostrophe
        // cannot be written this way.
        for (String m : messages) out.add(m.replace('\'', '"'));
        return out;
    }

    private List<String> post(String message) throws Exception {
        return RunApp.post(activity, message.replace('\'', '"'), started);
    }

    private void minutePasses() {
        // Advances the main looper's clock by sixty seconds and runs everything that falls due,
        // which is long enough for a copied code to be cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    @Test
    public void saveWritesTheTextToThePickedDocument() throws Exception {
        assertEquals(json("{'type':'saved','ok':true}"),
                post("{'type':'save','name':'codes.txt','mime':'text/plain','text':'the codes'}"));
        assertEquals("the codes", Files.readString(new File(temp.getRoot(), "codes.txt").toPath()));
        // A save without text is answered with ok false.
        assertEquals(json("{'type':'saved','ok':false}"), post("{'type':'save','name':'empty.txt'}"));
    }

    @Test
    public void copyIsClearedAfterAMinuteUnlessAnotherAppReplacedIt() throws Exception {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(json("{'type':'copied','ok':true}"), post("{'type':'copy','text':'123456'}"));
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("123456", clip.getItemAt(0).getText().toString());
        assertEquals("ZALVARIO Codes", clip.getDescription().getLabel().toString());
        // The clip carries the sensitive-content extra, which Android uses to hide the clipboard
        // preview.
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
        minutePasses();
        assertFalse(clipboard.hasPrimaryClip());

        // Second round: a clip that another app sets before the minute is up must survive, so
        // clearing may remove only the app's own clip.
        post("{'type':'copy','text':'123456'}");
        clipboard.setPrimaryClip(ClipData.newPlainText("another app", "theirs"));
        minutePasses();
        assertEquals("theirs", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceKeyIsKeptUntilForgotten() throws Exception {
        assertEquals(json("{'type':'device-set','ok':true}"), post("{'type':'device-set','key':'" + KEY + "'}"));
        assertEquals(json("{'type':'device','key':'" + KEY + "'}"), post("{'type':'device-get'}"));
        assertEquals(json("{'type':'device-forgotten','ok':true}"), post("{'type':'device-forget'}"));
        assertEquals(json("{'type':'device','key':null}"), post("{'type':'device-get'}"));
        // A key string of a different length is refused.
        assertEquals(json("{'type':'device-set','ok':false}"),
                post("{'type':'device-set','key':'AAECAwQFBgcICQoLDA0ODw=='}"));
    }

    @Test
    public void fingerprintOpensTheKeptKeyAndLockoutDropsIt() throws Exception {
        assertEquals(json("{'type':'finger-set','ok':true}"), post("{'type':'finger-set','key':'" + KEY + "'}"));
        assertEquals(json("{'type':'finger','key':'" + KEY + "'}"), post("{'type':'finger-get'}"));
        // The sensor shadow reads nextError once and resets it, so only the next prompt fails with
        // this code.
        FingerprintSensor.nextError = BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED;
        assertEquals(json("{'type':'finger','key':null,'why':'cancel'}"), post("{'type':'finger-get'}"));
        FingerprintSensor.nextError = BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT;
        assertEquals(json("{'type':'finger','key':null,'why':'lockout'}"), post("{'type':'finger-get'}"));
        // After a lockout, the key is no longer kept, while the sensor still counts as usable.
        assertEquals(json("{'type':'finger-can','can':true,'kept':false}"), post("{'type':'finger-can'}"));

        // A second set while the first is still making its key is refused, not run alongside.
        FingerprintLock lock = new FingerprintLock(activity, Executors.newSingleThreadExecutor(), activity.getMainExecutor());
        List<String> answers = new ArrayList<>();
        lock.set(KEY, null, null, null, answers::add);
        lock.set(KEY, null, null, null, answers::add);
        assertEquals(json("{'type':'finger-set','ok':false,'why':'busy'}"), answers);
    }

    @Test
    public void backupFolderKeepsTheNewestTenSealedBackups() throws Exception {
        File folder = temp.getRoot();
        assertEquals(json("{'type':'backup-folder','ok':true,'name':'" + folder.getName() + "'}"),
                post("{'type':'backup-folder'}"));
        // A file that does not carry the backup name pattern, which the pruning must leave alone.
        Files.writeString(new File(folder, "notes.json").toPath(), "not ours");
        List<String> expected = new ArrayList<>();
        for (int day = 1; day <= 12; day++) {
            String name = String.format("khonsu-codes-auto-backup-2026-12-%02d-120000.json", day);
            assertEquals(json("{'type':'backup-written','ok':true}"), post(write(name, RulesTest.SEALED)));
            // Twelve backups are written and ten kept; the two whose names sort first, days 1 and
            // 2, are expected to be pruned.
            if (day > 2) expected.add(name);
        }
        expected.add("notes.json");
        String[] names = folder.list();
        // folder.list has no fixed order, so it is sorted; expected is already in name order
        // because notes.json sorts after the backup names.
        Arrays.sort(names);
        assertArrayEquals(expected.toArray(), names);

        // Writing is refused both for a name outside the backup pattern and for text that is not a
        // sealed backup.
        assertEquals(json("{'type':'backup-written','ok':false}"), post(write("notes.json", RulesTest.SEALED)));
        assertEquals(json("{'type':'backup-written','ok':false}"),
                post(write("khonsu-codes-auto-backup-2026-12-13-120000.json", "{}")));
        assertEquals(json("{'type':'backup-off','ok':true}"), post("{'type':'backup-off'}"));
    }

    private static String write(String name, String text) throws Exception {
        return new JSONObject().put("type", "backup-write").put("name", name).put("text", text).toString();
    }

    @Test
    public void updateIsFoundDownloadedAndHandedToTheInstaller() throws Exception {
        assertEquals(json(AVAILABLE), post("{'type':'update-check'}"));
        // One install request gives two replies, downloading then ready, and exactly one VIEW
        // intent whose data is a content URI from the app's update provider.
        assertEquals(json(DOWNLOADING, READY), post("{'type':'update-install'}"));
        assertEquals(1, started.size());
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertTrue(started.get(0).getData().toString().startsWith("content://app.zalvario.codes.updates/"));
        // The kept apk is reused.
        assertEquals(json(READY), post("{'type':'update-install'}"));

        KeyPairGenerator other = KeyPairGenerator.getInstance("EC");
        other.initialize(256);
        // The same apk republished under a key the app does not hold must make the next check fail
        // with during check.
        server.publish(Files.readAllBytes(new File("target/update.apk").toPath()), "zalvario-codes", "1.1", 2,
                other.generateKeyPair().getPrivate());
        assertEquals(json("{'type':'update','state':'error','current':'1.0','during':'check'}"),
                post("{'type':'update-check'}"));
    }

    @Test
    public void anInstallAskedDuringACheckRunsOnceAfterIt() throws Exception {
        // This check is still running when the install is asked; the expected replies show its
        // AVAILABLE once, then a single download and ready, and only one intent is started.
        AppUpdates.get(activity).ask(false, null);
        assertEquals(json(AVAILABLE, DOWNLOADING, READY), post("{'type':'update-install'}"));
        assertEquals(1, started.size());
    }

    @Test
    public void onlyThisAppsNewerArchiveGoesToTheInstaller() throws Exception {
        // Another package, then this app's own version 1, each under a manifest that says 2.
        for (String apk : new String[] {"target/other.apk", "target/resources.ap_"}) {
            server.publish(Files.readAllBytes(new File(apk).toPath()), "zalvario-codes", "1.1", 2,
                    server.keys.getPrivate());
            assertEquals(json(DOWNLOADING, INSTALL_ERROR), post("{'type':'update-install'}"));
        }
        assertTrue(started.isEmpty());
    }
}
