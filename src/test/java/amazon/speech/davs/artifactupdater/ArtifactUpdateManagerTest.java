/*
 * Builds an ArtifactUpdateManager on a DeviceHost context with two single-thread executors, one
 * for updates and one for the watchdog. Its SecureRandom returns mRandom from nextDouble, so
 * jitter is fixed. setUp registers one fingerprint database artifact, which leaves a current
 * runnable and its scheduled future for the tests to inspect. The tests call the manager's hooks
 * directly and read its fields and the future's remaining delay.
 */
package amazon.speech.davs.artifactupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import amazon.speech.davs.davsclient.DavsClient;
import amazon.speech.davs.davsclient.DavsResponse;
import amazon.speech.util.SystemPropertiesHelper;

import android.content.Context;

import davsexample.DeviceHost;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ArtifactUpdateManager's schedule: back-off, its reset, the watchdog; and the timestamp it
 * rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtifactUpdateManagerTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final ScheduledThreadPoolExecutor mUpdates = new ScheduledThreadPoolExecutor(1);
    private final ScheduledThreadPoolExecutor mWatchdog = new ScheduledThreadPoolExecutor(1);
    /**
     * 0.5 puts jitter at the middle of its range, where it adds nothing. The back-off test relies
     * on this to compare delays with the plain base.
     */
    private double mRandom = 0.5;
    private PersistentArtifactTimestampStore mTimestamps;
    private ArtifactUpdateManager mManager;

    @Before
    public void setUp() throws Exception {
        Context context = new DeviceHost(mFolder.getRoot(), DeviceHost.US_PFM, 100000).app;
        mTimestamps = new PersistentArtifactTimestampStore(context);
        mManager = new ArtifactUpdateManager(new ArtifactUpdateRunnableFactory(), mUpdates,
                DavsClient.Factory.createDavsClient(context), mTimestamps, new SynchronizedRunnableParamsHolder(),
                mWatchdog, new SystemPropertiesHelper(), new SecureRandom() {
                    @Override
                    public double nextDouble() {
                        return mRandom;
                    }
                });
        // The field is set directly, as the constructor takes no context.
        mManager.mContext = context;
        mManager.startOrModifyArtifactUpdateTask(new FingerprintDatabaseArtifact(Arrays.asList("1"), "alexa", "none",
                10, "en-US"), new IArtifactUpdateListener.Stub() {
                    @Override
                    public void onArtifactUpdated(String type, String path, String wakeword, String locale) {
                    }
                });
    }

    /**
     * Drops what waits and lets a running update finish: an interrupt would break its host lookup.
     */
    @After
    public void tearDown() {
        for (ScheduledThreadPoolExecutor executor : Arrays.asList(mUpdates, mWatchdog)) {
            // false makes shutdown cancel every task still waiting on its delay, instead of
            // running it later.
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            executor.shutdown();
        }
    }

    private long scheduledDelay() {
        // getDelay gives the time left until the next run, so it is read soon after scheduling and
        // compared within one second.
        return ((ScheduledFuture<?>) mManager.mArtifactRunnableFuture).getDelay(TimeUnit.MILLISECONDS);
    }

    @Test
    public void networkErrorsBackOffToAnHourAndCompletionResets() {
        // From a one-minute base each timeout doubles the delay: 2, 4, 8, 16, 32, then 64 is
        // capped at 60 and stays there.
        for (long minutes : new long[] {2, 4, 8, 16, 32, 60, 60}) {
            mManager.handleExecutionFinished(DavsResponse.CONNECTION_TIMED_OUT);
            long expected = TimeUnit.MINUTES.toMillis(minutes);
            assertEquals(expected, mManager.getCurrentBaseBackoff());
            assertTrue(scheduledDelay() + " is not " + expected, Math.abs(scheduledDelay() - expected) < 1000);
        }

        mManager.handleExecutionFinished(DavsResponse.SUCCESS);
        assertEquals(0, mManager.mBackoffLevel);
        assertEquals(TimeUnit.MINUTES.toMillis(1), mManager.getCurrentBaseBackoff());
    }

    @Test
    public void jitterStaysWithinTwentyPercent() {
        mRandom = 0.0;
        // 96000 is 120000 less 20%. 143995 is 120000 × (0.8 + 0.4 × 0.9999) = 143995.2 rounded
        // down, just under the ceiling of 144000.
        assertEquals(96000, mManager.jitter(120000));
        mRandom = 0.9999;
        assertEquals(143995, mManager.jitter(120000));
    }

    @Test
    public void watchdogReplacesOnlyAStaleTask() {
        ArtifactUpdateRunnable first = mManager.mArtifactUpdateRunnable;
        // A last timestamp 71 minutes old counts as stale, so the watchdog builds a new runnable.
        // After a fresh timestamp, the same runnable is kept.
        mTimestamps.updateTimestamp(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(71));
        mManager.watchdogCheck();
        ArtifactUpdateRunnable replacement = mManager.mArtifactUpdateRunnable;
        assertNotSame(first, replacement);

        mTimestamps.updateTimestamp();
        mManager.watchdogCheck();
        assertSame(replacement, mManager.mArtifactUpdateRunnable);
    }

    @Test
    public void timestampStoreRefusesAnOlderTime() {
        // The store keeps the later time, so the second, older write leaves 2000 in place.
        mTimestamps.updateTimestamp(2000);
        mTimestamps.updateTimestamp(1000);
        assertEquals(2000, mTimestamps.getTimestamp());
    }
}
