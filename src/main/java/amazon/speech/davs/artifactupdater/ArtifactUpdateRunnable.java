/*
 * Runs one fingerprint-database update. It reads the current artifact and client listener from the
 * shared params holder, builds a DAVS request URL from the artifact's fields, and asks the
 * DavsClient to download it. It records request, timing and result metrics, and passes the
 * downloaded file path to the client listener only when the result passes verification. The
 * runnable listener hears onExecutionStarted once the parameters are valid, and hears
 * onExecutionFinished on every exit, including failures, with the response or null.
 */
package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.davsclient.DavsClient;
import amazon.speech.davs.davsclient.DavsResponse;
import amazon.speech.davs.davsclient.DavsResult;
import amazon.speech.davs.davsclient.DavsUriBuilder;
import amazon.speech.davs.davsclient.Util;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Pair;

/**
 * Executes an update for the {@link FingerprintDatabaseArtifact} in the param holder when ran.
 * Notifies {@link #mArtifactRunnableListener} when execution finishes.
 */
public class ArtifactUpdateRunnable implements Runnable {

    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, ArtifactUpdateRunnable.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    /**
     * Read once per run, so a run uses whichever artifact and listener were set most recently
     * before getParams is called.
     */
    SynchronizedRunnableParamsHolder mSynchronizedParamsHolder;
    DavsClient mDavsClient;
    ArtifactUpdateRunnableListener mArtifactRunnableListener;

    Context mContext;
    MetricsManager mMetricsManager;

    /**
     * {@link Runnable} which performs the network request/response to update an artifact based on the previously
     * set {@link #mSynchronizedParamsHolder}
     */
    public ArtifactUpdateRunnable(SynchronizedRunnableParamsHolder synchronizedParamsHolder, DavsClient davsClient,
            ArtifactUpdateRunnableListener runnableListener, Context context) {

        Util.nullCheck(synchronizedParamsHolder, "runnableParamsHolder");
        Util.nullCheck(davsClient, "davsClient");
        Util.nullCheck(runnableListener, "runnableListener");
        Util.nullCheck(context, "context");

        this.mSynchronizedParamsHolder = synchronizedParamsHolder;
        this.mDavsClient = davsClient;
        this.mArtifactRunnableListener = runnableListener;
        this.mContext = context;
        // Each runnable gets its own MetricsManager, bound to the same context it was given.
        this.mMetricsManager = new MetricsManager(context);
    }

    @Override
    public void run() {

        // Stays null unless the DAVS call returns, so onExecutionFinished receives null when the
        // parameter checks, URL building or the request itself throw.
        DavsResponse result = null;
        try {
            // A single synchronized read returns artifact and listener together, so a concurrent
            // setParams cannot pair an old artifact with a new listener.
            Pair<FingerprintDatabaseArtifact, IArtifactUpdateListener> params = mSynchronizedParamsHolder.getParams();
            FingerprintDatabaseArtifact fingerprintDatabaseArtifact = params.first;
            IArtifactUpdateListener artifactUpdateListener = params.second;

            // Both values are null if setParams was never called. Throwing here skips
            // onExecutionStarted, but the catch below still leads to onExecutionFinished.
            if (fingerprintDatabaseArtifact == null) {
                throw new IllegalStateException("fingerprintDatabaseArtifact cannot be null.");
            } else if (artifactUpdateListener == null) {
                throw new IllegalStateException("artifactUpdateListener cannot be null.");
            }
            onExecutionStarted();

            // The measured span covers URL building and recording the request metric as well as
            // the network call.
            long requestStartTime = SystemClock.uptimeMillis();
            String davsURL = getDavsUrl(fingerprintDatabaseArtifact, mContext);
            mMetricsManager.recordFingerprintArtifactUpdateRequest(fingerprintDatabaseArtifact);
            DavsResult davsResult = mDavsClient.updateArtifact(davsURL, fingerprintDatabaseArtifact.getType());
            result = davsResult.getDavsResponse();
            long requestEndTime = SystemClock.uptimeMillis();

            mMetricsManager.recordFingerprintRequestTime(requestEndTime - requestStartTime,
                    fingerprintDatabaseArtifact);
            mMetricsManager.recordArtifactUpdateResult(result, fingerprintDatabaseArtifact);

            if (DEBUG)
                Log.d(TAG, "Runnable network part done with " + result);

            // A SUCCESS response with a missing checksum or path is not delivered to the client,
            // even though the result metric above has already counted it under that response.
            if (verifyResult(davsResult)) {
                notifyListener(artifactUpdateListener, fingerprintDatabaseArtifact, davsResult);
            }

        } catch (Exception e) {
            /* Catch everything so the finally block always reports the end of execution */
            Log.wtf(TAG, "Swallowed unhandled exception", e);

        } finally {
            // Runs on every path, including exceptions, so the runnable listener always learns
            // that the run ended.
            mArtifactRunnableListener.onExecutionFinished(result);
        }
    }

