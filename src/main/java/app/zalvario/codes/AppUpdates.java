/*
 * Runs an update check or an install on one background thread and reports each outcome to the page
 * as a JSON message of type "update". ask either starts a job or, while one runs, queues a single
 * install behind a running check; start reads the installed version on the calling thread and
 * hands runCheck or runInstall to the worker. The worker fetches the manifest through UpdateCore
 * and posts every result to the main looper. There finish clears the busy flags and then either
 * starts the queued install or drops the reply proxy. The worker never touches busy,
 * installWaiting or reply directly, only through main.post.
 */
package app.zalvario.codes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.webkit.JavaScriptReplyProxy;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app updates: checks the update manifest, downloads the apk and hands it
 * to the system installer. Progress and results go back to the page as JSON
 * text over the reply proxy it posted with.
 */
final class AppUpdates {

    static final String AUTHORITY = "app.zalvario.codes.updates";
    private static final String FOLDER = "updates";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Created lazily and shared by all callers, since get is synchronized; it holds the
     * application context, so no activity is kept alive, and passes a null key so key() falls back
     * to UpdateCore.releaseKey().
     */
    private static AppUpdates one;

    static synchronized AppUpdates get(Context context) {
        if (one == null) {
            one = new AppUpdates(context.getApplicationContext(), new UpdateCore(),
                    "https://raw.githubusercontent.com/example-user/ZALVARIO-Apps/main/codes/latest.txt", null);
        }
        return one;
    }

    /**
     * One worker thread means a check and an install never run at once; being a daemon, it does
     * not keep the process from exiting.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ZalvarioCodes-updates");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());

    private final Context app;
    private final UpdateCore core;
    private final String url;
    private final PublicKey key;

    /**
     * Held weakly so a closed activity can be collected; openInstaller needs a live one to start
     * the installer from.
     */
    private WeakReference<Activity> front = new WeakReference<>(null);
    private JavaScriptReplyProxy reply;
    /**
     * True from start until finish; busyInstalling records whether the running job is an install,
     * and installWaiting queues one install behind a running check.
     */
    private boolean busy;
    private boolean busyInstalling;
    private boolean installWaiting;

    AppUpdates(Context app, UpdateCore core, String url, PublicKey key) {
        this.app = app;
        this.core = core;
        this.url = url;
        this.key = key;
    }

    void inFront(Activity activity) {
        front = new WeakReference<>(activity);
    }

    void leftFront(Activity activity) {
        // Clears only when the leaving activity is the recorded one, so an activity that already
        // came to front is not forgotten.
        if (front.get() == activity) {
            front = new WeakReference<>(null);
        }
    }

    void ask(boolean install, JavaScriptReplyProxy proxy) {
        // Each request replaces the proxy, so results go to the latest caller. Example: during a
        // check, ask(true) sets installWaiting and the install starts when the check finishes; a
        // request during an install is dropped.
        reply = proxy;
        if (busy) {
            if (install && !busyInstalling) {
                installWaiting = true;
            }
            return;
        }
        start(install);
    }

    private void start(boolean install) {
        busy = true;
        busyInstalling = install;
        File folder = new File(app.getCacheDir(), FOLDER);
        long current = myVersionCode();
        String currentName = myVersionName();
        try {
            work.execute(() -> {
                if (install) runInstall(folder, current, currentName);
                else runCheck(folder, current, currentName);
            });
        } catch (RejectedExecutionException raced) {
            // The executor refused the task, so the error is reported at once on this thread and
            // the busy flags are cleared.
            finish(state("error", currentName, null, null, install ? "install" : "check"));
        }
    }

    private PublicKey key() throws GeneralSecurityException {
        // A key given to the constructor takes precedence over the release key.
        return key != null ? key : UpdateCore.releaseKey();
    }

    private void runCheck(File folder, long current, String currentName) {
        String text;
        try {
            UpdateCore.Manifest m = core.fetch(url, key(), "zalvario-codes");
            boolean newer = newer(m, current);
            // Removes cached downloads, keeping only the file kept() finds for the newer version.
            tidy(folder, m, newer);
            text = newer
                    ? state("available", currentName, m.version, m.note, null)
                    : state("latest", currentName, currentName, null, null);
        } catch (Exception gone) {
            // Any failure while fetching or reading the manifest becomes an "error" state with
            // during set to "check".
            text = state("error", currentName, null, null, "check");
        }
        final String result = text;
        main.post(() -> finish(result));
    }

