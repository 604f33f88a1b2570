/*
 * Locates the generic DAVS service by action, package and class. createDavsServiceBindIntent
 * combines them into a new explicit Intent on every call.
 */
package amazon.speech.davs.genericdavsclient;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Where the generic DAVS service lives.
 */
public class DavsServiceInfo {
    static final String ACTION_GET_DAVS_SERVICE = "amazon.speech.intent.action.GET_DAVS_SERVICE";
    static final String SERVICE_PACKAGE = "amazon.speech.davs.davcservice";
    static final String SERVICE_CLASS = "amazon.speech.davs.davcservice.GenericDavsService";

    /**
     * @return an explicit intent that binds GenericDavsService for its ArtifactHandlerServer
     */
    public static Intent createDavsServiceBindIntent() {
        Intent intent = new Intent(ACTION_GET_DAVS_SERVICE);
        // An explicit component means the bind does not depend on resolving the action;
        // DeviceHost.route matches services by this class name.
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        return intent;
    }
}
