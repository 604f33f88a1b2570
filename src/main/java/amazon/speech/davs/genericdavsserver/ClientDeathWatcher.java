package amazon.speech.davs.genericdavsserver;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;

/**
 * This class monitors client processes and cleans up after them
 * when the process dies.
 */
public class ClientDeathWatcher {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS,
            ClientDeathWatcher.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);


    // private class for monitoring the death of a client process.
    private class DeathCallBack implements IBinder.DeathRecipient {
        /**
         * Holds the binder that was linked, so binderDied can unlink the same recipient.
         */
        private IBinder mBinder;
        private String mProcessName;

        DeathCallBack(IBinder binder, String processName)  {
            mBinder = binder;
            mProcessName = processName;
        }
        /**
         * Runs on a binder thread. Locking mCallbacks serializes it with register and deregister.
         */
        public void binderDied() {
            // Client is dead. Clean the client entry
            synchronized (mCallbacks) {
                mBinder.unlinkToDeath(this, 0);
                cleanClientEntry(mProcessName);
            }
        }
    }

    private final ProcessCleanup mProcessCleanup;
    /**
     * Keyed by process name, with at most one death recipient per process. The map also serves as
     * the lock for all access.
     */
    private ArrayMap<String, DeathCallBack> mCallbacks;

    /**
     * The constructor for the ClientDeathWatcher class.
     *
     * @param   processCleanup the object that cleans up after a dead process.
     */
    public ClientDeathWatcher(ProcessCleanup processCleanup) {
        this(processCleanup, new ArrayMap<String, DeathCallBack>());
    }

    /**
     * The callbacks map is used as the lock object, so it must be non-null.
     */
    ClientDeathWatcher(ProcessCleanup processCleanup,
                       ArrayMap<String, DeathCallBack> callbacks) {
        if (processCleanup == null) {
            throw new IllegalArgumentException("process cleanup cannot be null");
        }
        mProcessCleanup = processCleanup;
        mCallbacks = callbacks;
    }

    // helper function to clean up the entry corresponding to the dead process.
    private void cleanClientEntry(String processName) {
        Log.e(TAG, "cleanClientEntry : Process " + processName + " died, cleaning up");
        mCallbacks.remove(processName);
        mProcessCleanup.cleanProcess(processName);
    }

    /**
     * Register a process to be monitored.
     *
     * @param   binder is the binder object of the process to be watched
     * @param   processName is the name of the process to be watched
     */
    public void register(IBinder binder, String processName) {
        synchronized (mCallbacks) {
            try {
                // A second registration under an existing name is ignored, even if it comes with a
                // different binder. The first binder stays watched. A binder that is already dead
                // fails to link and is not kept, so a later registration under the name is watched.
                if ( !mCallbacks.containsKey(processName)) {
                    DeathCallBack deathCallBack = new DeathCallBack(binder,
                            processName);
                    binder.linkToDeath(deathCallBack, 0);
                    mCallbacks.put(processName, deathCallBack);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to register death watcher");
            }
        }
    }

    /**
     * De-register a process to be monitored.
     *
     * @param   binder is the binder object of the process to be watched
     * @param   processName is the name of the process to be watched
     */
    public void deregister(IBinder binder, String processName) {
        synchronized (mCallbacks) {
            // Unknown names are ignored. The binder passed in, not the stored one, is unlinked.
            DeathCallBack deathCallback = mCallbacks.remove(processName);
            if (deathCallback != null) {
                binder.unlinkToDeath(deathCallback, 0);
            }
        }
    }
}
