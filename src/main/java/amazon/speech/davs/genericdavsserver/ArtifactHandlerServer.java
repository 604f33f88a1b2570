package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.DavsArtifactAction;
import amazon.speech.davs.genericdavsclient.DavsResult;
import amazon.speech.davs.genericdavsclient.IArtifactHandler;
import amazon.speech.davs.genericdavsclient.IDavsCacheCheckCallback;
import amazon.speech.davs.genericdavsclient.IDavsDownloadCallback;
import amazon.speech.davs.genericdavsclient.ResponseCode;
import amazon.speech.davs.genericdavsclient.Util;
import amazon.speech.davs.genericdavsclient.VendableArtifact;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;
import amazon.speech.util.SystemPropertiesHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles all the artifacts registered by the various processes.
 * <p>
 * Artifacts are auto-updating and perpetually cared for once the initial registration happens.
 * To unregister an artifact use {@link #deregisterArtifact(String)}.
 */
public class ArtifactHandlerServer extends IArtifactHandler.Stub implements ProcessCleanup {


    /**
     * The Minimum Delay between executions is set to 1 second
     */
    private static final int MIN_DELAY_SEC = 1;
    /**
     * Value returned by {@link #deregisterArtifact(String)}.
     */
    private static final int DEREGISTER_RESULT = 0;
    /**
     * Passed to the runnable of registered artifacts so that they are checked again after each check.
     */
    private static final boolean RESCHEDULE = true;
    /**
     * Passed to the runnable of download-once artifacts so that they are cleaned up after the check.
     */
    private static final boolean DOWNLOAD_ONCE = false;
    /**
     * Each delay is moved by up to 30% either way. Example: 3,600,000 ms (one hour) becomes a
     * random value from 2,520,000 to 4,680,000 ms (42 to 78 minutes).
     */
    private static final double NORMAL_JITTER_FACTOR = 0.30;
    /**
     * At factor 1.00 a delay can land anywhere from 0 to twice its value. This spreads out the
     * first checks of artifacts registered at the same moment.
     */
    private static final double STARTUP_JITTER_FACTOR = 1.00;

    /**
     * Used to calculate the exponential back off in case of failures.
     * The back off is capped at 60 minutes.
     */
    static final int BASE_BACKOFF_VALUE_MINUTES = 2;
    /**
     * Back-off delays run 2, 4, 8, 16 and 32 minutes, then stay at 60, because 2^6 = 64 is capped
     * here.
     */
    private static final int MAX_BACKOFF_VALUE_MINUTES = 60;

    /**
     * The default polling period.
     */
    private static final int UPDATE_EVERY_HOURS = 1;
    /**
     * 60 minutes is 3,600,000 ms. This is both the normal polling period and the upper limit for
     * the first delay after registration.
     */
    private static final long POLLING_WINDOW_MINUTES = 60;


    /**
     * Only the values "1" and "true" (in any case) switch the delay off. Any other value leaves
     * the computed delay in place.
     */
    private static final String DAVS_DOWNLOAD_DELAY_DISABLE_PROPERTY_KEY = "persist.davs.delay.disable";


    /**
     * The Maximum number of threads allowed in the pool
     */
    private static final int DEFAULT_POOL_SIZE = 1;


    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, ArtifactHandlerServer.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);
    private volatile ClientDeathWatcher mClientDeathWatcher;
    private final Context mContext;
    private final MetricsManager mMetricsManager;
    private final SecureRandom mSecureRandom;
    /**
     * Keyed by the string from getUniqueHashKey. An entry stays here from registration until
     * cleanArtifact removes it.
     */
    private ConcurrentHashMap<String, ArtifactLedger> mRegisteredArtifactMap;
    /**
     * Number of live artifacts per process name. The entry is removed when the count would drop to
     * zero.
     */
    private ConcurrentHashMap<String, Integer> mClientProcessRegisteredMap;
    private final CheckAndDownloadArtifact mDownloadhelper; //Creating a download helper class to help us download the artifacts
    private ArtifactMetricsHelper mArtifactMetrics;


    public ArtifactHandlerServer(Context context) {

        // The death watcher is passed as null and set below. Java does not allow `this` in the
        // arguments of a this(...) call, so it cannot be built here.
        this(context, new MetricsManager(context), new ConcurrentHashMap<String, ArtifactLedger>(), new ConcurrentHashMap<String, Integer>(), null, new CheckAndDownloadArtifact(context), new SecureRandom(), new ArtifactMetricsHelper(Util.heapInfo()));

        mClientDeathWatcher = new ClientDeathWatcher(this);
    }

    /*
     Artifact Manager Constructor to set all the variables
     */
    ArtifactHandlerServer(final Context context, final MetricsManager metricsManager,
                          final ConcurrentHashMap artifactHash, final ConcurrentHashMap processHash,
                          final ClientDeathWatcher clientDeathWatcher, final CheckAndDownloadArtifact
                                  downloadHelper, final SecureRandom secureRandom, final ArtifactMetricsHelper artifactMetrics) {
        ///Throw an illegal Exception here if the parameter is null
        Util.nullCheck(context, "context");
        // Only the context is null-checked. Every other collaborator is stored exactly as given.
        mContext = context;
        mMetricsManager = metricsManager;
        mRegisteredArtifactMap = artifactHash;
        mClientProcessRegisteredMap = processHash;
        mClientDeathWatcher = clientDeathWatcher;
        mDownloadhelper = downloadHelper;
        mSecureRandom = secureRandom;
        mArtifactMetrics = artifactMetrics;
    }

    /**
     * Records the delay and schedules the next check and download of the artifact
     * on the artifact's {@link java.util.concurrent.ScheduledThreadPoolExecutor}.
     *
     * @param artifact - object of the Artifact Ledger which is used to store the artifact details
     * @param delay    - the delay in milliseconds before the task runs
     */
    void scheduleCheckAndDownloadForArtifact(final ArtifactLedger artifact, final long delay) {
        // The recorded delay is the final jittered value handed to the executor.
        mMetricsManager.recordDavsScheduledDelay(artifact.getArtifactRequest().getArtifactType(), delay);
        Log.i(TAG, "scheduleCheckAndDownloadForArtifact: Scheduling next model update for " + artifact.getArtifactRequest().getArtifactType() + " " + artifact.getArtifactRequest().getArtifactKey() + " to occur " + delay + " milliseconds from now.");
        artifact.scheduleTask(delay);
    }

    /**
     * Resets the back off level and schedules the next check. Uses the artifact TTL provided in
     * `VendableArtifact` if it is set and still ahead, otherwise the default polling window.
     *
     * @param artifactReply - object of the VendableArtifact which is used to get the TTL value
     * @param artifact      - object of the Artifact Ledger which is used to store the artifact details and used to manage the scheduling of the tasks
     */
    void rescheduleArtifact(final VendableArtifact artifactReply, final ArtifactLedger artifact) {
        long delay;
        // A non-zero TTL is an absolute time in epoch milliseconds, so the wait is measured from
        // now. A TTL of 0 means none was set.
        final long artifactTTL = artifactReply.getArtifactTtl();

        delay = TimeUnit.MILLISECONDS.convert(POLLING_WINDOW_MINUTES, TimeUnit.MINUTES);
        // As at registration, a TTL at or before the current time keeps the polling window.
        final long untilTtl = artifactTTL - currentEpochTime();
        if (artifactTTL != 0 && untilTtl > 0) {
            delay = untilTtl;
        }
        // A successful check returns the back-off to level 0, so the next failure starts again at
        // 2 minutes.
        artifact.resetBackOffLevel();
        final long jitterDelay = jitter(delay, NORMAL_JITTER_FACTOR);
        scheduleCheckAndDownloadForArtifact(artifact, jitterDelay);
    }

    /**
     * Schedules the next check after a failed check. Exponentially backs off only
     * if the response code is an error response.
     *
     * @param artifact     - object of the Artifact Ledger which is used to store the artifact details & used to manage the scheduling of the tasks
     * @param responseCode - Used to check the ResponseCode, and will exponentially retry only in case of error
     */
    void retryDownload(final ArtifactLedger artifact, ResponseCode responseCode) {
        // default TTL is now set to 1 Hour
        long delay = TimeUnit.MILLISECONDS.convert(POLLING_WINDOW_MINUTES, TimeUnit.MINUTES);


        // Only error responses back off. Any other failed check waits the full polling window and
        // leaves the back-off level unchanged.
        if (responseCode.isErrorResponse()) {
            Log.e(TAG, "retryDownload : Network error, going for exponential backoff retry ResponseCode : " + responseCode);
            // This call also raises the artifact's back-off level.
            delay = getBackOffTime(artifact);
        }

        final long jitterDelay = jitter(delay, NORMAL_JITTER_FACTOR);
        scheduleCheckAndDownloadForArtifact(artifact, jitterDelay);
    }

    /**
     * The operation of the worker thread: checks the artifact and downloads it.
     *
     * @param artifactIdentifier             Contains the Artifact Identifier
     * @param reschedule                     If true Reschedules the Process for the next Poll. If false cleans it up.
     */
    void checkAndDownload(final String artifactIdentifier, final boolean reschedule) {
        final ArtifactLedger artifact = mRegisteredArtifactMap.get(artifactIdentifier);
        final ArtifactRequest artifactRequest = artifact.getArtifactRequest();
        // This runs on the artifact's own single-thread executor, so checks for one artifact never
        // overlap.
        final DavsResult result = mDownloadhelper.checkArtifact(artifactRequest);

        if (result.isSuccessful()) {
            final VendableArtifact artifactReply = result.getVendableArtifact();
            // The download is started before the next check is scheduled or the artifact is
            // removed.
            mDownloadhelper.downloadArtifact(artifactReply, artifact.getDownloadCallback(), artifact.getCacheCheckCallback(), artifact.getPriority());

            if (reschedule) {
                rescheduleArtifact(artifactReply, artifact);
            } else {
                // A download-once artifact is removed only after a successful check. Failed checks
                // go through retryDownload and keep retrying with the same runnable.
                cleanArtifact(artifactIdentifier);
            }
        } else {
            final ResponseCode responseCode = result.getResponseCode();
            Log.e(TAG, "checkVendableArtifact failed on checkArtifact: Response: [" + responseCode + "]");
            mMetricsManager.recordDavsCheckError(responseCode, artifact.getBackOffLevel() + 1); // incBackOffLevel is triggered when getBackOffTime() is called
            retryDownload(artifact, responseCode);

        }
    }

    /**
     * Cleans up all artifacts registered by a process that has died.
     *
     * @param processName The name of the process who has died.
     */
    @Override
    public void cleanProcess(String processName) {
        //Loop through the artifact Map and clean the artifacts
        final Iterator<Map.Entry<String, ArtifactLedger>> it = mRegisteredArtifactMap.entrySet().iterator();

        Log.i(TAG, "process " + processName + " died cleaning it up");

        // ConcurrentHashMap iterators are weakly consistent, so removing entries through
        // cleanArtifact during the loop does not throw ConcurrentModificationException.
        while (it.hasNext()) {
            final Map.Entry<String, ArtifactLedger> artifactEntry = it.next();
            final ArtifactLedger artifact = artifactEntry.getValue();

            if (artifact.getPackageName().equals(processName)) {
                cleanArtifact(artifactEntry.getKey());
            }
        }

        // Records how many client processes are still registered after the cleanup.
        mMetricsManager.recordClientProcessDeath(processName, mClientProcessRegisteredMap.size());
    }

    /**
     * Will generate a key that is deterministic based on the data getting passed in
     * For the same Artifact Type, Artifact Key and string values of the Artifact Dictionary this will be the Same Value
     *
     * @param artifactRequest The object which holds all the constraints of the artifact.
     * @return uniqueHash The Unique Hash generated which is used as a key for the artifact.
     */
    private String getUniqueHashKey(final ArtifactRequest artifactRequest) {

        // Example: type "wakeword" with key "alexa" starts the key as "wakewordalexa". Only the
        // String values of the dictionary are appended, never its keys.
        final StringBuilder artifactHashKey = new StringBuilder(artifactRequest.getArtifactType() + artifactRequest.getArtifactKey());
        final Bundle artifactDictionary = artifactRequest.getArtifactDictionary();
        //Append the string values of the bundle data


        for (String key : artifactDictionary.keySet()) {
            final Object value = artifactDictionary.get(key);

            // Non-String values are ignored, so requests that differ only in such values map to
            // the same key.
            if (value instanceof String) {
                artifactHashKey.append(value);
            }
        }
        return artifactHashKey.toString();
    }

    /**
     * Clean an Artifact from the system.
     *
     * @param uniqueHashKey The hashKey for the artifact.
     */
    void cleanArtifact(String uniqueHashKey) {
        // remove the artifact from the map
        final ArtifactLedger artifact = mRegisteredArtifactMap.remove(uniqueHashKey);
        //checking if artifact is already present
        if (artifact != null) {

            //Checking if its the last artifact registered by that process and if its the last one then clearing all the data for the process
            String processName = artifact.getPackageName();
            // The removal above makes a second call with the same key a no-op, so each artifact
            // decrements the count only once.
            if (mClientProcessRegisteredMap.get(processName) == 1) {
                // The last artifact of a process also stops watching that process's binder.
                mClientDeathWatcher.deregister(artifact.getBinder(), processName);
                mClientProcessRegisteredMap.remove(processName);
            } else {
                Integer artifactNum = mClientProcessRegisteredMap.get(processName);
                artifactNum--;
                mClientProcessRegisteredMap.put(processName, artifactNum);
            }

            //Destroy the backing thread and runnables for the artifact that is cleaned up and killing jobs that are running/cancelling others
            artifact.killThread();
        }

    }

    /**
     * The first artifact of a process registers its binder with the death watcher. Later ones only
     * raise the count that cleanArtifact lowers.
     */
    void registerProcess(String processName, IBinder binder) {


        // Checking if the process is already registered, if not then registering the process, otherwise incrementing its count.
        if (!mClientProcessRegisteredMap.containsKey(processName)) {
            mClientProcessRegisteredMap.put(processName, 1);
            mClientDeathWatcher.register(binder, processName);//registering process name for the first time
        } else {
            // Need to check for multiple artifacts and hence using count for each process.

            Integer artifactNum = mClientProcessRegisteredMap.get(processName);
            artifactNum++;
            mClientProcessRegisteredMap.put(processName, artifactNum);
        }

    }

    ArtifactLedger initializeArtifact(final String uniqueArtifactIdentifier, final ArtifactRequest artifactrequest, IDavsDownloadCallback downloadCallback, IDavsCacheCheckCallback cachecheckCallback, final int priority, final boolean reschedule, final IBinder binder, final String processName) {
        registerProcess(processName, binder);
        // Each artifact gets its own single-thread executor, which killThread shuts down when the
        // artifact is cleaned.
        final ArtifactLedger artifact = new ArtifactLedger(new ScheduledThreadPoolExecutor(DEFAULT_POOL_SIZE), artifactrequest, downloadCallback, cachecheckCallback, priority, new CheckAndDownloadRunnable(uniqueArtifactIdentifier, reschedule), binder, processName);
        return artifact;
    }

    /**
     * Registers an artifact that is checked and downloaded periodically.
     *
     * @param artifactRequest   Data to define Artifact.
     * @param downloadCallback  The download completion call
     * @param cachecheckCallback
     * @param priority          Used to prioritize the download.
     * @param binder            Contains the reference to the binder allowing us to uniquely identify processes
     * @param processName
     * @return the unique hash key of the artifact
     */
    @Override
    public String registerArtifact(final ArtifactRequest artifactRequest, IDavsDownloadCallback downloadCallback, IDavsCacheCheckCallback cachecheckCallback, final int priority, final IBinder binder, final String processName) {
        // This will do the registration with the Artifact Manager
        enforcePermisson();
        // For a key that is already present, the existing ledger and callbacks are kept and the
        // same key is returned. The metrics below still count the call as a register.
        String uniqueHashKey = getUniqueHashKey(artifactRequest);
        if (!mRegisteredArtifactMap.containsKey(uniqueHashKey)) {
            //Only known artifact types are accepted, before anything is registered for them

            if (!artifactRequest.getArtifactType().equals("wakeword") && !artifactRequest.getArtifactType().equals("AED")) {
                throw new IllegalArgumentException("Unknown artifactType Please onboard" +
                        " it to avoid wrong TTL delay time");
            }

            long delay;

            // Boolean.valueOf gives false for a missing option and for any text other than "true"
            // in any case.
            final boolean downloadImmediately = Boolean.valueOf((String) artifactRequest.getArtifactOptions().get("should_download_immediately"));
            if (!downloadImmediately) {
                // Since we don't need to download the artifact immediately a 1 hour schedule interval is used
                delay = TimeUnit.MILLISECONDS.convert(POLLING_WINDOW_MINUTES, TimeUnit.MINUTES);

            } else {
                // Since we need to download the artifact immediately the minimum delay is used
                delay = TimeUnit.MILLISECONDS.convert(MIN_DELAY_SEC, TimeUnit.SECONDS);
            }

            //If we have an artifact TTL already, check to see if it's still valid, if so, wait until it expires before running
            if (artifactRequest.getArtifactOptions().get("current_ttl") != null) {
                // current_ttl is epoch milliseconds in text form. Example: a TTL 20 minutes ahead
                // gives a delay of 1,200,000 ms.
                long currentTTL = Long.valueOf((String) artifactRequest.getArtifactOptions().get("current_ttl"));
                if (currentTTL != 0 && !hasTtlExpired(currentTTL)) {
                    delay = currentTTL - currentEpochTime();
                }
            }



            /*
        The TTL check can be disabled via a Persist Property. If it is set to "1" or "true"
        the server will not honor the TTL and will download the artifact during registration.
     */
            SystemPropertiesHelper systemPropertiesHelper = new SystemPropertiesHelper();
            String davsDelayDisable = systemPropertiesHelper.getProperty(DAVS_DOWNLOAD_DELAY_DISABLE_PROPERTY_KEY);
            if (davsDelayDisable.equals("1") || davsDelayDisable.equalsIgnoreCase("true")) {
                Log.i(TAG, "registerArtifact: " + DAVS_DOWNLOAD_DELAY_DISABLE_PROPERTY_KEY + "=" + davsDelayDisable);
                // Here the value is taken as milliseconds. Startup jitter turns it into 0 or 1,
                // and scheduleTask raises that to 1 ms.
                delay = MIN_DELAY_SEC;
            }

            // The delay is capped to 1 hour
            // Example: a current_ttl three hours ahead is cut to 3,600,000 ms here, before jitter.
            if (delay > TimeUnit.MILLISECONDS.convert(POLLING_WINDOW_MINUTES, TimeUnit.MINUTES)) {
                Log.i(TAG, "The " + artifactRequest.getArtifactType() + " artifact TTL exceeds 1hr, TTL = " + delay + " flooring it to 1hr.");
                delay = TimeUnit.MILLISECONDS.convert(POLLING_WINDOW_MINUTES, TimeUnit.MINUTES);
            }

            // With factor 1.00 the first check falls between 0 and twice the delay. For an
            // immediate download that is 0 to 2,000 ms.
            final long jitterDelay = jitter(delay, STARTUP_JITTER_FACTOR);

            // Registered only once the options are read, so a request they refuse leaves nothing
            // behind. The entry is stored before scheduling because the runnable looks the
            // artifact up by key when it runs.
            final ArtifactLedger artifact = initializeArtifact(uniqueHashKey, artifactRequest, downloadCallback, cachecheckCallback, priority, RESCHEDULE, binder, processName);
            mRegisteredArtifactMap.put(uniqueHashKey, artifact);
            scheduleCheckAndDownloadForArtifact(artifact, jitterDelay);
        }

        // Every ledger owns one single-thread executor, so the map size is passed as the active
        // thread count.
        mArtifactMetrics.setArtifactMetrics(DavsArtifactAction.ARTIFACT_REGISTER, Util.heapInfo(), mRegisteredArtifactMap.size());
        mMetricsManager.recordChangeInArtifacts(mArtifactMetrics);
        return uniqueHashKey; // Indicate success to client,
    }


    @Override
    public int deregisterArtifact(final String artifactIdentifier) {
        enforcePermisson();
        Log.i(TAG, "Deregister artifact");

        // An unknown identifier leaves the maps untouched, but the metrics below are still
        // recorded.
        cleanArtifact(artifactIdentifier);

        mArtifactMetrics.setArtifactMetrics(DavsArtifactAction.ARTIFACT_DEREGISTER, Util.heapInfo(), mRegisteredArtifactMap.size());
        mMetricsManager.recordChangeInArtifacts(mArtifactMetrics);

        // Always 0, whether or not the identifier was registered.
        return DEREGISTER_RESULT;//Right now I am Hard Coding and returning Zero.
    }

    @Override
    public String downloadOnce(ArtifactRequest artifactRequest, IDavsDownloadCallback downloadCallback, IDavsCacheCheckCallback cachecheckCallback, int priority, IBinder binder, String processName) {
        enforcePermisson();
        String artifactHash = getUniqueHashKey(artifactRequest);
        // A key that is already present, whether periodic or download-once, is refused with null
        // and nothing is scheduled or recorded.
        if (!mRegisteredArtifactMap.containsKey(artifactHash)) {

            final ArtifactLedger artifact = initializeArtifact(artifactHash, artifactRequest, downloadCallback, cachecheckCallback, priority, DOWNLOAD_ONCE, binder, processName);
            mRegisteredArtifactMap.put(artifactHash, artifact);
            // 1,000 ms with startup jitter gives a first check between 0 and 2,000 ms.
            final long delay = TimeUnit.MILLISECONDS.convert(MIN_DELAY_SEC, TimeUnit.SECONDS);


            final long jitterDelay = jitter(delay, STARTUP_JITTER_FACTOR);
            scheduleCheckAndDownloadForArtifact(artifact, jitterDelay);
            mArtifactMetrics.setArtifactMetrics(DavsArtifactAction.DOWNLOAD_ONCE, Util.heapInfo(), mRegisteredArtifactMap.size());
            mMetricsManager.recordChangeInArtifacts(mArtifactMetrics);
        } else {
            //if the request fails then hash is set to null
            Log.e(TAG, "Artifact already registered");
            artifactHash=null;
        }
        return artifactHash;
    }

    protected void enforcePermisson() {
        // Throws SecurityException when neither the caller nor this process holds the permission.
        // Each entry point calls it before changing any state.
        mContext.enforceCallingOrSelfPermission("amazon.speech.permission.DAVS", "DavsClient communication requires specific pemission.");
    }

    /**
     * This method takes a delay value and adds a random amount of jitter based off the delay and the jitter factor
     *

     * @param baseValue Provides the base value that the jitter will be based off of
     * @param jitterFactor Provides the factor to apply to the jitteredExtent
     * @return The baseValue +- (a jitter that is the product of the jitterFactor and the baseValue)
     */
    long jitter(final long baseValue, final double jitterFactor) {
        if (baseValue <= 0) {
            throw new IllegalArgumentException("baseValue should be positive");
        }
        if (jitterFactor > 1 || jitterFactor < 0) {
            throw new IllegalArgumentException("jitter factor should be between 0 and 1");
        }
        // The cast truncates, so small base values get a smaller extent. Example: 1 ms at factor
        // 0.30 gives an extent of 0.
        final long jitteredExtent = (long) (baseValue * jitterFactor);
        return randomize(baseValue - jitteredExtent, baseValue + jitteredExtent);

    }

    /**
     * Returns a random number between the lowerBound and the upperBound.
     *
     * @param lowerBound Defines the smallest number to return
     * @param upperBound Defines the largest number under which a number could be generated
     * @return a number between the lowerBound and the upperBound
     */
    long randomize(final long lowerBound, final long upperBound) {
        // nextDouble is in [0, 1), and the cast truncates, so the result is at least lowerBound
        // and below upperBound whenever the bounds differ.
        return (long) ((mSecureRandom.nextDouble() * (upperBound - lowerBound)) + lowerBound);
    }

    /**
     * Returns true if the passed in TTL is not later than the current time.
     *
     * @param TTL the TTL to evaluate against, Time in UTC
     * @return true if the TTL is less than or equal to the current time.
     */
    static boolean hasTtlExpired(final long TTL) {
        // A TTL equal to the current time counts as expired.
        return TTL <= currentEpochTime();
    }


    /**
     * Returns the current time in milliseconds since midnight, January 1, 1970 UTC.
     *
     * @return returns a long that represents the time in milliseconds since midnight, January 1, 1970 UTC.
     * @see System#currentTimeMillis()
     */
    static long currentEpochTime() {
        return System.currentTimeMillis();
    }


    /**
     * Gets the next polling period in the back off cycle and increments the back off level
     *
     * @param artifact the artifact to get the back off delay for
     * @return The number of milliseconds to wait until the next check in milliseconds
     */
    long getBackOffTime(final ArtifactLedger artifact) {
        int currentLevel = artifact.getBackOffLevel();
        long currentBackOffPeriod = getCurrentBaseBackoff(currentLevel);

        // Once the level reaches 6, its base is the 60-minute cap. The level then stops growing,
        // and later failures all wait 60 minutes.
        if (currentBackOffPeriod < TimeUnit.MINUTES.toMillis(MAX_BACKOFF_VALUE_MINUTES)) {
            // Example: level 0 gives base 1 minute. That is below the cap, so the level becomes 1
            // and 2 minutes (120,000 ms) is returned.
            currentBackOffPeriod = getCurrentBaseBackoff(artifact.incBackOffLevel());
        }

        return currentBackOffPeriod;

    }

    /**
     * Returns the polling period at the given back off level in milliseconds without incrementing the back off level
     *
     * @param level the back off level to get the polling period for in milliseconds
     * @return The number of milliseconds to wait until the next check
     */
    long getCurrentBaseBackoff(final int level) {
        // base raised to the level, capped at the maximum back off
        long minutes = (long) Math.min(Math.pow(BASE_BACKOFF_VALUE_MINUTES, level), MAX_BACKOFF_VALUE_MINUTES);
        return TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES);
    }


    /**
     * This is a simple Runnable wrapper for the checkAndDownload method
     */
    class CheckAndDownloadRunnable implements Runnable {
        /**
         * Holds the map key rather than the ledger, so each run reads the current entry from
         * mRegisteredArtifactMap.
         */
        private final String mArtifactIdentifier;
        private final boolean mReschedule;

        public CheckAndDownloadRunnable(final String artifactIdentifier, final boolean reschedule) {
            mArtifactIdentifier = artifactIdentifier;
            mReschedule = reschedule;
        }

        @Override
        public void run() {
            checkAndDownload(mArtifactIdentifier, mReschedule);
        }
    }
}
