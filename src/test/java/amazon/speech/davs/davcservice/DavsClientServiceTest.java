/*
 * Boots a DeviceHost with two fingerprint databases placed in its files folder, then reaches
 * DavsClientService through host.route in two ways. The GET_ARTIFACT_UPDATER_SERVICE action yields
 * a binder wrapped as IArtifactUpdaterClient, and a plain component intent yields the DavsManager
 * object itself. Results from listeners and callbacks arrive on other threads and reach the test
 * thread through mResults as space-joined strings. Each wait is capped at 20 seconds.
 */
package amazon.speech.davs.davcservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.speech.davs.artifactupdater.IArtifactUpdateListener;
import amazon.speech.davs.artifactupdater.IArtifactUpdaterClient;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import com.google.common.hash.Hashing;

import davsexample.DeviceHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DavsClientService's binders, ArtifactUpdater and DavsManager, against the DAVS server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DavsClientServiceTest {
    /**
     * Both databases hold these bytes, so a delivered file and its MD5 checksum can be checked
     * against them.
     */
    private static final byte[] FINGERPRINTS = "fingerprints".getBytes();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private DeviceHost mHost;
    /**
     * Blocking queue shared by every listener. poll returns null on timeout, and the following
     * split then fails the test.
     */
    private final BlockingQueue<String> mResults = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // The updater keeps updating alexa's in the background, so DavsManager fetches another.
        for (String db : new String[] {"alexa/en-US/fp.db", "computer/en-US/cp.db"}) {
            File file = new File(mFolder.getRoot(), "fingerprintDb/" + db);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), FINGERPRINTS);
        }
        mHost = new DeviceHost(mFolder.getRoot(), DeviceHost.US_PFM, 100000);
        mHost.boot();
    }

    @After
    public void tearDown() {
        // Resets the property after each test, so a period set by one test does not carry into the
        // next.
        SystemProperties.set("persist.artifact.period", "");
    }

    private IArtifactUpdaterClient updater() {
        return IArtifactUpdaterClient.Stub.asInterface(mHost.route(new Intent(
                "amazon.speech.intent.action.GET_ARTIFACT_UPDATER_SERVICE").setComponent(
                new ComponentName(mHost.app, DavsClientService.class))));
    }

    private void register(IArtifactUpdaterClient updater) throws Exception {
        // Registers engine ids 1 and 2, wakeword alexa and locale en-US. Each update is recorded
        // as type, path, wakeword and locale joined by spaces, which is how the test splits it
        // back apart.
        updater.registerArtifact(Arrays.asList("1", "2"), "alexa", "none", 100, "en-US",
                new IArtifactUpdateListener.Stub() {
                    @Override
                    public void onArtifactUpdated(String type, String path, String wakeword, String locale) {
                        mResults.add(type + " " + path + " " + wakeword + " " + locale);
                    }
                });
    }

    /**
     * The file lies under external storage's artifact/fingerprintDb/, as the server named it.
     */
    private static void assertArtifact(String path, String name) throws Exception {
        assertTrue(path, path.endsWith("/artifact/fingerprintDb/" + name));
        assertArrayEquals(FINGERPRINTS, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void updaterDeliversTheFingerprintDatabase() throws Exception {
        SystemProperties.set("persist.artifact.period", "500");
        register(updater());

        String[] update = mResults.poll(20, TimeUnit.SECONDS).split(" ");
        // Index 1 is the path, which assertArtifact checks separately because only its tail is
        // fixed.
        assertEquals(Arrays.asList("fingerprintDb", "alexa", "en-US"), Arrays.asList(update[0], update[2], update[3]));
        assertArtifact(update[1], "fp.db");
    }

    @Test
    public void callerWithoutTheUpdatePermissionIsRefused() {
        // The binder is fetched before the permission is denied, so only the registerArtifact call
        // meets the check and throws SecurityException back to the caller.
        IArtifactUpdaterClient updater = updater();
        shadowOf(mHost.app).denyPermissions("amazon.speech.permission.UPDATE_ARTIFACTS");
        assertThrows(SecurityException.class, () -> register(updater));
    }

    @Test
    public void davsManagerReportsTheChecksumOrTheError() throws Exception {
        // Without the action, the route returns the service's DavsManager object, so its calls run
        // in this process with no binder in between.
        DavsManager manager = (DavsManager) mHost.route(new Intent().setComponent(
                new ComponentName(mHost.app, DavsClientService.class)));
        DavsCallback callback = new DavsCallback() {
            @Override
            public void onSuccess(String artifactPath, String artifactChecksum) {
                mResults.add(artifactPath + " " + artifactChecksum);
            }

            @Override
            public void onError(int errorCode) {
                mResults.add("error " + errorCode);
            }
        };
        String url = "https://api.amazonalexa.com/v1/deviceArtifacts/fingerprintDb?wakewordLocale=en-US&wakewordName=";

        // The computer wakeword has a database, cp.db, so success carries its path and the MD5 hex
        // of FINGERPRINTS. The wakeword hey has none and yields error 404.
        manager.updateArtifactAsync(url + "computer", DavsManager.FINGERPRINTDB_ARTIFACT, callback);
        String[] success = mResults.poll(20, TimeUnit.SECONDS).split(" ");
        assertArtifact(success[0], "cp.db");
        assertEquals(Hashing.md5().hashBytes(FINGERPRINTS).toString(), success[1]);

        manager.updateArtifactAsync(url + "hey", DavsManager.FINGERPRINTDB_ARTIFACT, callback);
        assertEquals("error 404", mResults.poll(20, TimeUnit.SECONDS));
    }
}
