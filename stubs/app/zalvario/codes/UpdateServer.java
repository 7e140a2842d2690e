package app.zalvario.codes;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Stand-in for the update server: a file server on 127.0.0.1 that serves latest.txt, signed with a
 * key this run makes, and the apk it names.
 */
final class UpdateServer implements AutoCloseable {

    final KeyPair keys;
    private final HttpServer http;
    volatile byte[] latest, apk;

    UpdateServer() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keys = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/latest.txt") ? latest : path.equals("/update.apk") ? apk : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        http.start();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/latest.txt";
    }

    /** Publishes the apk as that app's version, with a manifest signed by signer. */
    void publish(byte[] apk, String app, String version, long code, PrivateKey signer)
            throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        String body = "{\"app\":\"" + app + "\",\"version\":\"" + version + "\",\"note\":\"Version " + version
                + "\",\"android\":{\"versionCode\":" + code + ",\"url\":\"update.apk\",\"sha256\":\"" + hex + "\"}}";
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initSign(signer);
        sign.update(body.getBytes(StandardCharsets.UTF_8));
        this.apk = apk;
        latest = (Base64.getEncoder().encodeToString(sign.sign()) + "\n" + body).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
