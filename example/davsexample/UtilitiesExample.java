/*
 * Calls the shared utilities as a caller would, under Robolectric. Log output goes to stdout.
 * Sharkables from Log.s are recorded by CsmSharkListener and filtered by age, with
 * ShadowSystemClock moving time so the window check gives a fixed result. RuntimePersistentHelper
 * publishes a feature to the host's RuntimePersistentManager and follows a secure setting.
 * InteractionRequestData's timestamp is read before and after setting it.
 */
package davsexample;

import amazon.speech.csmshark.CsmSharkListener;
import amazon.speech.csmshark.Sharkable;
import amazon.speech.simclient.metrics.upl.data.InteractionRequestData;
import amazon.speech.util.Log;
import amazon.speech.util.RuntimePersistentHelper;

import android.provider.Settings;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The shared utilities as a caller uses them, under Robolectric. System property util.window
 * gives the span in milliseconds of the sharkables asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesExample {
    @Test
    public void run() throws Exception {
        // ShadowLog copies log lines to this stream, so they show in the run's output.
        ShadowLog.stream = System.out;
        Log.i("UtilitiesExample", "an info line");
        Log.e("UtilitiesExample", "an error line", new IllegalStateException("the cause"));

        CsmSharkListener listener = CsmSharkListener.getInstance();
        // startRecording clears any earlier entries and must come before the Log.s calls, or the
        // listener drops them.
        listener.startRecording();
        Log.s(new Event("first"));
        // Puts 3 s between the two events. With the default window of 1000 ms, "since" is now-1000
        // and the first event, at now-3000, is left out, so only [second] prints. A window of 3000
        // or more includes both, since the comparison is inclusive.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Log.s(new Event("second"));
        // Integer.getInteger gives 1000 when the property is missing or not an integer.
        int window = Integer.getInteger("util.window", 1000);
        System.out.println("sharkables of the last " + window + " ms: " + listener.getSharkables(window));
        listener.stopRecording();

        // The host comes after the sharkable part, serving the "target" folder with 1000 free
        // blocks; only its app and persistence manager are used here.
        DeviceHost host = new DeviceHost(new File("target"), DeviceHost.US_PFM, 1000);
        RuntimePersistentHelper helper = new RuntimePersistentHelper(host.app, "alexa_sim");
        helper.updatePersistence();
        System.out.println("published alexa_sim: " + host.runtimePersistentManager.getPublishedFeature("alexa_sim"));
        helper.registerContentObserver(host.app);
        Settings.Secure.putInt(host.app.getContentResolver(), "alexa_enabled", 0);
        // Idling runs the content observer on the main looper before the published value is read
        // again.
        host.idle();
        System.out.println("after alexa_enabled=0, published alexa_sim: "
                + host.runtimePersistentManager.getPublishedFeature("alexa_sim"));
        helper.unregisterContentObserver(host.app);

        InteractionRequestData data = new InteractionRequestData();
        // Concatenation runs left to right, so the initial timestamp is read before the setter
        // runs. The setter returns the same record, so the chained getter shows the new value.
        System.out.println(data.getType() + " record, initiation timestamp " + data.getInitiationTimestamp()
                + ", then " + data.setInitiationTimestamp(System.currentTimeMillis()).getInitiationTimestamp());
    }

    /**
     * Minimal sharkable whose toString gives its name, so the printed collection lists event
     * names.
     */
    private static class Event implements Sharkable {
        private final String mName;

        Event(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
