/*
 * Runs one whole pass over the DAVS flow. It writes a default artifact folder when none exists,
 * starts a device host that serves it, and has ExampleClient register an artifact, wait for its
 * download, unpack a .tar.gz, fetch a one-off artifact and deregister. A second client then binds
 * DavsClientService for fingerprint database updates. Every step waits on a blocking queue that
 * callbacks fill, limited by WAIT_SECONDS, so a callback that never comes prints null instead of
 * hanging. The host must boot and route the bind intent before any client connects, and idle must
 * run so queued connections are delivered.
 */
package davsexample;

import amazon.speech.davs.artifactupdater.IArtifactUpdateListener;
import amazon.speech.davs.artifactupdater.IArtifactUpdaterClient;
import amazon.speech.davs.davcservice.DavsCallback;
import amazon.speech.davs.davcservice.DavsClientService;
import amazon.speech.davs.davcservice.DavsManager;
import amazon.speech.davs.genericdavsclient.ArtifactExtractor;
import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.ClientProcessTemplate;
import amazon.speech.davs.genericdavsclient.DavsServiceInfo;
import amazon.speech.davs.genericdavsclient.DavsVersion;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app under Robolectric: the device boots, a client app of the library uses
 * GenericDavsService, and another binds DavsClientService for fingerprint database updates and
 * one-off updates. Its input comes from system properties:
 * davs.artifacts (the DAVS server's folder, <type>/<key>/<file>), davs.register and davs.once
 * (type/key?filter=value&...), davs.fingerprint (wakeword/locale), davs.missing (an artifact the
 * server does not hold) and davs.pfm (the account's marketplace).
 */
@RunWith(RobolectricTestRunner.class)
public class DavsExample {
    /**
     * Limit for each poll on a result queue; when it passes, poll returns null and the run carries
     * on printing null.
     */
    private static final long WAIT_SECONDS = 30;

    @Test
    public void run() throws Exception {
        File artifacts = new File(System.getProperty("davs.artifacts", "target/example-artifacts"));
        // The default folder is written only when the path is absent; an existing folder, even an
        // empty one, is served as it is.
        if (!artifacts.exists()) {
            makeDefaultArtifacts(artifacts);
        }
        // 1 << 20 gives 1048576 free blocks, which DeviceHost registers together with a total of
        // four times as many.
        DeviceHost host = new DeviceHost(artifacts, System.getProperty("davs.pfm", DeviceHost.US_PFM), 1 << 20);
        System.out.println("host: DAVS server serves " + artifacts.getAbsolutePath());

        // boot returns the services that started in answer to BOOT_COMPLETED. The route call below
        // needs one of them to be the bind intent's component class, or it throws
        // IllegalStateException.
        for (Service service : host.boot()) {
            System.out.println("host: BOOT_COMPLETED started " + service.getClass().getSimpleName());
        }
        host.route(DavsServiceInfo.createDavsServiceBindIntent());

        // The client is created only after the bind intent is routed, so its bind reaches the
        // created service's binder. Running the main looper next delivers pending work, such as
        // the service connection, before the first request.
        ExampleClient client = new ExampleClient(host.app);
        host.idle();

        // request splits the spec at the first '/' into type and key, and turns its query into the
        // dictionary. A spec with a '?filter=value' part gives one dictionary entry.
        ArtifactRequest register = request(System.getProperty("davs.register", "wakeword/alexa?locale=en-US"));
        // Options are stored as text, so the flag is the string "true". getArtifactOptions returns
        // the request's own Bundle, so this changes the request in place.
        register.getArtifactOptions().putString("should_download_immediately", "true");
        // "registered" is both the handle that isArtifactRegistered and deregisterDavsArtifact
        // take and the ARTIFACT_IDENTIFIER_KEY value in the callback params.
        client.registerArtifactWithDavs(register, "registered", params("registered"));
        System.out.println("client: registered " + register.getArtifactType() + "/" + register.getArtifactKey()
                + ", isArtifactRegistered " + client.isArtifactRegistered("registered"));
        // Waits up to WAIT_SECONDS for onDownloadComplete. A null path prints a size of 0 and
        // skips extraction.
        String path = client.downloaded.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        System.out.println("client: downloaded " + path + " (" + (path == null ? 0 : new File(path).length()) + " bytes)");
        // Only paths ending in .tar.gz are unpacked, into "extracted" under the app's files
        // directory.
        if (path != null && path.endsWith(".tar.gz")) {
            File out = new File(host.app.getFilesDir(), "extracted");
            new ArtifactExtractor().extractArtifact(new File(path), out);
            // Files.walk keeps directories open while it streams, so the try-with-resources closes
            // them once the listing ends.
            try (Stream<Path> files = Files.walk(out.toPath())) {
                files.filter(Files::isRegularFile).forEach(
                        file -> System.out.println("client: extracted " + out.toPath().relativize(file)));
            }
        }

        // The default spec has no query, so the dictionary stays empty and the type and key are
        // the two path segments.
        ArtifactRequest once = request(System.getProperty("davs.once", "AED/glass"));
        client.downloadOnceArtifact(once, "once", params("once"));
        // Same FIFO queue as before, so this poll takes whatever download completes next; an extra
        // path from the registered artifact would be read here instead.
        path = client.downloaded.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        System.out.println("client: downloaded once " + path);

        client.deregisterDavsArtifact("registered");
        System.out.println("client: deregistered, isArtifactRegistered " + client.isArtifactRegistered("registered"));
        client.destroyClientProcess();

        // The fingerprint steps run on the same host after the first client is destroyed.
        updateFingerprints(host);
    }

    /**
     * Another client binds DavsClientService: first for ArtifactUpdater, then for DavsManager.
     */
    private void updateFingerprints(DeviceHost host) throws Exception {
        // The spec is split into wakeword and locale. A value without '/' leaves index 1 out of
        // range and throws ArrayIndexOutOfBoundsException.
        String[] fingerprint = System.getProperty("davs.fingerprint", "alexa/en-US").split("/");
        SystemProperties.set("persist.artifact.period", "2000");

        // The action picks the updater binder in DavsClientService's onBind; asInterface wraps
        // that binder for calls.
        IArtifactUpdaterClient updater = IArtifactUpdaterClient.Stub.asInterface(
                bind(host, "amazon.speech.intent.action.GET_ARTIFACT_UPDATER_SERVICE"));
        final BlockingQueue<String> updated = new LinkedBlockingQueue<>();
        // The arguments follow the order of FingerprintDatabaseArtifact's constructor: engine ids,
        // wakeword, checksum text, fingerprint count limit, locale.
        updater.registerArtifact(Arrays.asList("1", "2"), fingerprint[0], "none", 100, fingerprint[1],
                new IArtifactUpdateListener.Stub() {
                    @Override
                    public void onArtifactUpdated(String type, String path, String wakeword, String locale) {
                        // The listener may be called on another thread; the thread-safe queue
                        // hands the line to the poll below.
                        updated.add("onArtifactUpdated(" + type + ", " + path + ", " + wakeword + ", " + locale + ")");
                    }
                });
        System.out.println("updater: " + updated.poll(WAIT_SECONDS, TimeUnit.SECONDS));

        // A null action asks for the DavsManager binder; the cast fails with ClassCastException if
        // onBind returns anything else.
        DavsManager manager = (DavsManager) bind(host, null);
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        // One callback serves both requests. Each request adds one line, and the polls read them
        // in arrival order.
        DavsCallback callback = new DavsCallback() {
            @Override
            public void onSuccess(String artifactPath, String artifactChecksum) {
                results.add("onSuccess(" + artifactPath + ", " + artifactChecksum + ")");
            }

            @Override
            public void onError(int errorCode) {
                results.add("onError(" + errorCode + ")");
            }
        };
        // With the default folder, this wakeword and locale match
        // fingerprintDb/<wakeword>/<locale>/fingerprints.db written by makeDefaultArtifacts.
        manager.updateArtifactAsync(fingerprintUrl(fingerprint[0], fingerprint[1]), DavsManager.FINGERPRINTDB_ARTIFACT,
                callback);
        System.out.println("DavsManager: " + results.poll(WAIT_SECONDS, TimeUnit.SECONDS));
        // The default names a pair the default folder holds no database for, so the second poll
        // prints what the callback gets for that case.
        String[] missing = System.getProperty("davs.missing", "hey/xx-XX").split("/");
        manager.updateArtifactAsync(fingerprintUrl(missing[0], missing[1]), DavsManager.FINGERPRINTDB_ARTIFACT,
                callback);
        System.out.println("DavsManager: " + results.poll(WAIT_SECONDS, TimeUnit.SECONDS));
    }

    /**
     * @param action GET_ARTIFACT_UPDATER_SERVICE for ArtifactUpdater; any other, or none, for DavsManager
     */
    private static IBinder bind(DeviceHost host, String action) {
        // An explicit component of the app's own DavsClientService. Routing first maps this exact
        // intent to the created service's binder.
        Intent intent = new Intent(action).setComponent(new ComponentName(host.app, DavsClientService.class));
        host.route(intent);
        // A one-element array holds the result, because the anonymous connection can only capture
        // effectively final locals.
        final IBinder[] bound = new IBinder[1];
        host.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // The connection is delivered through the main looper. Without idle, bound[0] would still
        // be null at the return.
        host.idle();
        // null when no connection was delivered.
        return bound[0];
    }

    private static String fingerprintUrl(String wakeword, String locale) {
        // Wakeword and locale are appended without URL encoding, so they must already be
        // query-safe.
        return "https://api.amazonalexa.com/v1/deviceArtifacts/fingerprintDb?wakewordName=" + wakeword
                + "&wakewordLocale=" + locale;
    }

    /**
     * @param spec type/key, then optionally ?filter=value&... for the artifact dictionary
     */
    private static ArtifactRequest request(String spec) {
        // The "request:/" prefix makes the spec the URI path, so a '?' starts the query. For
        // "AED/glass", getPath gives "/AED/glass", substring(1) gives "AED/glass", and the split
        // with limit 2 gives ["AED", "glass"]. A key with more slashes stays whole, and a spec
        // without '/' throws ArrayIndexOutOfBoundsException at typeAndKey[1].
        Uri uri = Uri.parse("request:/" + spec);
        String[] typeAndKey = uri.getPath().substring(1).split("/", 2);
        Bundle dictionary = new Bundle();
        // Each parameter name is visited once. getQueryParameter returns the decoded first value,
        // so a repeated filter keeps only its first value.
        for (String name : uri.getQueryParameterNames()) {
            dictionary.putString(name, uri.getQueryParameter(name));
        }
        // The options start as an empty Bundle, which callers fill through getArtifactOptions.
        return new ArtifactRequest(typeAndKey[0], typeAndKey[1], dictionary, new Bundle(), DavsVersion.V2);
    }

    private static HashMap<String, String> params(String identifier) {
        HashMap<String, String> params = new HashMap<>();
        params.put(ClientProcessTemplate.ARTIFACT_IDENTIFIER_KEY, identifier);
        return params;
    }

    private static void makeDefaultArtifacts(File folder) throws Exception {
        File model = new File(folder, "wakeword/alexa/alexa-model.tar.gz");
        model.getParentFile().mkdirs();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(Files.newOutputStream(model.toPath())))) {
            for (String name : new String[] {"model/weights.bin", "model/config.json"}) {
                byte[] data = ("contents of " + name).getBytes();
                TarArchiveEntry entry = new TarArchiveEntry(name);
                // A tar header records the size before the data, so it is set before
                // putArchiveEntry, and closeArchiveEntry fails if fewer bytes were written.
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        write(new File(folder, "AED/glass/glass-detector.bin"), "glass break detector");
        write(new File(folder, "fingerprintDb/alexa/en-US/fingerprints.db"), "fingerprints of alexa, en-US");
    }

    private static void write(File file, String contents) throws Exception {
        // Creates any missing parent folders. Files.write then creates the file or truncates an
        // existing one.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents.getBytes());
    }
}
