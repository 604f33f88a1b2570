package amazon.speech.davs.genericdavsclient;

import amazon.speech.simclient.common.AsyncServiceConnectionManager;
import amazon.speech.simclient.common.ServiceConnectionManager;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that manages ArtifactHandler and is to be inherented by client classes that want to download artifacts.
 */
public abstract class ClientProcessTemplate {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.WW, ClientProcessTemplate.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.WW);

    /** Key for artfactIdentifier parameter in callback.*/
    public static final String ARTIFACT_IDENTIFIER_KEY = "artifact_identifier";

    /**
     * Written only by the connection callbacks. Register and download calls return without doing
     * anything while this is false.
     */
    private boolean mIsDavsClientConnected;
    private final Context mContext;
    private ArtifactHandler mArtifactHandler;
    /**
     * Maps the caller's identifier to the key the service returned. That key is what
     * deregistration sends.
     */
    private HashMap<String, String> mRegisteredArtifacts;
    /**
     * Identifiers of download-once requests that have not yet reported success or failure.
     */
    private HashMap<String, String> mDownloadOnceArtifacts;

    /**
     * The handler and maps are used as given. Only the context is checked, and the raw map types
     * are assumed to hold String to String.
     */
    ClientProcessTemplate (Context context, ArtifactHandler artifactHandler,
                           HashMap registeredArtifacts, HashMap downloadOnceArtifacts) {
        if (context == null ) {
            throw new IllegalArgumentException("context cannot be null");
        }
        mContext = context;
        mArtifactHandler = artifactHandler;
        mRegisteredArtifacts = registeredArtifacts;
        mDownloadOnceArtifacts = downloadOnceArtifacts;
    }

    /**
     * Public constructor.
     *
     * @param context Calling context : when invoking the class.
     */
    public ClientProcessTemplate(Context context) {
        this(context, null, new HashMap<String,String>(), new HashMap<String,String>());
        // Runs after the delegating this(...) call and before the subclass constructor body. An
        // override of setupArtifactHandler therefore cannot rely on subclass fields being set.
        mArtifactHandler = setupArtifactHandler(context);
    }

    /**
     * Sets up the DavsService.
     * Registers a connection lister to process any changes to the connection.
     */
    protected ArtifactHandler setupArtifactHandler(Context context) throws IllegalArgumentException {

        // Throws at construction when no service matches the bind intent, instead of building a
        // client that can never connect.
        if (!ArtifactHandler.isDavsInterfaceServiceAvailable(context)) {
            throw new IllegalArgumentException("GenericDavsService UnAvailable");
        }

        AsyncServiceConnectionManager connectionManager = new AsyncServiceConnectionManager();
        // Each callback updates the flag before calling the subclass hook, so the hook sees the
        // new state. Bind and unbind events are ignored.
        connectionManager.addCallback(new ServiceConnectionManager.Callback() {
            @Override
            public void onBind(boolean success) {      }

            @Override
            public void onServiceConnected() {
                setIsDavsClientConnected(true);
                onDAVSServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                setIsDavsClientConnected(false);
                onDAVSServiceDisconnected();
            }

            @Override
            public void onUnbind() {       }
        });
        return new ArtifactHandler(context, connectionManager);
    }

    /**
     * Register a artifact to be download, verbosely handled by DAVS Client.
     *
     * @param artifactIdentifier Unique key to determine on how, after the download, it can be retrieved.
     * @param                    callbackParams Parameters returned via the checkIfOkToDownload() and
     *                           onArtifactDownloaded() method.
     * @param                    artifactRequest : request object to DAVS Service, on what the artifact should be.
     * @throws RemoteException if the artifact registration with DAVS fails due to any reason
     */
    public void registerArtifactWithDavs(final ArtifactRequest artifactRequest,
                                         String artifactIdentifier,
                                         final HashMap<String, String> callbackParams)
            throws RemoteException {

        Log.i(TAG, "registerArtifactWithDavs : Register Artifact : " + artifactIdentifier);

        // Returns without throwing or recording anything, so the identifier stays unregistered.
        if (!getIsDavsClientConnected()) {
            Log.e(TAG, "registerArtifactWithDavs: DavsClient not connected");
            return;
        }

        IDavsCacheCheckCallback cacheCheckCallback = createCacheCheckCallback (callbackParams);
        IDavsDownloadCallback downloadCallback = createDownloadCallback (callbackParams);

        String registeredArtifact;

        // TODO: Consume binder in client.
        registeredArtifact = mArtifactHandler.registerArtifact(artifactRequest,
                downloadCallback, cacheCheckCallback, ArtifactHandler.REQUEST_TYPE_USER_INITIATED_OPTIONAL_DOWNLOAD,
                new Binder(), mContext.getPackageName());
        // Nothing is stored if registerArtifact throws. A repeated identifier replaces the stored
        // key, and only the latest key is deregistered later.
        mRegisteredArtifacts.put(artifactIdentifier, registeredArtifact);
    }

    /**
     * De-Register a artifact, that you don't need anymore.
     * @param currentRegisteredArtifact : to de-register.
     * @throws RemoteException : for communicating with DAVS
     */
    public void deregisterDavsArtifact(String currentRegisteredArtifact) throws RemoteException {
        Log.i(TAG, "deregisterDavsArtifact: Deregistering Artifact : " + currentRegisteredArtifact);
        // The entry is removed before the remote call, so it is gone even if the service throws.
        // An unknown identifier is a no-op.
        String registeredArtifact = mRegisteredArtifacts.remove(currentRegisteredArtifact);
        if (registeredArtifact != null) {
            mArtifactHandler.deregisterArtifact(registeredArtifact);
        }
    }

    /**
     * Download an artifact once from the DAVS server.
     * @param artifactIdentifier Unique key to determine on how, after the download, it can be retrieved.
     * @param                    callbackParams Parameters returned via the checkIfOkToDownload() and
     *                           onArtifactDownloaded() method.
     * @param                    artifactRequest : request object to DAVS Service, on what the artifact should be.
     * @throws RemoteException if the artifact one time download fails due to any reason
     */
    public synchronized void downloadOnceArtifact(final ArtifactRequest artifactRequest,
                                                  String artifactIdentifier,
                                                  final HashMap<String, String> callbackParams)
            throws RemoteException {

        if (!getIsDavsClientConnected()) {
            if (DEBUG) {
                Log.w(TAG, "downloadOnceArtifact: DavsClient not connected");
            }
            return;
        }

        // Keyed on artifactIdentifier, while the callbacks remove by the ARTIFACT_IDENTIFIER_KEY
        // value in callbackParams. The two must be equal for the entry to clear. Otherwise every
        // later request for this identifier is skipped.
        if (mDownloadOnceArtifacts.containsKey(artifactIdentifier)) {
            Log.i(TAG, "downloadOnceArtifact: " + artifactIdentifier + " is already being downloaded, skipping");
            return;
        }

        Log.i(TAG, "downloadOnceArtifact : Downloading Artifact Once : " + artifactIdentifier);

        IDavsCacheCheckCallback cacheCheckCallback = createCacheCheckCallback (callbackParams);
        IDavsDownloadCallback downloadCallback = createDownloadCallback (callbackParams);

        String downloadOnceArtifact;

        // TODO: Consume binder in client.
        downloadOnceArtifact = mArtifactHandler.downloadOnce(artifactRequest,
                        downloadCallback, cacheCheckCallback, ArtifactHandler.REQUEST_TYPE_USER_INITIATED_OPTIONAL_DOWNLOAD,
                        new Binder(),
                        mContext.getPackageName());
        // Nothing is recorded if downloadOnce throws, so the same identifier can be retried.
        mDownloadOnceArtifacts.put(artifactIdentifier, downloadOnceArtifact);
    }

    /**
     * Creates an OK to Download call back based on the callback parameters.
     * @param callbackParams to be overriden from the callchain along with the
     *                       artifact, to decide on whether or not to download this artifact.
     * @return the callback.
     */
    IDavsCacheCheckCallback createCacheCheckCallback (final HashMap<String, String> callbackParams) {

        // Invoked by the service over binder, so OkToDownloadArtifact runs on a binder thread, not
        // on the caller's thread.
        return new IDavsCacheCheckCallback.Stub() {
            @Override
            public boolean checkIfOkToDownload(VendableArtifact vendableArtifact,
                                               long downloadSize_bytes) {
                return OkToDownloadArtifact (vendableArtifact, downloadSize_bytes, callbackParams);
            }

            @Override
            public void onFailure(int errorCode) {
                // Unknown codes are logged as OTHER.
                Log.i(TAG, "createCacheCheckCallback : onFailure: , [" + ResponseCode.valueOf(errorCode) + "]");
            }
        };
    }

    /**
     * Creates the download callback based on the callback parameters provided.
     * @param callbackParams to be overriden from the callchain along with the
     *                       artifact, to decide on there to download this artifact.
     * @return the callback.
     */
    IDavsDownloadCallback createDownloadCallback (final HashMap<String, String> callbackParams) {
        return new IDavsDownloadCallback.Stub() {
            @Override
            public void onStart() {
                if (DEBUG) {
                    Log.d(TAG, "createDownloadCallback : onStart: ");
                }
            }

            @Override
            public void onProgressUpdate(int progress) {
                if (DEBUG) {
                    Log.d(TAG, "createDownloadCallback : onProgressUpdate progress[" + progress + "]");
                }
            }

            @Override
            public void onArtifactDownloaded(VendableArtifact vendableArtifact, String artifactPath) {
                Log.i(TAG, "createDownloadCallback : onArtifactDownloaded:  [" + artifactPath + "]");
                // The subclass hook runs before the entry is cleared. A downloadOnceArtifact for
                // the same identifier issued from inside onDownloadComplete is therefore skipped.
                onDownloadComplete (vendableArtifact, artifactPath, callbackParams);
                // These callbacks also serve registrations. For those, the removal does nothing
                // unless the same identifier is in flight as a download-once. The lock is the one
                // downloadOnceArtifact holds while it checks and records the identifier.
                synchronized (ClientProcessTemplate.this) {
                    mDownloadOnceArtifacts.remove(callbackParams.get (ARTIFACT_IDENTIFIER_KEY));
                }
            }

            @Override
            public void onFailure(int errorCode) {
                Log.i(TAG, "createDownloadCallback : onFailure: , [" + ResponseCode.valueOf(errorCode) + "]");
                // Clearing on failure lets the same identifier be requested again.
                synchronized (ClientProcessTemplate.this) {
                    mDownloadOnceArtifacts.remove(callbackParams.get (ARTIFACT_IDENTIFIER_KEY));
                }
            }
        };
    }

    /**
     * Needs to be called appropriately by lifecycle of the Client e.g onDestroy of the service, or
     * on a voice interaction change.
     */
    public void destroyClientProcess () {
        // Iterate over a copy of the identifiers, since deregistration removes them from the map
        for (String artifact: new ArrayList<>(mRegisteredArtifacts.keySet())) {
            try {
                // A failure is logged and the remaining artifacts are still processed. The failed
                // entry was already removed, so a later call does not retry it.
                deregisterDavsArtifact(artifact);
            } catch (RemoteException ex) {
                Log.e(TAG, "Deregistration failed", ex);
            }
        }
    }

    void setIsDavsClientConnected(boolean isDavsClientConnected) {
        mIsDavsClientConnected = isDavsClientConnected;
    }

    /**
     * Called once the DavsService is connected.
     */
    protected abstract void onDAVSServiceConnected();

    /**
     * Called once the DavsService is disconnected. E.g in case of erros, service shutdown etc.
     */
    protected abstract void onDAVSServiceDisconnected();

    /**
     * Clients to override this method to decide wether or not to download the artifact.
     * @param vendableArtifact Artifact Requested for.
     * @param expectedArtifactSize Size of the expected artifact.
     * @param callbackParams parameters that are to be passed with the artifact.
     * @return boolean if the artifact should be downloaded.
     */
    protected abstract boolean OkToDownloadArtifact (VendableArtifact vendableArtifact, long expectedArtifactSize,
                                                     HashMap<String, String> callbackParams);

    /**
     * Clients to override this method to act on the newly downloaded artifact.
     * @param vendableArtifact Artifact Requested for.
     * @param artifactPath Local path of the downloaded artifcat.
     * @param callbackParams parameters that are to be passed with the artifact.
     */
    protected abstract void onDownloadComplete(VendableArtifact vendableArtifact, String artifactPath,
                                               HashMap<String, String> callbackParams);

    public boolean getIsDavsClientConnected()
    {
        return mIsDavsClientConnected;
    }

    /**
     * Returns whether an artifact is currently registered.
     */
    public boolean isArtifactRegistered(final String artifactIdentifier) {
        // Covers registrations only; download-once requests are not counted.
        return mRegisteredArtifacts.containsKey(artifactIdentifier);
    }
}
