/*
 * Wraps the caller's ServiceConnection in one that passes each system event to it first and only
 * then to every registered callback. bind reports the result of bindService to the callbacks once
 * that call returns, whether or not the service ever connects afterwards.
 */
package amazon.speech.simclient.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds without waiting for the service: bind returns at once and the callbacks hear of the
 * connection when the system delivers it.
 */
public class AsyncServiceConnectionManager extends ServiceConnectionManager {
    @Override
    public void bind(Context context, Intent intent, final ServiceConnection connection) {
        // BIND_AUTO_CREATE starts the service if it is not running. A false result means nothing
        // was bound, and the wrapper then never hears of a service.
        boolean bound = context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                connection.onServiceConnected(name, service);
                for (Callback callback : getCallbacks()) {
                    callback.onServiceConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connection.onServiceDisconnected(name);
                for (Callback callback : getCallbacks()) {
                    callback.onServiceDisconnected();
                }
            }
        }, Context.BIND_AUTO_CREATE);

        // The callbacks come from a copy-on-write list, so a callback added while this loop runs
        // does not disturb it.
        for (Callback callback : getCallbacks()) {
            callback.onBind(bound);
        }
    }
}
