package amazon.speech.davs.genericdavsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import amazon.speech.davs.davcservice.AmzCallbackService;
import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.DavsServiceInfo;
import amazon.speech.davs.genericdavsclient.DavsVersion;
import amazon.speech.davs.genericdavsclient.IArtifactHandler;
import amazon.speech.davs.genericdavsclient.IDavsCacheCheckCallback;
import amazon.speech.davs.genericdavsclient.IDavsDownloadCallback;
import amazon.speech.davs.genericdavsclient.ResponseCode;
import amazon.speech.davs.genericdavsclient.VendableArtifact;

import android.app.DownloadManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.android.os.SharedAssetStorage;

import davsexample.DeviceHost;
import davsexample.ExampleClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * GenericDavsService, the download manager's callbacks and the client library, as the app wires
 * them, against the DAVS server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericDavsServiceTest {
    /**
     * The contents of wakeword/alexa/model.bin; downloads of that artifact are compared byte for
     * byte with it.
     */
    private static final byte[] MODEL = "model bytes".getBytes();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private DeviceHost mHost;
    /**
     * The service's binder interface, used directly by the tests that need to choose the client
     * token.
     */
    private IArtifactHandler mServer;

    @Before
    public void setUp() throws Exception {
        write("wakeword/alexa/model.bin", MODEL);
        write("AED/glass/glass.bin", "glass".getBytes());
        mHost = new DeviceHost(mFolder.getRoot(), DeviceHost.US_PFM, 100000);
        mHost.boot();
        // Routes the DAVS bind intent through the host and wraps the returned binder as the
        // client-side interface.
        mServer = IArtifactHandler.Stub.asInterface(mHost.route(DavsServiceInfo.createDavsServiceBindIntent()));
    }

    @Test
    public void registeredArtifactReachesTheClient() throws Exception {
        ExampleClient client = connectedClient();
        Bundle options = new Bundle();
        // Without this option the first check would be an hour out (see
        // ArtifactHandlerServerTest); with it the check runs after about a second, inside the
        // 20-second wait.
        options.putString("should_download_immediately", "true");
        client.registerArtifactWithDavs(request("wakeword", "alexa", options), "ww", new HashMap<>());

        // Waits up to 20 seconds for the downloaded path; offered holds each download the client
        // was asked to accept, one for this single artifact.
        String path = client.downloaded.poll(20, TimeUnit.SECONDS);
        assertTrue(client.isArtifactRegistered("ww"));
        assertEquals(1, client.offered.size());
        assertArrayEquals(MODEL, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadOnceReachesTheClient() throws Exception {
        ExampleClient client = connectedClient();
        client.downloadOnceArtifact(request("AED", "glass", new Bundle()), "once", new HashMap<>());

        String path = client.downloaded.poll(20, TimeUnit.SECONDS);
        assertArrayEquals("glass".getBytes(), Files.readAllBytes(new File(path).toPath()));
        // A one-time download leaves nothing registered under its name.
        assertFalse(client.isArtifactRegistered("once"));
    }

    @Test
    public void declinedDownloadIsNotFetched() throws Exception {
        ExampleClient client = connectedClient();
        // The client declines the offer, so the download is asked about but never fetched; two
        // seconds of silence stand for never.
        client.acceptDownloads = false;
        client.downloadOnceArtifact(request("AED", "glass", new Bundle()), "once", new HashMap<>());

        assertNotNull(client.offered.poll(20, TimeUnit.SECONDS));
        assertNull(client.downloaded.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void clientDoesNothingBeforeTheConnection() throws Exception {
        // No host.idle() runs, so the bind never completes; the calls before it are dropped
        // without throwing and no offer reaches the client.
        ExampleClient client = new ExampleClient(mHost.app);
        client.registerArtifactWithDavs(request("wakeword", "alexa", new Bundle()), "ww", new HashMap<>());
        client.downloadOnceArtifact(request("AED", "glass", new Bundle()), "once", new HashMap<>());

        assertFalse(client.getIsDavsClientConnected());
        assertFalse(client.isArtifactRegistered("ww"));
        assertNull(client.offered.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void failedDownloadReachesOnFailureAndItsFileIsDeleted() throws Exception {
        DavsRequestExecutor executor = new DavsRequestExecutor(mHost.app, securedRoot());
        // No gone.bin was written in setUp, so the fetch fails with NO_ARTIFACT_FOUND.
        VendableArtifact missing = vendable("https://api.amazonalexa.com/files/AED/glass/gone.bin", 5);
        RecordingDownloadCallback callback = new RecordingDownloadCallback();

        executor.downloadArtifact(missing, callback, 0);

        assertEquals("onFailure " + ResponseCode.NO_ARTIFACT_FOUND.code(), callback.events.poll(20, TimeUnit.SECONDS));
        // The failed download's file under the secured root, AED/gone.bin, is removed after the
        // callback fires, so it is polled for.
        assertGone(new File(securedRoot(), "AED/gone.bin"));
    }

    @Test
    public void unknownDownloadIdDeletesTheFile() throws Exception {
        File orphan = new File(securedRoot(), "wakeword/orphan.bin");
        orphan.getParentFile().mkdirs();
        Files.write(orphan.toPath(), MODEL);
        // Builds and creates the service through Robolectric without binding it, so its callback
        // can be called directly.
        AmzCallbackService callbackService = Robolectric.buildService(AmzCallbackService.class).create().get();

        // A successful completion for an id no request was enqueued under; with no owner for the
        // file, the service deletes it.
        callbackService.onDownloadComplete(987654321L, null, status(200, DownloadManager.STATUS_SUCCESSFUL),
                orphan.toURI().toString(), MODEL.length);

        assertFalse(orphan.exists());
    }

    @Test
    public void deadClientsArtifactsAreDropped() throws Exception {
        // One-element array so the anonymous binder can hand its death recipient out to the test.
        final IBinder.DeathRecipient[] recipient = new IBinder.DeathRecipient[1];
        // linkToDeath only stores the recipient, so the test decides when the client dies by
        // calling binderDied itself.
        Binder clientToken = new Binder() {
            @Override
            public void linkToDeath(DeathRecipient deathRecipient, int flags) {
                recipient[0] = deathRecipient;
            }

            @Override
            public boolean unlinkToDeath(DeathRecipient deathRecipient, int flags) {
                return true;
            }
        };
        ArtifactRequest request = request("wakeword", "alexa", new Bundle());
        String key = mServer.registerArtifact(request, new RecordingDownloadCallback(), cacheCheck(), 1, clientToken,
                "client.process");
        // While the registration for this request lives, a one-time download of the same request
        // gets no key.
        assertNull(mServer.downloadOnce(request, new RecordingDownloadCallback(), cacheCheck(), 1, new Binder(), "other"));

        // Plays the client process dying; the server then drops that client's registrations.
        recipient[0].binderDied();

        // Now the same one-time request is accepted and gets the registration's key, which is then
        // deregistered so no scheduled check stays behind.
        assertEquals(key, mServer.downloadOnce(request, new RecordingDownloadCallback(), cacheCheck(), 1,
                new Binder(), "other"));
        mServer.deregisterArtifact(key);
    }

    @Test
    public void clientWhoseBinderIsAlreadyDeadDoesNotBlockItsName() throws Exception {
        // Every call on this binder, linkToDeath included, throws DeadObjectException, as for a
        // process already gone.
        IBinder deadBinder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[] {IBinder.class}, (proxy, method, args) -> {
                    throw new DeadObjectException();
                });
        final IBinder.DeathRecipient[] recipient = new IBinder.DeathRecipient[1];
        Binder liveBinder = new Binder() {
            @Override
            public void linkToDeath(DeathRecipient deathRecipient, int flags) {
                recipient[0] = deathRecipient;
            }
        };
        BlockingQueue<String> cleaned = new LinkedBlockingQueue<>();
        ClientDeathWatcher watcher = new ClientDeathWatcher(cleaned::add);

        // The dead binder is registered first under the same process name; the live one registered
        // after it must still be watched.
        watcher.register(deadBinder, "client.process");
        watcher.register(liveBinder, "client.process");
        recipient[0].binderDied();

        // poll() without a timeout returns null unless the cleanup ran inside binderDied, so this
        // proves the name was cleaned up synchronously.
        assertEquals("client.process", cleaned.poll());
    }

    @Test
    public void directDownloadChecksTheSize() throws Exception {
        DavsRequestExecutor executor = new DavsRequestExecutor(mHost.app, securedRoot());
        String url = "https://api.amazonalexa.com/files/wakeword/alexa/model.bin";

        // A declared size one byte over the real file makes the synchronous download fail with
        // OTHER and leaves no file at type/name.
        DownloadResult wrongSize = executor.downloadArtifact(vendable(url, MODEL.length + 1));
        assertEquals(ResponseCode.OTHER, wrongSize.getResponseCode());
        assertFalse(new File(securedRoot(), "wakeword/model.bin").exists());

        // With the exact size the returned file holds the model bytes.
        DownloadResult rightSize = executor.downloadArtifact(vendable(url, MODEL.length));
        assertArrayEquals(MODEL, Files.readAllBytes(rightSize.getArtifactFile().toPath()));
    }

    /**
     * ADMCallbackManager deletes a failed download's file after it tells the client.
     */
    private static void assertGone(File file) throws InterruptedException {
        // Up to 50 waits of 100 ms, five seconds in all, stopping as soon as the file is gone.
        for (int i = 0; i < 50 && file.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(file.exists());
    }

    private ExampleClient connectedClient() {
        ExampleClient client = new ExampleClient(mHost.app);
        // Runs the host's pending work so the client's bind completes before the test uses it.
        mHost.idle();
        assertTrue(client.getIsDavsClientConnected());
        return client;
    }

    private String securedRoot() {
        // The secured storage directory, which the executor writes downloads under.
        return SharedAssetStorage.getSecuredStorageDirectory(mHost.app).getAbsolutePath();
    }

    private void write(String path, byte[] contents) throws Exception {
        File file = new File(mFolder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents);
    }

    static ArtifactRequest request(String type, String key, Bundle options) {
        // Version 2 requests with an empty bundle in the second slot; options carry the per-test
        // settings.
        return new ArtifactRequest(type, key, new Bundle(), options, DavsVersion.V2);
    }

    private static VendableArtifact vendable(String url, long size) throws Exception {
        // The type comes from the URL, AED for paths containing /AED/ and wakeword otherwise, with
        // key k; the size goes into artifactSize so a test can make it wrong.
        return VendableArtifact.fromJson(request(url.contains("/AED/") ? "AED" : "wakeword", "k", new Bundle()),
                "{\"artifactIdentifier\":\"id\",\"downloadUrl\":\"" + url + "\",\"artifactSize\":" + size + "}");
    }

    /**
     * A fixed download status with the given HTTP code and DownloadManager status; the reason is
     * always 0.
     */
    private static IAmazonDownloadManager.IDownloadStatus status(final long httpCode, final int translated) {
        return new IAmazonDownloadManager.IDownloadStatus() {
            @Override
            public long getHttpResponseCode() {
                return httpCode;
            }

            @Override
            public int getTranslatedStatus() {
                return translated;
            }

            @Override
            public int getReason() {
                return 0;
            }
        };
    }

    /**
     * Always agrees to download, whatever the size, and ignores failures.
     */
    static IDavsCacheCheckCallback cacheCheck() {
        return new IDavsCacheCheckCallback.Stub() {
            @Override
            public boolean checkIfOkToDownload(VendableArtifact vendableArtifact, long downloadSize) {
                return true;
            }

            @Override
            public void onFailure(int errorCode) {
            }
        };
    }

    /**
     * Keeps only downloads and failures, as text lines such as onFailure followed by the code, in
     * a queue the test can wait on; onStart and progress are dropped.
     */
    static class RecordingDownloadCallback extends IDavsDownloadCallback.Stub {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onStart() {
        }

        @Override
        public void onProgressUpdate(int progress) {
        }

        @Override
        public void onArtifactDownloaded(VendableArtifact vendableArtifact, String artifactPath) {
            events.add("onArtifactDownloaded " + artifactPath);
        }

        @Override
        public void onFailure(int errorCode) {
            events.add("onFailure " + errorCode);
        }
    }
}
