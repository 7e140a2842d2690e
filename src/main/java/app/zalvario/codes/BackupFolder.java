/*
 * Lets the page pick one document tree, keeps a persistable read/write grant on it and writes
 * backups into it. pick launches the system tree picker; onTree takes the grant, releases any
 * previous tree and stores the URI in shared preferences, and off releases and forgets it. write
 * checks the name with isOwnName and the content with isSealedBackup before creating the document,
 * then trims the folder to its newest KEEP matching files. pending links a picker launch to its
 * result, so only one picker is open at a time.
 */
package app.zalvario.codes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * "Keep backups in a folder": holds a persistable read/write grant on one
 * user-picked tree, writes only sealed backups under our own file name
 * pattern there, and caps the folder at the newest {@link #KEEP} of them.
 * Deletions only ever touch files matching our own name pattern.
 *
 * Content resolver work runs on the IO executor; answers are posted back on
 * the main executor.
 */
final class BackupFolder {

    /**
     * keepNewest deletes the oldest matching files beyond this count.
     */
    static final int KEEP = 10;

    private static final String PREFS = "zalvario-codes";
    private static final String TREE_PREF = "backup-tree";
    private static final int TREE_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * The digit groups are fixed width, so plain string order of matching names is the time order
     * keepNewest relies on.
     */
    private static final Pattern OWN = Pattern.compile(
            "^khonsu-codes-auto-backup-\\d{4}-\\d{2}-\\d{2}-\\d{6}\\.json$");

    /**
     * Receives a JSON reply; picker refusals call it directly on the caller's thread, while
     * everything else calls it through the main executor.
     */
    interface Answer { void post(String reply); }

    private final ComponentActivity activity;
    private final Executor io;
    private final Executor main;
    private final ActivityResultLauncher<Intent> pickTree;
    private Answer pending;

    BackupFolder(ComponentActivity activity, Executor io, Executor main) {
        this.activity = activity;
        this.io = io;
        this.main = main;
        // AndroidX requires this registration before the activity is started, so the object has to
        // be built while the activity is being created.
        this.pickTree = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onTree);
    }

    /** Only our own backup file names. */
    static boolean isOwnName(String name) {
        return name != null && OWN.matcher(name).matches();
    }

    /** Cheap shape check so arbitrary text can't ride in under our name. */
    static boolean isSealedBackup(String content) {
        // Rejects null, empty, or text longer than 33,554,432 characters before any parsing.
        if (content == null || content.isEmpty() || content.length() > 32 * 1024 * 1024) return false;
        try {
            JSONObject json = new JSONObject(content);
            if (!"zalvario-codes-backup".equals(json.optString("kind"))) return false;
            if (!"zalvario-codes".equals(json.optString("app"))) return false;
            // optInt returns 0 when "v" is missing, so a backup without a version fails here.
            if (json.optInt("v") != 2) return false;
            JSONObject wraps = json.optJSONObject("wraps");
            JSONObject data = json.optJSONObject("data");
            // Requires a password wrap, rules out device and finger wraps, and requires ct and iv
            // to be strings.
            return wraps != null && data != null
                    && wraps.optJSONObject("password") != null
                    && !wraps.has("device") && !wraps.has("finger")
                    && data.opt("ct") instanceof String
                    && data.opt("iv") instanceof String;
        } catch (Exception not) {
            return false;
        }
    }

    void pick(Answer answer) {
        // A second pick while the picker is open is refused at once with ok false.
        if (pending != null) {
            answer.post(reply("backup-folder", false, null));
            return;
        }
        // The persistable flag is what allows takePersistableUriPermission in onTree to succeed.
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(TREE_FLAGS | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        pending = answer;
        try {
            pickTree.launch(open);
        } catch (ActivityNotFoundException noPicker) {
            pending = null;
            answer.post(reply("backup-folder", false, null));
        }
    }

    private void onTree(ActivityResult result) {
        Answer answer = pending;
        // Cleared first so a new pick can start; if no pick is waiting, the result is ignored.
        pending = null;
        Intent data = result.getData();
        Uri tree = result.getResultCode() == Activity.RESULT_OK && data != null
                ? data.getData() : null;
        if (answer == null) return;
        if (tree == null) {
            answer.post(reply("backup-folder", false, null));
            return;
        }
        io.execute(() -> {
            String name = null;
            try {
                // The grant is taken before the URI is stored, and a false commit turns the whole
                // step into an ok false reply.
                activity.getContentResolver().takePersistableUriPermission(tree, TREE_FLAGS);
                // One folder at a time: let go of the previous one.
                Uri previous = savedTree();
                if (previous != null && !previous.equals(tree)) release(previous);
                if (!prefs().edit().putString(TREE_PREF, tree.toString()).commit()) {
                    throw new IllegalStateException("not kept");
                }
                // Gives "" when the folder name can't be read; "" is not null, so the reply still
                // says ok true.
                name = displayName(tree);
            } catch (Exception refused) {
                name = null;
            }
            String reply = reply("backup-folder", name != null, name);
            main.execute(() -> answer.post(reply));
        });
    }

    void off(Answer answer) {
        // Resolver and preference work stays on io; the release errors are swallowed inside
        // release.
        io.execute(() -> {
            boolean ok;
            try {
                Uri tree = savedTree();
                if (tree != null) release(tree);
                prefs().edit().remove(TREE_PREF).commit();
                ok = true;
            } catch (Exception gone) {
                ok = false;
            }
            String reply = reply("backup-off", ok, null);
            main.execute(() -> answer.post(reply));
        });
    }

    void write(String name, String content, Answer answer) {
        io.execute(() -> {
            boolean ok;
            try {
                ok = writeNow(name, content);
            } catch (Exception failed) {
                ok = false;
            }
            String reply = reply("backup-written", ok, null);
            main.execute(() -> answer.post(reply));
        });
    }

    private boolean writeNow(String name, String content) throws Exception {
        Uri tree = savedTree();
        // Returns false without touching the folder when no tree is saved, the name isn't ours or
        // the content fails the shape check.
        if (tree == null || !isOwnName(name) || !isSealedBackup(content)) return false;
        ContentResolver resolver = activity.getContentResolver();
        Uri folder = DocumentsContract.buildDocumentUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
        Uri child = DocumentsContract.createDocument(resolver, folder, "application/json", name);
        if (child == null) return false;
        // If writing fails, the half-written document is deleted and the result is false.
        try (OutputStream out = resolver.openOutputStream(child, "w")) {
            if (out == null) throw new IllegalStateException("no stream");
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try { DocumentsContract.deleteDocument(resolver, child); } catch (Exception ignore) {}
            return false;
        }
        // Cap the folder at our newest few: file names sort by their own time.
        try { keepNewest(resolver, tree); } catch (Exception ignore) {}
        return true;
    }

    private static void keepNewest(ContentResolver resolver, Uri tree) throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
        List<String[]> own = new ArrayList<>(); // [name, documentId]
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                String label = cursor.getString(1);
                // Only names matching OWN are collected, so other files in the folder are never
                // deleted.
                if (id != null && isOwnName(label)) own.add(new String[]{label, id});
            }
        }
        Collections.sort(own, (a, b) -> a[0].compareTo(b[0]));
        // Example: 12 own files sorted oldest first delete indexes 0 and 1, leaving 10; with KEEP
        // or fewer files the bound is not positive and nothing is deleted.
        for (int i = 0; i < own.size() - KEEP; i++) {
            DocumentsContract.deleteDocument(resolver,
                    DocumentsContract.buildDocumentUriUsingTree(tree, own.get(i)[1]));
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Uri savedTree() {
        String raw = prefs().getString(TREE_PREF, null);
        // Null when no folder was ever picked or after off removed the preference.
        return raw == null ? null : Uri.parse(raw);
    }

    private void release(Uri tree) {
        try {
            activity.getContentResolver().releasePersistableUriPermission(tree, TREE_FLAGS);
        } catch (Exception ignore) {}
    }

    private String displayName(Uri tree) {
        Uri root = DocumentsContract.buildDocumentUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = activity.getContentResolver().query(root,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            // Any lookup failure falls through to "", which onTree still treats as success.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception ignore) {}
        return "";
    }

    /**
     * Example: reply("backup-folder", true, "Docs") gives
     * {"type":"backup-folder","ok":true,"name":"Docs"}; "{}" is returned if building fails.
     */
    private static String reply(String type, boolean ok, String name) {
        try {
            JSONObject json = new JSONObject().put("type", type).put("ok", ok);
            if (name != null) json.put("name", name);
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