    /**
     * Verifies that we show no error codes and that our validation checksum is not null
     *
     * @param result response from DAVS
     * @return true if the DavsResult has a non-null file path and some non-null checksum
     */
    boolean verifyResult(DavsResult result) {
        // Checks run in order and only the first failure is logged. For example, SUCCESS with a
        // null checksum logs the checksum error alone, even if the path is also null.
        boolean success = false;
        DavsResponse response = result.getDavsResponse();
        if (DavsResponse.SUCCESS != response) {
            Log.e(TAG, "Downloading artifact failed, response code: " + response);

        } else if (result.getArtifactChecksum() == null) {
            Log.e(TAG, "Response marked as success had null checksum, aborting");

        } else if (result.getArtifactPath() == null) {
            Log.e(TAG, "Response marked as success had null file path, aborting");

        } else {
            success = true;
        }
        return success;
    }

    private void onExecutionStarted() {
        this.mArtifactRunnableListener.onExecutionStarted();
    }

    void notifyListener(IArtifactUpdateListener listener, FingerprintDatabaseArtifact fingerprintDatabaseArtifact,
            DavsResult result) {

        try {
            // A RemoteException from the binder call is logged and not rethrown, so run still
            // reaches its finally block with the real response.
            listener.onArtifactUpdated(fingerprintDatabaseArtifact.getType(), result.getArtifactPath(),
                    fingerprintDatabaseArtifact.getWakewordName(), fingerprintDatabaseArtifact.getWakewordLocale());
        } catch (RemoteException e) {
            Log.e(TAG, "Could not notify listener.", e);
        }
    }

    /**
     * Builds a DAVS Url with the relevant query params from a {@link FingerprintDatabaseArtifact}
     *
     * @param fingerprintDatabaseArtifact
     * @param context local context used to build the uri
     * @return a DAVS Url
     */
    static String getDavsUrl(FingerprintDatabaseArtifact fingerprintDatabaseArtifact, Context context) {

        Util.nullCheck(fingerprintDatabaseArtifact, "fingerprintDatabaseArtifact");

        DavsUriBuilder davsUriBuilder = new DavsUriBuilder(context);

        // Each id must parse as a decimal int. For example, "12" adds 12, while "abc" throws
        // NumberFormatException, which run catches and turns into a null finished result.
        for (String engineCompatabilityId : fingerprintDatabaseArtifact.getEngineCompatabilityIds())
            davsUriBuilder.addEngineCompatabilityIdsParam(Integer.parseInt(engineCompatabilityId));

        davsUriBuilder.addWakewordNameParam(fingerprintDatabaseArtifact.getWakewordName());
        davsUriBuilder.addChecksumParam(fingerprintDatabaseArtifact.getChecksum());
        davsUriBuilder.addMaxFingerprintCountParam(fingerprintDatabaseArtifact.getMaxFingerprintCount());
        davsUriBuilder.addWakewordLocaleParam(fingerprintDatabaseArtifact.getWakewordLocale());
        String davsUrl = davsUriBuilder.toString();
        return davsUrl;
    }
}
