/*
 * Connects the app's own web page to native Android features: saving text through the system file
 * creator, copying to a clipboard that clears itself, sealing a device key under an Android
 * Keystore key, and passing fingerprint, backup-folder and update requests on to helpers.
 * onPostMessage parses each JSON message and dispatches on its "type"; handlers answer through the
 * message's JavaScriptReplyProxy with a JSON string. Slow work runs on one background thread, and
 * its answers are posted back to the main thread through a Handler. attach must run before the
 * page can send anything; after close, newly submitted background work is rejected and answered
 * negatively.
 */
package app.zalvario.codes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its constructor registers the file-creation launcher, so it must run while the activity may
 * still register for activity results.
 */
final class ZalvarioCodesBridge implements WebViewCompat.WebMessageListener {
	static final String NAME = "ZalvarioCodesAndroid";
	static final String BACKUP_FILE = "zalvario-codes-backup";
	private static final String PREFS = "zalvario-codes", CLIP_LABEL = "ZALVARIO Codes";
	/**
	 * 60 × 1000 = 60000 ms, one minute before a copied text is cleared.
	 */
	private static final long CLIP_LIFETIME_MS = 60L * 1000L;

	private final ComponentActivity activity;
	/**
	 * A single thread runs file writes, deletes and keystore work one at a time, in the order they
	 * were submitted.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ActivityResultLauncher<Intent> createDocument;
	/**
	 * pendingText and pendingReply describe the one save in flight; a non-null pendingReply makes
	 * any second save fail at once.
	 */
	private String pendingText;
	private JavaScriptReplyProxy pendingReply;
	/**
	 * clipStamp is the clipboard's timestamp for our clip (0 if it could not be read); clipSetAt
	 * is the elapsedRealtime of the copy, with 0 meaning nothing is waiting to be cleared.
	 */
	private long clipStamp;
	private long clipSetAt;
	/**
	 * One Runnable instance, so removeCallbacks can cancel exactly the pending expiry.
	 */
	private final Runnable clipExpiry = this::forgetClipIfOurs;
	private final BackupFolder backups;
	private FingerprintLock fingerprint;
	/**
	 * DEVICE_ALIAS names the keystore key; DEVICE_PREF is the preference holding the sealed device
	 * key.
	 */
	private static final String DEVICE_ALIAS = "zalvario-codes-device-wrap", DEVICE_PREF = "device";

