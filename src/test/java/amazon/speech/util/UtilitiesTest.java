/*
 * Checks two utilities under Robolectric: Log, which writes to the Android log and hands Sharkable
 * objects to the CsmSharkListener singleton while it records, and RuntimePersistentHelper, which
 * publishes whether Alexa is enabled to the host's runtime persistent manager and republishes when
 * the alexa_enabled setting changes.
 */
package amazon.speech.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import amazon.speech.csmshark.CsmSharkListener;
import amazon.speech.csmshark.Sharkable;

import android.provider.Settings;

import davsexample.DeviceHost;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Log with its sharkables, and RuntimePersistentHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void logWritesTheAndroidLogAndSharkablesOfAWindowAreKept() {
        Log.w("UtilitiesTest", "warned");
        assertEquals("warned", ShadowLog.getLogsForTag("UtilitiesTest").get(0).msg);

        Sharkable before = new Sharkable() { };
        Sharkable early = new Sharkable() { };
        Sharkable late = new Sharkable() { };
        CsmSharkListener listener = CsmSharkListener.getInstance();
        // Logged before recording starts, so it is never kept.
        Log.s(before);
        listener.startRecording();
        Log.s(early);
        // Moves the clock five seconds between the two sharkables, so a one-second window holds
        // only the late one and a ten-second window holds both.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Log.s(late);

        assertEquals(Arrays.asList(late), listener.getSharkables(1000));
        assertEquals(Arrays.asList(early, late), listener.getSharkables(10000));
        listener.stopRecording();
        // After recording stops new sharkables are ignored, while those already kept stay.
        Log.s(new Sharkable() { });
        assertEquals(Arrays.asList(early, late), listener.getSharkables(10000));
    }

    @Test
    public void alexaEnabledIsPublishedAndRepublishedOnChange() throws Exception {
        DeviceHost host = new DeviceHost(mFolder.getRoot(), DeviceHost.US_PFM, 100000);
        RuntimePersistentHelper helper = new RuntimePersistentHelper(host.app, "sim");
        assertNull(host.runtimePersistentManager.getPublishedFeature("sim"));

        // Nothing is published until updatePersistence runs; with alexa_enabled unset it publishes
        // true.
        helper.updatePersistence();
        assertEquals(true, host.runtimePersistentManager.getPublishedFeature("sim"));

        helper.registerContentObserver(host.app);
        Settings.Secure.putInt(host.app.getContentResolver(), "alexa_enabled", 0);
        // Runs the host's pending work so the content observer delivers the change.
        host.idle();
        assertEquals(false, host.runtimePersistentManager.getPublishedFeature("sim"));
    }
}