    private void runInstall(File folder, long current, String currentName) {
        try {
            UpdateCore.Manifest m = core.fetch(url, key(), "zalvario-codes");
            if (!newer(m, current)) {
                String latest = state("latest", currentName, currentName, null, null);
                main.post(() -> finish(latest));
                return;
            }
            // Reuses an apk already downloaded for this manifest; otherwise it announces
            // "downloading", empties the folder and downloads.
            File apk = UpdateCore.kept(m, "android", folder);
            if (apk == null) {
                say(state("downloading", currentName, null, null, null));
                UpdateCore.clean(folder, null);
                apk = core.download(m, "android", folder);
            }
            // Only hand over an archive that is this app at exactly the
            // manifest's newer version; anything else is deleted.
            PackageInfo info = app.getPackageManager()
                    .getPackageArchiveInfo(apk.getPath(), 0);
            // -1 when the archive can't be parsed, which the check below rejects. Example:
            // installed 41, manifest 42: an archive at 42 passes, while one at 41 or 43 is
            // deleted.
            long code = info == null ? -1 : PackageInfoCompat.getLongVersionCode(info);
            if (info == null
                    || !app.getPackageName().equals(info.packageName)
                    || code != m.android.versionCode
                    || code <= current) {
                // deleteOnExit is the fallback when the file can't be removed right away.
                if (!apk.delete()) apk.deleteOnExit();
                throw new UpdateCore.Refused("not this app's newer version");
            }
            File keep = apk;
            // The installer has to be started from the main thread through an activity.
            main.post(() -> openInstaller(keep, currentName, m));
        } catch (Exception gone) {
            String text = state("error", currentName, null, null, "install");
            main.post(() -> finish(text));
        }
    }

    private static boolean newer(UpdateCore.Manifest m, long current) {
        // A manifest without an android entry counts as not newer. Example: installed 41, manifest
        // 41 gives false.
        return m.android != null && m.android.versionCode > current;
    }

    private static void tidy(File folder, UpdateCore.Manifest m, boolean newer) {
        try {
            UpdateCore.clean(folder, newer ? UpdateCore.kept(m, "android", folder) : null);
        } catch (IOException | RuntimeException ignore) {}
    }

    private void openInstaller(File apk, String currentName, UpdateCore.Manifest m) {
        Activity activity = front.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            // No window left to start the installer from; the apk stays on disk.
            finish(state("downloaded", currentName, m.version, m.note, null));
            return;
        }
        String text;
        try {
            // A content URI with a read grant lets the installer read a file in the app's private
            // cache; getUriForFile throws IllegalArgumentException if the file lies outside the
            // provider's configured paths.
            Uri uri = FileProvider.getUriForFile(app, AUTHORITY, apk);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            // "ready" means the installer screen was launched, not that the install succeeded.
            text = state("ready", currentName, m.version, m.note, null);
        } catch (ActivityNotFoundException | IllegalArgumentException | SecurityException gone) {
            text = state("error", currentName, null, null, "install");
        }
        finish(text);
    }

    private void finish(String text) {
        // The message is sent before the flags clear; a queued install keeps the same proxy,
        // otherwise the proxy is dropped.
        post(text);
        busy = false;
        busyInstalling = false;
        if (installWaiting) {
            installWaiting = false;
            start(true);
        } else {
            reply = null;
        }
    }

    private void say(String text) {
        main.post(() -> post(text));
    }

    private void post(String text) {
        JavaScriptReplyProxy proxy = reply;
        // text is null only when state failed to build, and then nothing is sent.
        if (proxy != null && text != null) {
            try {
                proxy.postMessage(text);
            } catch (RuntimeException gone) {
                // The channel outlived the page that opened it.
            }
        }
    }

    private long myVersionCode() {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException gone) {
            // Long.MAX_VALUE makes newer() false, so no update is offered when the app's own
            // package info can't be read.
            return Long.MAX_VALUE;
        }
    }

    private String myVersionName() {
        try {
            String name = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException gone) {
            return "";
        }
    }

    /**
     * Optional fields are left out when null. Example: state("latest", "1.2", "1.2", null, null)
     * gives {"type":"update","state":"latest","current":"1.2","latest":"1.2"}.
     */
    private static String state(String state, String current, String latest,
                                String note, String during) {
        try {
            JSONObject json = new JSONObject()
                    .put("type", "update")
                    .put("state", state)
                    .put("current", current);
            if (latest != null) json.put("latest", latest);
            if (note != null) json.put("note", note);
            if (during != null) json.put("during", during);
            return json.toString();
        } catch (JSONException neverForStrings) {
            return null;
        }
    }
}
