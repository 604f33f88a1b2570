/*
 * The constructor binds at once through the given ServiceConnectionManager, handing it the
 * connection that a subclass builds in createServiceConnection. That connection's events set and
 * clear the shared mService field, which getService reads from any thread. With the async manager
 * the field is already set when the manager's own callbacks fire. serviceExists is a separate
 * static check that a caller can run before building a client.
 */
package amazon.speech.simclient.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

/**
 * A client of a bound service. It binds on construction; getService returns null until the
 * service is connected and after it is disconnected.
 *
 * @param <T> the service's interface
 */
public abstract class BaseClient<T> {
    /**
     * volatile because the connection writes it on the thread that delivers binder events, while
     * getService may run on any other thread.
     */
    private volatile T mService;

    /**
     * @param serviceClass the service's interface
     * @param context      the client's context
     * @param bindIntent   the intent that finds the service
     * @param permission   the permission that guards the service
     * @param serviceConnectionManager binds and tells its callbacks of the connection
     */
    protected BaseClient(Class<T> serviceClass, Context context, Intent bindIntent, String permission,
                         ServiceConnectionManager serviceConnectionManager) {
        // createServiceConnection runs here, before any subclass constructor body, so its override
        // must not depend on subclass fields that the constructor has yet to set.
        serviceConnectionManager.bind(context, bindIntent, createServiceConnection());
    }

    /**
     * @return the connected service, or null while there is none
     */
    protected T getService() {
        return mService;
    }

    /**
     * @return the connection that turns the service's binder into its interface
     */
    protected abstract BaseClientServiceConnection createServiceConnection();

    /**
     * Keeps the client's service in step with the connection.
     */
    protected abstract class BaseClientServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = convertIBinderToService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        protected abstract T convertIBinderToService(IBinder service);
    }

    /**
     * @return whether a service answers the intent and is guarded by the permission
     */
    protected static boolean serviceExists(Context context, Intent intent, String permission) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null) {
            for (ResolveInfo info : services) {
                // permission must be non-null, since equals is called on it. A service that
                // declares no permission never matches, and an empty or null list gives false.
                if (info.serviceInfo != null && permission.equals(info.serviceInfo.permission)) {
                    return true;
                }
            }
        }
        return false;
    }
}
