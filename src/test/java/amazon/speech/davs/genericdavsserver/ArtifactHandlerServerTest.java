/*
 * Builds an ArtifactHandlerServer over a shared ledger map, a metrics sink that records every
 * scheduled delay and a random source fixed by mRandom, then checks the delays it chooses. Each
 * test registers through register(), reads the ledger from mArtifacts by the returned key, and
 * compares the newest entry of mScheduledDelays with the expected delay. The cases cover jitter
 * bounds, failure back-off and its reset, delays taken from registration options and from the
 * delay-disable property, refused registrations, and deregistration.
 */
package amazon.speech.davs.genericdavsserver;

import static amazon.speech.davs.genericdavsserver.GenericDavsServiceTest.cacheCheck;
import static amazon.speech.davs.genericdavsserver.GenericDavsServiceTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.speech.davs.genericdavsclient.ResponseCode;
import amazon.speech.davs.genericdavsclient.Util;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemProperties;

import davsexample.DeviceHost;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scheduling rules of ArtifactHandlerServer.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtifactHandlerServerTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private DeviceHost mHost;
    /**
     * The map handed to the server as its ledger store, so tests can see which registrations it
     * kept and fetch a ledger by its key.
     */
    private final ConcurrentHashMap<String, ArtifactLedger> mArtifacts = new ConcurrentHashMap<>();
    /**
     * Every delay the server reports through recordDavsScheduledDelay, in order; last() gives the
     * one from the most recent scheduling.
     */
    private final List<Long> mScheduledDelays = new ArrayList<>();
    /**
     * Read by the fake SecureRandom on each call, so a test can change it after the server is
     * built; 0.5 leaves jittered delays at their base.
     */
    private double mRandom = 0.5;

    @Before
    public void setUp() throws Exception {
        mHost = new DeviceHost(mFolder.getRoot(), DeviceHost.US_PFM, 100000);
    }

    @After
    public void tearDown() {
        // Clears the property that the registration test sets to true, so shortened delays do not
        // carry into later tests.
        SystemProperties.set("persist.davs.delay.disable", "");
    }

    /**
     * With the random source at 0.5 a jittered delay is its base, so the recorded delay is the
     * one the rules chose.
     */
    private ArtifactHandlerServer server() {
        Context context = mHost.app;
        MetricsManager metrics = new MetricsManager(context) {
            @Override
            public void recordDavsScheduledDelay(String artifactType, long time) {
                mScheduledDelays.add(time);
            }
        };
        SecureRandom random = new SecureRandom() {
            @Override
            public double nextDouble() {
                return mRandom;
            }
        };
        // The death watcher's cleanup does nothing here, so a client's death has no effect in
        // these tests.
        return new ArtifactHandlerServer(context, metrics, mArtifacts, new ConcurrentHashMap<String, Integer>(),
                new ClientDeathWatcher(process -> { }), new CheckAndDownloadArtifact(context), random,
                new ArtifactMetricsHelper(Util.heapInfo()));
    }

    private String register(ArtifactHandlerServer server, String type, String key, String option, String value) {
        Bundle options = new Bundle();
        // A null option leaves the options bundle empty, which gives the default delay.
        if (option != null) {
            options.putString(option, value);
        }
        return server.registerArtifact(request(type, key, options), new GenericDavsServiceTest.RecordingDownloadCallback(),
                cacheCheck(), 1, new Binder(), "client");
    }

    @Test
    public void jitterStaysWithinItsFactor() {
        ArtifactHandlerServer server = server();
        // At 0.0 the result is the base minus its 30%, 7000; at 0.9999 it is just under the base
        // plus 30%, 13000, and comes out as 12999.
        mRandom = 0.0;
        assertEquals(7000, server.jitter(10000, 0.30));
        mRandom = 0.9999;
        assertEquals(12999, server.jitter(10000, 0.30));
        // A zero base and a factor of 1.5 are both rejected.
        assertThrows(IllegalArgumentException.class, () -> server.jitter(0, 0.30));
        assertThrows(IllegalArgumentException.class, () -> server.jitter(10000, 1.5));
    }

    @Test
    public void failuresBackOffToAnHourAndSuccessResets() throws Exception {
        ArtifactHandlerServer server = server();
        String key = register(server, "wakeword", "backoff", null, null);
        ArtifactLedger ledger = mArtifacts.get(key);
        // Each connection failure doubles the delay from 2 minutes: 2, 4, 8, 16, 32, then the hour
        // cap instead of 64, and the hour again.
        long[] minutes = {2, 4, 8, 16, 32, 60, 60};
        for (long expected : minutes) {
            server.retryDownload(ledger, ResponseCode.CONNECTION_FAILED);
            assertEquals(TimeUnit.MINUTES.toMillis(expected), (long) last(mScheduledDelays));
        }
        // Seven failures leave the level at 6, not 7, so the level is capped as well as the delay.
        assertEquals(6, ledger.getBackOffLevel());

        // NO_ARTIFACT_FOUND is not an error response, so it schedules the plain hour and leaves
        // the level where it was.
        server.retryDownload(ledger, ResponseCode.NO_ARTIFACT_FOUND);
        assertEquals(HOUR, (long) last(mScheduledDelays));
        assertEquals(6, ledger.getBackOffLevel());

        // A successful answer with no artifactTimeToLive resets the level to 0 and puts the next
        // check an hour out.
        server.rescheduleArtifact(amazon.speech.davs.genericdavsclient.VendableArtifact.fromJson(
                ledger.getArtifactRequest(), "{\"artifactIdentifier\":\"i\",\"downloadUrl\":\"https://h/f\"}"), ledger);
        assertEquals(0, ledger.getBackOffLevel());
        assertEquals(HOUR, (long) last(mScheduledDelays));

        // After one more failure, an answer whose time to live passed a second ago still gives an
        // hour rather than an immediate check.
        server.retryDownload(ledger, ResponseCode.CONNECTION_FAILED);
        server.rescheduleArtifact(amazon.speech.davs.genericdavsclient.VendableArtifact.fromJson(
                ledger.getArtifactRequest(), "{\"artifactIdentifier\":\"i\",\"downloadUrl\":\"https://h/f\","
                        + "\"artifactTimeToLive\":" + (System.currentTimeMillis() - 1000) + "}"), ledger);
        assertEquals(HOUR, (long) last(mScheduledDelays));
    }

    @Test
    public void registrationDelayFollowsOptionsAndIsCappedAtAnHour() {
        ArtifactHandlerServer server = server();
        // With no options the first check is an hour out.
        register(server, "wakeword", "default", null, null);
        assertEquals(HOUR, (long) last(mScheduledDelays));

        // should_download_immediately brings the first check to one second.
        register(server, "AED", "now", "should_download_immediately", "true");
        assertEquals(1000, (long) last(mScheduledDelays));

        // A current_ttl 20 minutes ahead is scheduled at about its distance; the bounds allow for
        // time passing between the two clock reads and up to one second of slack.
        long ttl = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20);
        register(server, "wakeword", "ttl", "current_ttl", Long.toString(ttl));
        long delay = last(mScheduledDelays);
        assertTrue(delay + " is not the TTL's distance", delay <= ttl - System.currentTimeMillis() + 1000
                && delay > TimeUnit.MINUTES.toMillis(19));

        // A TTL three hours ahead is capped at the hour.
        register(server, "wakeword", "far", "current_ttl", Long.toString(System.currentTimeMillis() + 3 * HOUR));
        assertEquals(HOUR, (long) last(mScheduledDelays));

        // With persist.davs.delay.disable set, even a 20-minute TTL is scheduled 1 ms out.
        SystemProperties.set("persist.davs.delay.disable", "true");
        register(server, "wakeword", "disabled", "current_ttl", Long.toString(ttl));
        assertEquals(1, (long) last(mScheduledDelays));
    }

    @Test
    public void unknownTypeUnreadableTtlAndCallerWithoutPermissionAreRefused() {
        ArtifactHandlerServer server = server();
        // An unknown type is refused on each attempt and a TTL that is not a number fails parsing;
        // none of these leaves a ledger behind.
        assertThrows(IllegalArgumentException.class, () -> register(server, "music", "song", null, null));
        assertThrows(IllegalArgumentException.class, () -> register(server, "music", "song", null, null));
        assertThrows(NumberFormatException.class, () -> register(server, "wakeword", "alexa", "current_ttl", "soon"));
        assertTrue(mArtifacts.isEmpty());

        // Without the DAVS permission both registering and deregistering throw SecurityException.
        shadowOf(mHost.app).denyPermissions("amazon.speech.permission.DAVS");
        assertThrows(SecurityException.class, () -> register(server, "wakeword", "alexa", null, null));
        assertThrows(SecurityException.class, () -> server.deregisterArtifact("wakewordalexa"));
    }

    @Test
    public void deregisterStopsFurtherChecks() {
        ArtifactHandlerServer server = server();
        String key = register(server, "wakeword", "alexa", null, null);
        ArtifactLedger ledger = mArtifacts.get(key);

        // Deregistering returns 0, drops the ledger from the map and leaves its scheduler refusing
        // tasks, so no further check can be queued.
        assertEquals(0, server.deregisterArtifact(key));

        assertTrue(mArtifacts.isEmpty());
        assertThrows(RejectedExecutionException.class, () -> ledger.scheduleTask(1));
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was scheduled, which fails the calling test.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
