package amazon.speech.davs.genericdavsclient;

import amazon.speech.simclient.common.AsyncServiceConnectionManager;
import amazon.speech.simclient.common.BaseClient;
import amazon.speech.simclient.common.ServiceConnectionManager;
import amazon.speech.util.DebugUtil;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * ArtifactHandler class that is used to talk to a GenericDavsService (any client can define and implement a DAVs service).
 */
public class ArtifactHandler extends BaseClient<IArtifactHandler> {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, ArtifactHandler.class);

    /** Request type: user-initiated download. */
    public static final int REQUEST_TYPE_USER_INITIATED_DOWNLOAD = 1;
    /** Request type: user-initiated optional download. */
    public static final int REQUEST_TYPE_USER_INITIATED_OPTIONAL_DOWNLOAD = 2;
    /** Request type: cache content download. */
    public static final int REQUEST_TYPE_CACHE_CONTENT_DOWNLOAD = 3;
    /** Request type: minimum priority user-initiated download. */
    public static final int REQUEST_TYPE_USER_MIN_PRIORITY_DOWNLOAD = 4;

    /** Bind intent. */
    static final Intent BIND_INTENT =
            new Intent(DavsServiceInfo.createDavsServiceBindIntent());

    /**
     * Constructor for initialization.
     * @param context Parent context calling the method initialization.
     */
    public ArtifactHandler(Context context) {
        // Defaults to an asynchronous connection manager.
        this(context, new AsyncServiceConnectionManager());
    }

    /**
     * Constructor for initialization.
     *
     * @param context                  Parent context calling the method initialization.
     * @param serviceConnectionManager service Connection Manager to use.
     */
    public ArtifactHandler(Context context, ServiceConnectionManager serviceConnectionManager) {
        // The permission string must match the one in isDavsInterfaceServiceAvailable, so the
        // availability check and the binding look for the same protected service.
        super(
                IArtifactHandler.class,
                Util.nullCheck(context, "context"),
                BIND_INTENT,
                "amazon.speech.permission.DAVS",
                Util.nullCheck(serviceConnectionManager, "serviceConnectionManager"));
    }

    /**
     * Register an artifact with DAVS.
     *
     * @param artifactRequest request object for the artifact.
     * @param downloadCallback callbacks for the download of the artifact.
     * @param cachecheckCallbacks  callbacks implemented on whether or not to download.
     * @return String : Key of the registered artifact with the system, to be used for de-registration.
     * @throws RemoteException if there is an error transferring the binder.
     */
    public String registerArtifact(ArtifactRequest artifactRequest, IDavsDownloadCallback downloadCallback,
                                   IDavsCacheCheckCallback cachecheckCallbacks, int requestType,
                                   IBinder tokenBinder, String callingPackageName) throws RemoteException {
        // Arguments are forwarded unchanged over binder. A RemoteException from the call reaches
        // the caller.
        return getService().registerArtifact(artifactRequest, downloadCallback, cachecheckCallbacks,
                requestType, tokenBinder, callingPackageName);
    }

    /**
     * De-Register an artifact with DAVS.
     *
     * @param artifactIdentifier key of the registered artifact with DAVS.
     * @return int : Response Code code for de-registration.
     * @throws RemoteException if there is an error transferring the binder.
     */
    public int deregisterArtifact(String artifactIdentifier) throws RemoteException {
        // The service's raw int is returned as is. ResponseCode.valueOf maps values it does not
        // know to OTHER.
        return getService().deregisterArtifact(artifactIdentifier);
    }

    /**
     * register artifact exactly once with DAVS Service
     * @param artifactRequest request object for the artifact
     * @param requestType used to prioritize downloads
     * @param downloadCallback callbacks for the download of the artifact
     * @param cachecheckCallbacks callbacks implemented on whether or not to download.
     * @return String : Key of the registered artifact with the system, to be used for de-registration.
     * @throws RemoteException if there is an error transferring the binder.
     */
    public String downloadOnce(ArtifactRequest artifactRequest, IDavsDownloadCallback downloadCallback,
                               IDavsCacheCheckCallback cachecheckCallbacks, int requestType, IBinder tokenBinder,
                               String callingPackageName) throws RemoteException {
        // Takes the same arguments in the same order as registerArtifact, but goes to a separate
        // service method.
        return getService().downloadOnce(artifactRequest, downloadCallback, cachecheckCallbacks,
                                         requestType, tokenBinder, callingPackageName);
    }

    @Override
    protected BaseClientServiceConnection createServiceConnection() {
        return new BaseClientServiceConnection() {
            @Override
            protected IArtifactHandler convertIBinderToService(IBinder service) {
                // Wraps the raw binder in the AIDL proxy, or returns the local object when the
                // service runs in the same process.
                return IArtifactHandler.Stub.asInterface(service);
            }
        };
    }

    /**
     * Check to see if DavsService is available on the device.
     *
     * @param context The Calling Context. Used to verify service exists.
     * @return boolean if DavsService exists or not.
     */
    public static boolean isDavsInterfaceServiceAvailable(Context context) {
        // Static, so callers can check before constructing a client. It uses the same intent and
        // permission as the constructor.
        return serviceExists(context, BIND_INTENT, "amazon.speech.permission.DAVS");
    }
}
