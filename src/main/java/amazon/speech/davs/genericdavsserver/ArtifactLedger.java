package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.IDavsCacheCheckCallback;
import amazon.speech.davs.genericdavsclient.IDavsDownloadCallback;
import amazon.speech.davs.genericdavsclient.Util;

import android.os.IBinder;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This Represents The Artifact that is being registered and store all the details of it.
 * It also holds the thread for it.
 */
public class ArtifactLedger {
    /**
     * Used when cancelling the scheduled task; if set to true a running task is interrupted.
     */
    private static final boolean MAY_INTERRUPT_IF_RUNNING = true;

    /**
     * The minimum delay, so that the scheduled delay is never negative.
     */
    private static final int MIN_DELAY_MILLIS = 1;

    /**
     * If set, the task will be automatically be removed from the work queue when cancelled.
     */
    private static final boolean SHOULD_REMOVE_ON_CANCEL = true;

    /**
     * Owned by this ledger alone. After killThread it is shut down and can take no further tasks.
     */
    private final ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    private final ArtifactRequest mArtifactrequest;
    private final IDavsDownloadCallback mDownloadCallback;
    private final IDavsCacheCheckCallback mCachecheckCallback;
    private int mPriority;
    /**
     * Read and changed only from the artifact's check task, which runs on this ledger's single
     * thread.
     */
    private int mBackOffLevel;
    /**
     * Only the latest scheduled task is kept. The task schedules its successor from inside its own
     * run, so at most one is pending.
     */
    private Future mScheduledTask;
    private long mDownloadStartTime;
    private Runnable mCheckAndDownloadRunnable;
    //Declaring the Binder variable
    private IBinder mBinder;
    //Declaring the Package name of the process
    private String mPackageName;


    public ArtifactLedger(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor, ArtifactRequest artifactrequest, IDavsDownloadCallback downloadCallback, IDavsCacheCheckCallback cachecheckCallback, int priority, Runnable runnable, final IBinder binder, final String packageName) {

        //checking for NULL parameters
        Util.nullCheck(scheduledThreadPoolExecutor, "scheduledThreadPoolExecutor");
        Util.nullCheck(artifactrequest, "artifactrequest");
        Util.nullCheck(downloadCallback, "downloadCallback");
        Util.nullCheck(cachecheckCallback, "cachecheckCallback");
        Util.nullCheck(runnable, "runnable");
        Util.nullCheck(binder, "binder");
        Util.nullCheck(packageName, "packageName");

        mScheduledThreadPoolExecutor = scheduledThreadPoolExecutor;
        // Without this, a cancelled task would stay in the queue until its delay ran out, which
        // can be up to an hour or more.
        mScheduledThreadPoolExecutor.setRemoveOnCancelPolicy(SHOULD_REMOVE_ON_CANCEL); //Set the flag and now you have to clear the work queue
        mArtifactrequest = artifactrequest;
        mDownloadCallback = downloadCallback;
        mCachecheckCallback = cachecheckCallback;
        mPriority = priority;
        mBackOffLevel = 0; // Initialize the backOffLevel to 0
        mDownloadStartTime = 0;
        mCheckAndDownloadRunnable = runnable;
        mBinder = binder;
        mPackageName = packageName;
    }

    public ArtifactRequest getArtifactRequest() {
        return mArtifactrequest;
    }

    public IDavsDownloadCallback getDownloadCallback() {
        return mDownloadCallback;
    }

    public IDavsCacheCheckCallback getCacheCheckCallback() {
        return mCachecheckCallback;
    }

    public int getPriority() {
        return mPriority;
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setTask(Future task) {
        this.mScheduledTask = task;
    }

    //Setter for Setting the download start time of the artifact
    public void setDownloadStartTime(long downloadStartTime) {
        this.mDownloadStartTime = downloadStartTime;
    }

    //Getter for getting the download start time of the artifact
    public long getDownloadStartTime() {
        return mDownloadStartTime;
    }

    //Getter for getting the Back off level of the artifact
    public int getBackOffLevel() {
        return mBackOffLevel;
    }

    public int incBackOffLevel() {
        return ++mBackOffLevel;
    }

    public void resetBackOffLevel() {
        this.mBackOffLevel = 0;
    }

    /**
     * Cancels the scheduled task and shuts down the executor immediately.
     */
    public void killThread() {
        // When called from the running check task, as download-once cleanup does, this interrupts
        // the calling thread itself.
        mScheduledTask.cancel(MAY_INTERRUPT_IF_RUNNING);
        // Queued tasks are dropped, and any later schedule call on this executor throws
        // RejectedExecutionException.
        mScheduledThreadPoolExecutor.shutdownNow();
    }

    /**
     * Schedules a task to run after the given delay. Ensures that the given delay produces a valid delay
     *
     * @param delay the delay to wait before running the task
     */
    public void scheduleTask(final long delay) {
        // A zero or negative delay runs the task after 1 ms.
        this.setTask(mScheduledThreadPoolExecutor.schedule(mCheckAndDownloadRunnable, Math.max(MIN_DELAY_MILLIS, delay), TimeUnit.MILLISECONDS));
    }
}
