package app.zalvario.codes;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The run: starts the real MainActivity under Robolectric with the stand-ins, then plays the
 * page's and the system's part from the file -Dmessages names (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public final class RunApp {

    private static final Uri ORIGIN = Uri.parse("https://appassets.androidplatform.net");

    /** Installs the stand-ins, points AppUpdates at the update server and starts the app. */
    static MainActivity start(File storage, UpdateServer server) {
        KeystoreStub.install();
        FolderDocuments.install(storage);
        FingerprintSensor.nextError = null;
        // FileProvider keeps the first cache folder it saw, and each test gets a new one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(AppUpdates.class, "one", new AppUpdates(
                RuntimeEnvironment.getApplication(), new UpdateCore(), server.url(), server.keys.getPublic()));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Publishes an apk on the update server under the version it carries. */
    static void publish(UpdateServer server, File apk) throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageArchiveInfo(apk.getPath(), 0);
        server.publish(Files.readAllBytes(apk.toPath()), "zalvario-codes", info.versionName,
                info.getLongVersionCode(), server.keys.getPrivate());
    }

    /**
     * Posts a message to the activity's bridge as the page would and returns the replies,
     * answering each picker on the way and adding any other started activity to started. It
     * waits until no reply has come for a second, or 10 s for the first.
     */
    static List<String> post(MainActivity activity, String json, List<Intent> started) throws Exception {
        List<String> replies = new ArrayList<>();
        JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(@NonNull String message) {
                replies.add(message);
            }

            @Override
            public void postMessage(@NonNull byte[] message) {
                replies.add(new String(message, StandardCharsets.UTF_8));
            }
        };
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.bridge.onPostMessage(web, new WebMessageCompat(json), ORIGIN, true, page);
        long now = System.currentTimeMillis(), end = now + 10_000;
        for (int seen = 0; now < end; now = System.currentTimeMillis()) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (!FolderDocuments.answer(activity, i)) started.add(i);
            }
            if (replies.size() > seen) {
                seen = replies.size();
                end = now + 1_000;
            }
            Thread.sleep(20);
        }
        return replies;
    }

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("storage", "target/storage"));
        try (UpdateServer server = new UpdateServer()) {
            publish(server, new File("target/update.apk"));
            MainActivity activity = start(storage, server);
            for (String line : Files.readAllLines(new File(System.getProperty("messages")).toPath())) {
                String[] words = line.trim().split("\\s+", 2);
                switch (words[0]) {
                    case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                    case "focus" -> activity.onWindowFocusChanged(true);
                    case "clipboard" -> {
                        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
                        System.out.println("clipboard: " + (clip == null ? "empty" : clip.getItemAt(0).getText()));
                    }
                    case "sensor" -> FingerprintSensor.nextError = Integer.valueOf(words[1]);
                    case "update" -> publish(server, new File(words[1]));
                    default -> {
                        if (!line.trim().startsWith("{")) continue;
                        System.out.println("> " + line);
                        List<Intent> started = new ArrayList<>();
                        List<String> replies = post(activity, line, started);
                        for (String reply : replies) System.out.println("< " + reply);
                        if (replies.isEmpty()) System.out.println("< (no reply)");
                        for (Intent i : started) {
                            System.out.println("started: " + i.getAction() + " " + i.getData() + " " + i.getType());
                        }
                    }
                }
            }
        }
    }
}
