/*
 * Keeps one artifact update task scheduled on a single-thread executor and reschedules it after
 * every run according to how that run ended. startOrModifyArtifactUpdateTask stores the artifact
 * and listener in a params holder that every newly created runnable is given, and only the first
 * call schedules a run. Each run reports back through a listener: its start records a persistent
 * timestamp, and its finish schedules either the next periodic update or, after a network failure,
 * an exponential backoff with jitter. A separate watchdog executor checks every 10 minutes and
 * forces an immediate run when the last recorded start is over 70 minutes old.
 */
package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.davsclient.DavsClient;
import amazon.speech.davs.davsclient.DavsResponse;
import amazon.speech.davs.davsclient.Util;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;
import amazon.speech.util.SystemPropertiesHelper;

import android.content.Context;

import java.security.SecureRandom;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is the front end class that is used by the client to schedule/modify artifact
 * updates. It threads the passed {@link FingerprintDatabaseArtifact} to a {@link ArtifactUpdateRunnable}
 * which attempt to update the artifact.
 *
 * Calling {@link #startOrModifyArtifactUpdateTask} will start the first artifact update
 * Calling {@link #startOrModifyArtifactUpdateTask} again will change the {@link FingerprintDatabaseArtifact} that will
 * be updated.
 */
public class ArtifactUpdateManager {
	private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, ArtifactUpdateManager.class);
	private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

	private static final int DEFAULT_POOL_SIZE = 1;
	/**
	 * Default update period, 3,600,000 ms, used when the persist.artifact.period property does not
	 * parse; the watchdog doubles it for its initial delay.
	 */
	private static final int UPDATE_EVERY_HOURS = 1;
	private static final boolean SHOULD_REMOVE_ON_CANCEL = true;
	private static final boolean MAY_INTERRUPT_IF_RUNNING = false;
	private static final int WATCHDOG_PERIOD_MINUTES = 10;
	private static final int WATCHDOG_TIME_LIMIT_MINUTES = 70;
	private static final int MIN_DELAY_MS = 1;
	/**
	 * Backoff is BASE raised to mBackoffLevel minutes, capped at MAX: levels 0 to 6 give 1, 2, 4,
	 * 8, 16, 32 and 60 minutes.
	 */
	static final int BASE_BACKOFF_VALUE_MINUTES = 2;
	static final int MAX_BACKOFF_VALUE_MINUTES = 60;
	private static final double JITTER_FACTOR = 0.2;

	private final ArtifactUpdateRunnableFactory mArtifactUpdateRunnableFactory;
	private final DavsClient mDavsClient;
	private final ScheduledThreadPoolExecutor mUpdateThreadPoolExecutor;
	private final PersistentArtifactTimestampStore mPersistentArtifactTimestampStore;
	private final SynchronizedRunnableParamsHolder mSynchronizedParamsHolder;
	private final ScheduledThreadPoolExecutor mWatchdogThreadPoolExecutor;
	private final SystemPropertiesHelper mSystemPropertiesHelper;
	private final SecureRandom mSecureRandom;

	/**
	 * Set by every scheduleNewRunnable call and never cleared, so after the first schedule it only
	 * signals that the task has started.
	 */
	ArtifactUpdateRunnable mArtifactUpdateRunnable;
	Future mArtifactRunnableFuture;
	Future mWatchdogRunnableFuture;
	/**
	 * Exponent for the network-error backoff; handleCompletion resets it to 0.
	 */
	int mBackoffLevel;
	/**
	 * Assigned only by the public constructor; the package-private one leaves it null, and every
	 * runnable the factory creates is given it.
	 */
	Context mContext;

	/**
	 * Starts/modifies the scheduled artifact update task to update a version of the passed in {@link FingerprintDatabaseArtifact}.
	 *
	 * More specifically, when this method is called, it ensures that if a
	 * {@link ArtifactUpdateRunnable} exist then it will use the same {@link FingerprintDatabaseArtifact} to
	 * attempt to fetch updates for that {@link FingerprintDatabaseArtifact} else it will create a new
	 * {@link ArtifactUpdateRunnable} that will fetch updates for the {@link FingerprintDatabaseArtifact}.
	 *
	 * By definition the {@link ArtifactUpdateManager} will not be allowed to update multiple {@link FingerprintDatabaseArtifact}
	 * at a time.

	 * @param fingerprintDatabaseArtifact Used to construct names and direct location of updated artifact.

	 * @param artifactUpdateListener Used to notify listener about updates of the {@link FingerprintDatabaseArtifact}.
	 */
	public synchronized void startOrModifyArtifactUpdateTask(
			FingerprintDatabaseArtifact fingerprintDatabaseArtifact,
			IArtifactUpdateListener artifactUpdateListener) {
		Util.nullCheck(fingerprintDatabaseArtifact, "fingerprintDatabaseArtifact");

		if(artifactUpdateListener == null) {
			throw new IllegalArgumentException("listener cannot be null.");
		}

		// The holder is shared with every runnable built by scheduleNewRunnable, so a later call
		// changes what those runnables are given without rescheduling anything.
		mSynchronizedParamsHolder.setParams(fingerprintDatabaseArtifact, artifactUpdateListener);

		// Only the first call schedules; later calls keep the existing timing.
		if (mArtifactUpdateRunnable == null) {
			scheduleNewRunnable(timeToNextUpdate());
		}
	}

	/********************************************************************************
	 * ArtifactUpdateManager implementation details.
	 ********************************************************************************/

	public ArtifactUpdateManager(Context context) {
		this(
				new ArtifactUpdateRunnableFactory(),
				new ScheduledThreadPoolExecutor(DEFAULT_POOL_SIZE),
				DavsClient.Factory.createDavsClient(context),
				new PersistentArtifactTimestampStore(context),
				new SynchronizedRunnableParamsHolder(),
				new ScheduledThreadPoolExecutor(DEFAULT_POOL_SIZE),
				new SystemPropertiesHelper(),
				new SecureRandom());
		// Assigned after the delegated constructor has already started the watchdog, whose first
		// check comes 120 minutes later.
		this.mContext = context;
	}

	ArtifactUpdateManager(
			ArtifactUpdateRunnableFactory factory,
			ScheduledThreadPoolExecutor updateExecutor,
			DavsClient davsClient,
			PersistentArtifactTimestampStore timestampStore,
			SynchronizedRunnableParamsHolder synchronizedRunnableParamsHolder,
			ScheduledThreadPoolExecutor watchdogExecutor,
			SystemPropertiesHelper systemPropertiesHelper,
			SecureRandom secureRandom) {
		Util.nullCheck(factory, "factory");
		Util.nullCheck(updateExecutor, "updateExecutor");
		Util.nullCheck(davsClient, "davsClient");
		Util.nullCheck(timestampStore, "timestampStore");
		Util.nullCheck(synchronizedRunnableParamsHolder, "synchronizedRunnableParamsHolder");
		Util.nullCheck(watchdogExecutor, "watchdogExecutor");
		Util.nullCheck(systemPropertiesHelper, "systemPropertiesHelper");
		Util.nullCheck(secureRandom, "secureRandom");

		mArtifactUpdateRunnableFactory = factory;
		mUpdateThreadPoolExecutor = updateExecutor;
		mDavsClient = davsClient;
		mPersistentArtifactTimestampStore = timestampStore;
		mSynchronizedParamsHolder = synchronizedRunnableParamsHolder;
		mWatchdogThreadPoolExecutor = watchdogExecutor;
		mSystemPropertiesHelper = systemPropertiesHelper;
		mSecureRandom = secureRandom;

		// With remove-on-cancel set, futures cancelled in scheduleNewRunnable leave the executor
		// queue at once instead of waiting there until their delay expires.
		mUpdateThreadPoolExecutor.setRemoveOnCancelPolicy(SHOULD_REMOVE_ON_CANCEL);
		startWatchdogTask();
	}

	void startWatchdogTask() {
		// The guard makes a second call fail instead of scheduling a duplicate watchdog.
		if (mWatchdogRunnableFuture != null) {
			throw new IllegalStateException("Watchdog already started, cannot start again.");
		}
		// The first check comes after 2 × 60 = 120 minutes, then 10 minutes after each check
		// finishes, since a fixed delay is measured from the end of the previous run.
		mWatchdogRunnableFuture = mWatchdogThreadPoolExecutor.scheduleWithFixedDelay(WATCHDOG_RUNNABLE,
				TimeUnit.HOURS.toMinutes(UPDATE_EVERY_HOURS) * 2, WATCHDOG_PERIOD_MINUTES, TimeUnit.MINUTES);
	}

	final Runnable WATCHDOG_RUNNABLE = new Runnable() {
    @Override
    public void run() {
      watchdogCheck();
    }
	};

	// Reschedules the update task if the last update is older than the watchdog limit.
	void watchdogCheck() {
		try {
			// Does nothing before the first startOrModifyArtifactUpdateTask call. Example: a last
			// start 75 minutes ago is 4,500,000 ms > 4,200,000 ms, so a run is scheduled in 1 ms,
			// replacing the pending one.
			if (mArtifactUpdateRunnable != null &&
					timeSinceLastUpdate() > TimeUnit.MINUTES.toMillis(WATCHDOG_TIME_LIMIT_MINUTES)) {
				scheduleNewRunnable(MIN_DELAY_MS);
			}
		} catch (TimestampFetchFailedException e) {
			Log.w(TAG, "Watchdog could not retrieve timestamp.");
		}
	}

	private synchronized void scheduleNewRunnable(long delay) {
		// Cancelling without interrupting lets a run already in progress finish; only a
		// still-pending run is dropped.
		if (mArtifactRunnableFuture != null) {
			mArtifactRunnableFuture.cancel(MAY_INTERRUPT_IF_RUNNING);
		}
		// A fresh runnable is built each time, and all of them share the same params holder and
		// listener.
		ArtifactUpdateRunnable artifactUpdateRunnable =
				mArtifactUpdateRunnableFactory.createArtifactUpdateRunnable(
						mSynchronizedParamsHolder, mDavsClient, ARTIFACT_UPDATE_RUNNABLE_LISTENER,mContext);

		if (DEBUG) {
			Log.d(TAG, String.format("Artifact update runnable scheduled to run in %s ms", delay));
		}

		mArtifactRunnableFuture =
				mUpdateThreadPoolExecutor.schedule(artifactUpdateRunnable, delay, TimeUnit.MILLISECONDS);
		mArtifactUpdateRunnable = artifactUpdateRunnable;
	}

	/**
	 * Signals that the timestamp store returned its TIMESTAMP_FETCH_FAILED value; timeToNextUpdate
	 * falls back to a random elapsed time and the watchdog skips its check.
	 */
	private class TimestampFetchFailedException extends Exception {};

	final ArtifactUpdateRunnableListener ARTIFACT_UPDATE_RUNNABLE_LISTENER =
			new ArtifactUpdateRunnableListener() {
				@Override
				public void onExecutionStarted() {
					handleExecutionStarted();
				}

				@Override
				public void onExecutionFinished(DavsResponse response) {
					handleExecutionFinished(response);
				}
			};

	void handleExecutionStarted() {
		// Recording at the start of a run rather than on success means timeSinceLastUpdate and the
		// watchdog measure time since the last attempt.
		mPersistentArtifactTimestampStore.updateTimestamp();
	}

	void handleExecutionFinished(DavsResponse response) {
		DavsResponse cleanedResponse;
		// A null response is treated like OTHER, so it still schedules the next periodic update.
		if (response == null) {
			cleanedResponse = DavsResponse.OTHER;
		} else {
			cleanedResponse = response;
		}

		switch (cleanedResponse) {
			case SUCCESS:
				handleCompletion();
				break;
			case CONNECTION_FAILED:
			case CONNECTION_TIMED_OUT:
				handleNetworkError();
				break;
			case UP_TO_DATE:
			case CHECKSUM_MISMATCH:
			case UNAUTHORIZED:
			case NO_ARTIFACT_FOUND:
			case ILLEGAL_ARGUMENT:
			case NO_SPACE_AVAILABLE:
			case OTHER:
				if (DEBUG) {
					Log.d(TAG, "Runnable did not update. Reason: " + response);
				}
				handleCompletion();
				break;
			// An unlisted response schedules nothing here, so the next run comes only from the
			// watchdog once the last start is over 70 minutes old.
			default:
				Log.e(TAG, "Runnable exited with unknown response code " + response);
				break;
		}
	}

	void handleNetworkError() {
		// The level stops rising once the base reaches the 60 minute cap. Example: from level 0,
		// the first network error moves to level 1, a 2 minute base jittered to 96 to 144 seconds;
		// at level 6 the capped 60 minute base gives 48 to 72 minutes.
		if (getCurrentBaseBackoff() < TimeUnit.MINUTES.toMillis(MAX_BACKOFF_VALUE_MINUTES)) {
			mBackoffLevel++;
		}

		scheduleNewRunnable(jitter(getCurrentBaseBackoff()));
	}

	long getCurrentBaseBackoff() {
		// Math.pow works in double and the min caps the value before the cast, so a large level
		// cannot overflow the long.
		long baseTime = (long) Math.min(Math.pow(BASE_BACKOFF_VALUE_MINUTES, mBackoffLevel), MAX_BACKOFF_VALUE_MINUTES);
		return TimeUnit.MILLISECONDS.convert(baseTime, TimeUnit.MINUTES);
	}

	void handleCompletion() {
		// Any non-network outcome clears the backoff, so the next network error starts again at 2
		// minutes.
		mBackoffLevel = 0;
		scheduleNewRunnable(timeToNextUpdate());
	}

	private long timeToNextUpdate() {
		long millisSinceUpdate;
		try {
			millisSinceUpdate = timeSinceLastUpdate();
		} catch (TimestampFetchFailedException e) {
			// Without a stored timestamp the elapsed time is drawn from [0, period), so the delay
			// computed below falls in (0, period].
			millisSinceUpdate = randomize(0, getUpdateEveryMillis());
		}
		Log.i(TAG, "millisSinceUpdate: " + millisSinceUpdate);

		// Example with the default period: a last start 20 minutes ago gives 3,600,000 − 1,200,000
		// = 2,400,000 ms, a 40 minute wait.
		long millisTillNextUpdate = Math.max(0, getUpdateEveryMillis() - millisSinceUpdate);

		// When a full period has already passed, the run is spread randomly over [0, period)
		// rather than firing at once.
		if (millisTillNextUpdate == 0) {
			Log.i(TAG, "Previous update was more than eight hours in the past, waiting additional time to " +
					"update.");
			millisTillNextUpdate = randomize(0, getUpdateEveryMillis());
		}

		return millisTillNextUpdate;
	}

	static final String UPDATE_PERIOD_MILLIS_PROP_NAME = "persist.artifact.period";

	long timeSinceLastUpdate() throws TimestampFetchFailedException {
		long lastUpdated = mPersistentArtifactTimestampStore.getTimestamp();
		// The store reports failure through a sentinel value, which is turned into an exception
		// here so callers can pick a fallback.
		if (lastUpdated == PersistentArtifactTimestampStore.TIMESTAMP_FETCH_FAILED) {
			throw new TimestampFetchFailedException();
		}
		Log.i(TAG, "lastUpdated: " + lastUpdated);

		// Protecting against manipulation of system clock.
		return Math.max(0, System.currentTimeMillis() - lastUpdated);

	}

	private long getUpdateEveryMillis() {
		long updateEveryMillis = TimeUnit.MILLISECONDS.convert(UPDATE_EVERY_HOURS, TimeUnit.HOURS);
		try {
			// A value that does not parse as a long keeps the 1 hour default; parsed values below
			// 1 are raised to 1 ms.
			updateEveryMillis =
					Math.max(MIN_DELAY_MS, Long.parseLong(mSystemPropertiesHelper
							.getProperty(UPDATE_PERIOD_MILLIS_PROP_NAME)));
		} catch (NumberFormatException e) {
			if (DEBUG) {
				Log.d(TAG, "Failed to convert system property to long, using default.");
			}
		}
		if (DEBUG) {
			Log.d(TAG, "updateEveryMillis: " + updateEveryMillis);
		}
		return updateEveryMillis;
	}

	/**
	 * Spreads the base value randomly by up to {@link #JITTER_FACTOR} of it in either direction.
	 */
	long jitter(long baseValue) {
		// Example: a 120,000 ms base gives a jitterSize of 24,000 and a result in [96,000,
		// 144,000).
		long jitterSize = (long) (JITTER_FACTOR * baseValue);
		return randomize(baseValue - jitterSize, baseValue + jitterSize);
	}

	long randomize(long min, long max) {
		// nextDouble lies in [0, 1), so the result lies in [min, max) after truncation toward
		// zero; when min equals max it returns min.
		return (long) ((mSecureRandom.nextDouble() * (max - min)) + min);
	}
}