	ZalvarioCodesBridge(ComponentActivity activity) {
		this.activity = activity;
		createDocument = activity.registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), this::onDocumentChosen);
		// BackupFolder gets the same executor and main-thread poster, so its background work
		// queues behind this class's work.
		backups = new BackupFolder(activity, io, main::post);
	}

	private void finger(String type, JSONObject m, JavaScriptReplyProxy reply) {
		// Below API 30 there is no fingerprint lock: every request gets a negative answer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			switch (type) {
			case "finger-can" -> post(reply, "{\"type\":\"finger-can\",\"can\":false,\"kept\":false}");
			case "finger-set" -> post(reply, "{\"type\":\"finger-set\",\"ok\":false,\"why\":\"unavailable\"}");
			case "finger-get" -> post(reply, "{\"type\":\"finger\",\"key\":null,\"why\":\"unavailable\"}");
			default -> post(reply, "{\"type\":\"finger-forgotten\",\"ok\":true}");
			}
			return;
		}
		// Created only when first needed.
		if (fingerprint == null)
			fingerprint = new FingerprintLock(activity, io, main::post);
		// These are null when missing or not strings; they are passed through to the fingerprint
		// prompt.
		String title = stringOf(m, "title");
		String sub = stringOf(m, "subtitle");
		String cancel = stringOf(m, "cancel");
		switch (type) {
		case "finger-can" -> post(reply, fingerprint.can());
		case "finger-set" -> fingerprint.set(stringOf(m, "key"), title, sub, cancel, r -> post(reply, r));
		case "finger-get" -> fingerprint.get(title, sub, cancel, r -> post(reply, r));
		// Any other type reaching here is "finger-forget".
		default -> {
			fingerprint.forget();
			post(reply, "{\"type\":\"finger-forgotten\",\"ok\":true}");
		}
		}
	}

	// Returns false when this WebView cannot do message listeners at all.
	boolean attach(WebView view) {
		if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
			return false;
		// The listener object is exposed only to pages from this origin.
		WebViewCompat.addWebMessageListener(view, NAME,
				Collections.singleton("https://appassets.androidplatform.net"), this);
		return true;
	}

	@Override
	public void onPostMessage(@NonNull WebView view, @NonNull WebMessageCompat message,
			@NonNull Uri sourceOrigin, boolean isMainFrame, @NonNull JavaScriptReplyProxy reply) {
		// Only messages from the app's own main frame are handled.
		if (!isMainFrame || !MainActivity.isOurs(sourceOrigin))
			return;

		final String data;
		final JSONObject m;
		try {
			// getData can throw, and non-JSON data fails to parse; either way the message is
			// dropped without a reply.
			data = message.getData();
			if (data == null)
				return;
			m = new JSONObject(data);
		} catch (RuntimeException | JSONException e) {
			return;
		}
		// optString gives "" when "type" is missing, which falls to the default branch and sends
		// no reply.
		switch (m.optString("type")) {
		case "backup-folder" -> backups.pick(r -> post(reply, r));
		case "backup-write" -> backups.write(stringOf(m, "name"), stringOf(m, "text"), r -> post(reply, r));
		case "backup-off" -> backups.off(r -> post(reply, r));
		case "device-set", "device-get", "device-forget" ->
			device(m.optString("type"), stringOf(m, "key"), reply);
		case "finger-can", "finger-set", "finger-get", "finger-forget" ->
			finger(m.optString("type"), m, reply);
		case "update-check" -> AppUpdates.get(activity).ask(/* install= */ false, reply);
		case "update-install" -> AppUpdates.get(activity).ask(/* install= */ true, reply);
		case "save" -> save(stringOf(m, "name"), stringOf(m, "mime"), stringOf(m, "text"), reply);
		case "copy" -> copy(stringOf(m, "text"), reply);
		default -> {
		}
		}
	}

	/**
	 * Reruns the clipboard check when the window regains focus, because a timer that fired while
	 * unfocused may have left the clip in place.
	 */
	void onFocus() {
		forgetClipIfOurs();
	}

	/**
	 * Cancels the pending clip expiry; shutting the executor down makes later execute calls throw
	 * RejectedExecutionException.
	 */
	void close() {
		main.removeCallbacks(clipExpiry);
		io.shutdown();
	}

	// ---- saving a text file -----------------------------------------------------------

	private void save(String suggestedName, String mime, String text, JavaScriptReplyProxy reply) {
		if (text == null || pendingReply != null) {
			answer(reply, "saved", false);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType(cleanMime(mime))
				.putExtra(Intent.EXTRA_TITLE, cleanName(suggestedName));
		// Stored before launching, since onDocumentChosen reads them when the file picker returns.
		pendingText = text;
		pendingReply = reply;
		try {
			createDocument.launch(intent);
		} catch (ActivityNotFoundException e) {
			pendingText = null;
			pendingReply = null;
			answer(reply, "saved", false);
		}
	}

	private void onDocumentChosen(ActivityResult result) {
		// The pending state is taken and cleared first, so a new save can start even while this
		// write is still running.
		String text = pendingText;
		JavaScriptReplyProxy reply = pendingReply;
		pendingText = null;
		pendingReply = null;

		Intent data = result.getData();
		// A URI counts only on RESULT_OK with result data; cancelling the picker gives null.
		Uri uri = result.getResultCode() == Activity.RESULT_OK && data != null ? data.getData() : null;
		if (text == null || uri == null) {
			// A document was created but there is no pending text to put in it, so the empty file
			// is removed.
			if (text == null && uri != null)
				deleteIfEmpty(uri);
			answer(reply, "saved", false);
			return;
		}
		try {
			// The write runs on the background thread, and the result is answered on the main
			// thread.
			io.execute(() -> {
				boolean ok = write(uri, text);
				main.post(() -> answer(reply, "saved", ok));
			});
		} catch (RejectedExecutionException e) {
			answer(reply, "saved", false);
		}
	}

	private boolean write(Uri uri, String text) {
		ContentResolver resolver = activity.getContentResolver();
		try {
			try (OutputStream out = openForWrite(resolver, uri)) {
				// A provider may return null instead of throwing; that is treated as a failed
				// write.
				if (out == null)
					throw new IOException("no stream for " + uri);
				// The text is written as UTF-8 bytes.
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			return true;
		} catch (IOException | RuntimeException e) {
			// Best effort: a failed or truncated write must not stay behind as a file
			// that looks like a real backup.
			try {
				DocumentsContract.deleteDocument(resolver, uri);
			} catch (Exception ignored) {
			}
			return false;
		}
	}

	// Removes a created document that was left empty because there was nothing to write.
	private void deleteIfEmpty(Uri uri) {
		try {
			io.execute(() -> {
				ContentResolver resolver = activity.getContentResolver();
				// Only a size of exactly 0 is deleted; an unknown size (-1) or any content leaves
				// the document alone.
				if (sizeOf(resolver, uri) != 0)
					return;
				try {
					DocumentsContract.deleteDocument(resolver, uri);
				} catch (Exception ignored) {
				}
			});
		} catch (RejectedExecutionException ignored) {
		}
	}

	// Returns the document's size, or -1 when it is unknown.
	private static long sizeOf(ContentResolver resolver, Uri uri) {
		try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.SIZE }, null, null, null)) {
			// A null cursor, no row, or a null size column all give -1.
			if (c != null && c.moveToFirst() && !c.isNull(0))
				return c.getLong(0);
		} catch (RuntimeException ignored) {
		}
		return -1;
	}

	// "wt" truncates first; providers that reject that mode get "w".
	private static OutputStream openForWrite(ContentResolver resolver, Uri uri)
			throws FileNotFoundException {
		try {
			return resolver.openOutputStream(uri, "wt");
		} catch (FileNotFoundException | IllegalArgumentException | UnsupportedOperationException e) {
			return resolver.openOutputStream(uri, "w");
		}
	}

	static String cleanName(String raw) {
		// Path, reserved and control characters become "_": "a/b:c.json" becomes "a_b_c.json". An
		// empty name or one starting with "." gets the default name. Names over 120 characters
		// keep their last 120, so the extension survives; a 130-character name loses its first 10.
		String safe = raw == null ? "" : raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		if (safe.isEmpty() || safe.startsWith("."))
			return "zalvario-codes-backup.json";
		return safe.length() > 120 ? safe.substring(safe.length() - 120) : safe;
	}

	static String cleanMime(String mime) {
		// Only a bare type/subtype passes: "text/plain" is kept, but "text/plain; charset=utf-8"
		// fails on the ";" and space and becomes "application/json".
		return mime != null && mime.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+") ? mime : "application/json";
	}

	// ---- clipboard --------------------------------------------------------------------

	private void copy(String text, JavaScriptReplyProxy reply) {
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		if (text == null || clipboard == null) {
			answer(reply, "copied", false);
			return;
		}
		try {
			ClipData clip = ClipData.newPlainText(CLIP_LABEL, text);
			PersistableBundle extras = new PersistableBundle();
			// Marks the clip as sensitive, so the system can hide its content in clipboard
			// previews.
			extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
			clip.getDescription().setExtras(extras);
			clipboard.setPrimaryClip(clip);
			// The clip's timestamp is read back so forgetClipIfOurs can later tell whether the
			// clipboard still holds this clip.
			ClipDescription desc = clipboard.getPrimaryClipDescription();
			clipStamp = desc != null ? desc.getTimestamp() : 0;
			clipSetAt = SystemClock.elapsedRealtime();
			// Each copy restarts the timer, so only the latest copy's minute counts.
			main.removeCallbacks(clipExpiry);
			main.postDelayed(clipExpiry, CLIP_LIFETIME_MS);
			answer(reply, "copied", true);
		} catch (RuntimeException e) {
			answer(reply, "copied", false);
		}
	}

	// Clears the clipboard once the copied secret's lifetime has passed, but only if the
	// clip still is the one this app set.
	private void forgetClipIfOurs() {
		// Does nothing before a full minute has passed: an onFocus 20 s after copying returns here
		// and leaves the timer pending.
		if (clipSetAt == 0 || SystemClock.elapsedRealtime() - clipSetAt < CLIP_LIFETIME_MS)
			return;
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		if (clipboard == null)
			return;
		ClipDescription desc;
		try {
			desc = clipboard.getPrimaryClipDescription();
		} catch (RuntimeException e) {
			return;
		}
		if (desc == null) {
			// From API 29 the clipboard reads as empty without window focus, so an empty
			// answer is only trusted while focused.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !activity.hasWindowFocus())
				return;
			// An empty clipboard while focused means there is nothing left to clear.
			clipSetAt = 0;
			return;
		}
		// The label must match, and so must the timestamp unless it was unknown at copy time.
		// clipSetAt is reset either way, so another app's clip is checked only once.
		boolean ours = TextUtils.equals(CLIP_LABEL, desc.getLabel())
				&& (clipStamp == 0 || desc.getTimestamp() == clipStamp);
		clipSetAt = 0;
		if (!ours)
			return;
		try {
			// clearPrimaryClip needs API 28; older systems get an empty clip instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				clipboard.clearPrimaryClip();
			else
				clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
		} catch (RuntimeException ignored) {
		}
	}

	// ---- the device key ---------------------------------------------------------------

	// Runs the device key work off the UI thread and posts the answer back.
	private void device(String type, String key, JavaScriptReplyProxy reply) {
		try {
			// Keystore and preference work runs off the UI thread; if the executor is shut down,
			// the matching failure answer is sent straight away.
			io.execute(() -> {
				String answer = deviceWork(type, key);
				main.post(() -> post(reply, answer));
			});
		} catch (RejectedExecutionException e) {
			post(reply, deviceFailure(type));
		}
	}

	private String deviceWork(String type, String key) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		try {
			switch (type) {
			case "device-set": {
				// The key must decode to exactly 32 bytes; malformed Base64 throws
				// IllegalArgumentException and ends in the failure answer.
				byte[] raw = Base64.decode(key == null ? "" : key, Base64.NO_WRAP);
				if (raw.length != 32)
					throw new IllegalArgumentException("not a device key");
				// The cipher picks the GCM IV during init; getIV returns it so it can be stored as
				// "iv:sealed", both in Base64.
				Cipher wrap = Cipher.getInstance("AES/GCM/NoPadding");
				wrap.init(Cipher.ENCRYPT_MODE, keystoreKey());
				byte[] sealed = wrap.doFinal(raw);
				byte[] iv = wrap.getIV();
				// The plain key bytes are zeroed once sealed.
				Arrays.fill(raw, (byte) 0);
				String stored = Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
						+ Base64.encodeToString(sealed, Base64.NO_WRAP);
				// commit writes synchronously; if it returns false, the failure answer is sent.
				if (!prefs.edit().putString(DEVICE_PREF, stored).commit())
					throw new IOException("not saved");
				return new JSONObject().put("type", "device-set").put("ok", true).toString();
			}
			case "device-forget":
				prefs.edit().remove(DEVICE_PREF).commit();
				return new JSONObject().put("type", "device-forgotten").put("ok", true).toString();
			default: { // "device-get"
				String stored = prefs.getString(DEVICE_PREF, null);
				if (stored == null)
					return new JSONObject().put("type", "device").put("key", JSONObject.NULL).toString();
				// With a limit of 2, a stored value without ":" gives one part and counts as
				// damaged.
				String[] parts = stored.split(":", 2);
				if (parts.length != 2)
					throw new IllegalStateException("damaged");
				Cipher unwrap = Cipher.getInstance("AES/GCM/NoPadding");
				// With a 128-bit tag, any change to the stored value, or a replaced keystore key,
				// makes doFinal throw, and the answer is a null key.
				unwrap.init(Cipher.DECRYPT_MODE, keystoreKey(),
						new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
				byte[] raw = unwrap.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
				String out = Base64.encodeToString(raw, Base64.NO_WRAP);
				Arrays.fill(raw, (byte) 0);
				return new JSONObject().put("type", "device").put("key", out).toString();
			}
			}
		} catch (Exception e) {
			// Any failure is reported as the matching negative answer.
			return deviceFailure(type);
		}
	}

	/**
	 * Maps a request type to its negative answer; any type other than set or forget gets the
	 * "device" reply with a null key.
	 */
	private static String deviceFailure(String type) {
		try {
			if ("device-set".equals(type))
				return new JSONObject().put("type", "device-set").put("ok", false).toString();
			if ("device-forget".equals(type))
				return new JSONObject().put("type", "device-forgotten").put("ok", false).toString();
			return new JSONObject().put("type", "device").put("key", JSONObject.NULL).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	// An AES key held in the Android Keystore, created on first use.
	private static SecretKey keystoreKey() throws Exception {
		// An existing key under the alias is reused; otherwise a 256-bit AES key for GCM without
		// padding is generated inside the keystore.
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		Key existing = ks.getKey(DEVICE_ALIAS, null);
		if (existing instanceof SecretKey)
			return (SecretKey) existing;
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
				"AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(DEVICE_ALIAS,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256)
				.build());
		return generator.generateKey();
	}

	// ---- replies ----------------------------------------------------------------------

	private static void post(JavaScriptReplyProxy reply, String json) {
		// A missing reply proxy or a failing postMessage is ignored; the page just gets no answer.
		if (reply == null)
			return;
		try {
			reply.postMessage(json);
		} catch (RuntimeException ignored) {
		}
	}

	private static void answer(JavaScriptReplyProxy reply, String type, boolean ok) {
		if (reply == null)
			return;
		try {
			reply.postMessage(new JSONObject().put("type", type).put("ok", ok).toString());
		} catch (JSONException | RuntimeException ignored) {
		}
	}

	private static String stringOf(JSONObject m, String key) {
		// Values that are not strings, such as numbers or JSON null, count as missing: "text": 5
		// gives null.
		Object v = m.opt(key);
		return v instanceof String ? (String) v : null;
	}
}
