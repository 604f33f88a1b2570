/*
 * Stand-in for the DAVS server: a small working replacement on loopback port 443 that serves the
 * artifacts of the folder it is given, as <folder>/<type>/<key>/<file> (the first file by name):
 * - V2 checks: GET /v2/deviceArtifacts/?artifactFilter=<URL-safe base64 JSON> for artifactType
 *   and artifactKey;
 * - V1 fingerprint databases: GET /v1/deviceArtifacts/fingerprintDb, type "fingerprintDb" and key
 *   <wakewordName>/<wakewordLocale>;
 * - the files themselves under /files/<type>/<key>/<file>, with their Content-Length.
 * Checks need the x-amz-access-token header (else 401); a missing artifact is 404. Its certificate
 * comes from the key store named by the system properties davs.keystore and davs.store.password.
 */
package davsserver;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class DavsServerStandIn {
    public static final int PORT = 443;
    private static final long TTL_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static DavsServerStandIn sInstance;

    private final HttpsServer mServer;
    private volatile File mFolder;

    /**
     * Starts the server on first use; later calls point it at another folder.
     */
    public static synchronized DavsServerStandIn serve(File folder) throws Exception {
        if (sInstance == null) {
            sInstance = new DavsServerStandIn();
        }
        sInstance.mFolder = folder;
        return sInstance;
    }

    private DavsServerStandIn() throws Exception {
        char[] password = System.getProperty("davs.store.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(System.getProperty("davs.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        mServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            serveFile(exchange, new File(mFolder, path.substring("/files/".length())));
            return;
        }
        if (exchange.getRequestHeaders().getFirst("x-amz-access-token") == null) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        if (path.equals("/v2/deviceArtifacts/")) {
            JSONObject filter = new JSONObject(new String(
                    Base64.getUrlDecoder().decode(query.get("artifactFilter")), StandardCharsets.UTF_8));
            String key = filter.getString("artifactType") + "/" + filter.getString("artifactKey");
            File file = artifactFile(key);
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long now = System.currentTimeMillis();
            sendJson(exchange, 200, new JSONObject()
                    .put("artifactIdentifier", key + "/" + md5(file))
                    .put("downloadUrl", base + key + "/" + file.getName())
                    .put("artifactSize", file.length())
                    .put("artifactTimeToLive", now + TTL_MILLIS)
                    .put("urlExpiryEpoch", (now + TTL_MILLIS) / 1000));
        } else if (path.equals("/v1/deviceArtifacts/fingerprintDb")) {
            String key = "fingerprintDb/" + query.get("wakewordName") + "/" + query.get("wakewordLocale");
            File file = artifactFile(key);
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (md5(file).equalsIgnoreCase(query.get("currentFingerprintDbChecksum"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                sendJson(exchange, 200, new JSONObject().put("downloadDirective", new JSONObject()
                        .put("url", base + key + "/" + file.getName())
                        .put("artifactChecksum", md5(file))));
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    /**
     * @return the first file by name in the key's folder, or null when there is none
     */
    private File artifactFile(String key) {
        File[] files = new File(mFolder, key).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(mFolder.getCanonicalPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String md5(File file) throws IOException {
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }
}
