/*
 * Fetches a signed update manifest over HTTP, verifies its ECDSA signature with the given key and
 * checks its app name, then downloads the Android build it names and keeps it only if the file's
 * SHA-256 matches. fetch must come first; kept, download and clean all work from its Manifest and
 * a cache folder in which each apk is named by its hash. Every refusal is a Refused, which is an
 * IOException, so callers handle it in the same place as a network failure.
 */
package app.zalvario.codes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update manifest and its apk: line 1 of latest.txt is the Base64 SHA256withECDSA signature
 * over the UTF-8 bytes of the rest, which is the JSON manifest.
 */
final class UpdateCore {

    /** The public half of the release key; its private half never enters the repository. */
    private static final String RELEASE_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhPtJLPsvHS+guyRga1JK"
            + "qzbXfBKOJWydbdGJ6zzZzdxyJZnDEoSyBE3crADP7KxZHLLsJtC8ejok8vmV7CkPnw==";

    static final class Refused extends IOException {
        Refused(String why) {
            super(why);
        }
    }

    static final class Manifest {
        final String version;
        final String note;
        final Entry android;

        Manifest(String version, String note, Entry android) {
            this.version = version;
            this.note = note;
            this.android = android;
        }
    }

    /** One platform's build: its version code, where it is and its SHA-256 in hex. */
    static final class Entry {
        final long versionCode;
        final URL url;
        final String sha256;

        Entry(long versionCode, URL url, String sha256) {
            this.versionCode = versionCode;
            this.url = url;
            this.sha256 = sha256;
        }
    }

    static PublicKey releaseKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(RELEASE_KEY)));
    }

    Manifest fetch(String url, PublicKey key, String app) throws IOException, GeneralSecurityException {
        URL where = new URL(url);
        String text;
        try (InputStream in = open(where)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only the first newline splits the signature from the body, so the body may itself
        // contain newlines; text with no newline is refused before any crypto runs.
        int newline = text.indexOf('\n');
        if (newline < 0) throw new Refused("unsigned");
        String body = text.substring(newline + 1);
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(key);
        // The signature covers exactly the bytes after the first newline, so any change to the
        // body, even whitespace or a trailing newline, breaks it.
        check.update(body.getBytes(StandardCharsets.UTF_8));
        boolean signed;
        try {
            // trim drops a carriage return or spaces around the signature line; bad Base64
            // (IllegalArgumentException) or a malformed signature (SignatureException) counts as
            // unsigned instead of propagating.
            signed = check.verify(Base64.getDecoder().decode(text.substring(0, newline).trim()));
        } catch (IllegalArgumentException | GeneralSecurityException garbled) {
            signed = false;
        }
        if (!signed) throw new Refused("bad signature");
        try {
            JSONObject json = new JSONObject(body);
            // The app check comes after the signature check, so a correctly signed manifest for
            // another app is still refused.
            if (!app.equals(json.optString("app"))) throw new Refused("another app");
            JSONObject a = json.optJSONObject("android");
            // The apk's address is relative to the manifest's own.
            Entry android = a == null ? null : new Entry(a.getLong("versionCode"),
                    new URL(where, a.getString("url")), a.getString("sha256"));
            return new Manifest(json.getString("version"),
                    json.isNull("note") ? null : json.getString("note"), android);
        } catch (JSONException damaged) {
            // A missing or mistyped versionCode, url, sha256 or version becomes Refused; a url
            // that cannot be resolved throws MalformedURLException, an IOException, outside this
            // catch.
            throw new Refused("not a manifest");
        }
    }

    /** The cached file for that entry when it is there and whole, else null. */
    static File kept(Manifest m, String platform, File folder) throws IOException {
        Entry e = entry(m, platform);
        if (e == null) return null;
        File apk = file(e, folder);
        // The hash is recomputed over the whole file on every call, so a cached apk that was later
        // damaged reads as absent.
        return apk.isFile() && whole(apk, e) ? apk : null;
    }

    /**
     * Deletes every entry except keep; a null keep empties the folder, a missing folder does
     * nothing, and failed deletes are ignored, so non-empty subfolders remain.
     */
    static void clean(File folder, File keep) {
        File[] all = folder.listFiles();
        if (all == null) return;
        for (File f : all) {
            if (!f.equals(keep)) f.delete();
        }
    }

    /**
     * Writes to <sha256>.part, checks the hash, and only then renames the file to <sha256>.apk, so
     * a file under the final name was whole when it was moved. The finally removes the .part in
     * every outcome; after a successful move it simply finds nothing.
     */
    File download(Manifest m, String platform, File folder) throws IOException {
        Entry e = entry(m, platform);
        if (e == null) throw new Refused("no " + platform + " build");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("no folder");
        File part = new File(folder, e.sha256 + ".part");
        try (InputStream in = open(e.url)) {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (!whole(part, e)) throw new Refused("sha256 differs");
            File apk = file(e, folder);
            Files.move(part.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return apk;
        } finally {
            // Nothing half-downloaded or wrong is left behind.
            part.delete();
        }
    }

    private static Entry entry(Manifest m, String platform) {
        // Only "android" has an entry; any other platform yields null, which kept turns into null
        // and download into Refused.
        return "android".equals(platform) ? m.android : null;
    }

    private static File file(Entry e, File folder) {
        return new File(folder, e.sha256 + ".apk");
    }

    private static boolean whole(File f, Entry e) throws IOException {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException never) {
            throw new IOException(never);
        }
        StringBuilder hex = new StringBuilder();
        // Reads the whole file into memory; each byte becomes two lowercase hex digits, and the
        // comparison ignores case, so a manifest hash in upper case also matches.
        for (byte b : sha.digest(Files.readAllBytes(f.toPath()))) hex.append(String.format("%02x", b));
        return hex.toString().equalsIgnoreCase(e.sha256);
    }

    private static InputStream open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        return c.getInputStream();
    }
}
