/*
 * Covers three parts of the generic client library without a running service. VendableArtifact is
 * built from JSON plus an ArtifactRequest and sent through a Parcel. ClientProcessTemplate is
 * driven against an ArtifactHandler whose bind does nothing and whose downloadOnce fires the
 * failure callback itself. ArtifactExtractor unpacks tar.gz files that tarGz builds with one entry
 * each.
 */
package amazon.speech.davs.genericdavsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import amazon.speech.simclient.common.ServiceConnectionManager;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client library's requests, vended artifacts and extractor.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientLibraryTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Every request carries a locale in its dictionary and a current_ttl option, so the parcel
     * test can check that both bundles survive.
     */
    private static ArtifactRequest request(DavsVersion version) {
        Bundle dictionary = new Bundle();
        dictionary.putString("locale", "en-US");
        Bundle options = new Bundle();
        options.putString("current_ttl", "1234");
        return new ArtifactRequest("wakeword", "alexa", dictionary, options, version);
    }

    @Test
    public void vendableArtifactCrossesAParcelWithItsRequest() throws Exception {
        VendableArtifact artifact = VendableArtifact.fromJson(request(DavsVersion.V2),
                "{\"artifactIdentifier\":\"id\",\"downloadUrl\":\"https://h/m.bin\",\"artifactSize\":10,"
                        + "\"artifactTimeToLive\":99,\"urlExpiryEpoch\":7}");
        // The current size is set before writing, so the parcel must carry it as well as the JSON
        // fields.
        artifact.setCurrentSize(4);
        Parcel parcel = Parcel.obtain();
        artifact.writeToParcel(parcel, 0);
        // Rewinds to the start, so createFromParcel reads what writeToParcel just wrote.
        parcel.setDataPosition(0);

        VendableArtifact read = VendableArtifact.CREATOR.createFromParcel(parcel);

        assertEquals("id", read.getIdentifier());
        assertEquals("https://h/m.bin", read.getS3Url());
        assertEquals(10, read.getTotalSize());
        assertEquals(4, read.getCurrentSize());
        assertEquals(99, read.getArtifactTtl());
        assertEquals(7, read.getUrlExpiryEpoch());
        assertEquals("alexa", read.getArtifactRequest().getArtifactKey());
        assertEquals("en-US", read.getArtifactRequest().getArtifactDictionary().getString("locale"));
        assertEquals("1234", read.getArtifactRequest().getArtifactOptions().getString("current_ttl"));
        assertEquals(DavsVersion.V2, read.getArtifactRequest().getDavsVersion());
        // 11 exceeds the total size of 10 taken from artifactSize, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> read.setCurrentSize(11));
    }

    @Test
    public void versionOneRequestIsRefused() {
        // A V1 request is refused by fromJson even though an identifier and a URL are present.
        assertThrows(IllegalArgumentException.class, () -> VendableArtifact.fromJson(request(DavsVersion.V1),
                "{\"artifactIdentifier\":\"id\",\"downloadUrl\":\"https://h/m.bin\"}"));
    }

    @Test
    public void downloadOnceThatEndsWhileItIsRequestedCanBeRequestedAgain() throws Exception {
        final List<Thread> binderThreads = new ArrayList<>();
        // bind does nothing, so no service connects and the override below is the only path a
        // download takes.
        ArtifactHandler handler = new ArtifactHandler(RuntimeEnvironment.getApplication(), new ServiceConnectionManager() {
            @Override
            public void bind(Context context, Intent intent, ServiceConnection connection) {
            }
        }) {
            @Override
            public String downloadOnce(ArtifactRequest artifactRequest, IDavsDownloadCallback downloadCallback,
                                       IDavsCacheCheckCallback cachecheckCallbacks, int requestType,
                                       IBinder tokenBinder, String callingPackageName) throws RemoteException {
                // The service reports the failure on a binder thread before this call returns.
                Thread binderThread = new Thread(() -> {
                    try {
                        downloadCallback.onFailure(ResponseCode.NO_ARTIFACT_FOUND.code());
                    } catch (RemoteException e) {
                        throw new AssertionError(e);
                    }
                });
                binderThreads.add(binderThread);
                binderThread.start();
                try {
                    // join waits up to 500 ms, so onFailure normally finishes before downloadOnce
                    // returns "key".
                    binderThread.join(500);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return "key";
            }
        };
        ClientProcessTemplate client = new ClientProcessTemplate(RuntimeEnvironment.getApplication(), handler,
                new HashMap<String, String>(), new HashMap<String, String>()) {
            @Override
            protected void onDAVSServiceConnected() {
            }

            @Override
            protected void onDAVSServiceDisconnected() {
            }

            @Override
            protected boolean OkToDownloadArtifact(VendableArtifact vendableArtifact, long expectedArtifactSize,
                                                   HashMap<String, String> callbackParams) {
                return true;
            }

            @Override
            protected void onDownloadComplete(VendableArtifact vendableArtifact, String artifactPath,
                                              HashMap<String, String> callbackParams) {
            }
        };
        // Marks the client connected by hand, since bind never delivers a connection.
        client.setIsDavsClientConnected(true);
        HashMap<String, String> params = new HashMap<>();
        // The identifier under ARTIFACT_IDENTIFIER_KEY matches the key passed to
        // downloadOnceArtifact, so both calls refer to one artifact.
        params.put(ClientProcessTemplate.ARTIFACT_IDENTIFIER_KEY, "once");

        client.downloadOnceArtifact(request(DavsVersion.V2), "once", params);
        // Waiting for the first binder thread ensures its failure has been handled before the
        // second request.
        binderThreads.get(0).join();
        client.downloadOnceArtifact(request(DavsVersion.V2), "once", params);

        // Two binder threads mean the second request reached downloadOnce instead of being treated
        // as still running.
        assertEquals(2, binderThreads.size());
    }

    @Test
    public void extractorWritesEntriesAndRefusesThoseLeadingOutside() throws Exception {
        File out = new File(mFolder.getRoot(), "out");
        File good = tarGz("good.tar.gz", "model/a.bin");
        // extractArtifact returns the destination's absolute path, and each entry lands at its
        // relative name beneath it.
        assertEquals(out.getAbsolutePath(), new ArtifactExtractor().extractArtifact(good, out));
        assertEquals("data of model/a.bin", new String(Files.readAllBytes(new File(out, "model/a.bin").toPath())));

        File evil = tarGz("evil.tar.gz", "../evil.bin");
        // An entry named ../evil.bin would land beside out. The extractor throws IOException,
        // writes nothing there, and still leaves out as a folder.
        assertThrows(IOException.class, () -> new ArtifactExtractor().extractArtifact(evil, out));
        assertFalse(new File(mFolder.getRoot(), "evil.bin").exists());
        assertTrue(out.isDirectory());
    }

    private File tarGz(String name, String entryName) throws IOException {
        File file = new File(mFolder.getRoot(), name);
        byte[] data = ("data of " + entryName).getBytes();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(Files.newOutputStream(file.toPath())))) {
            // true keeps the entry name as given, so ../evil.bin reaches the archive unaltered.
            TarArchiveEntry entry = new TarArchiveEntry(entryName, true);
            // The size is set before putArchiveEntry, and exactly that many bytes must be written
            // before closeArchiveEntry.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        return file;
    }
}
