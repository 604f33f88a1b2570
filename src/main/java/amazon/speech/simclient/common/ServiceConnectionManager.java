/*
 * Holds the callbacks that every bind strategy shares: subclasses implement bind and walk
 * getCallbacks to announce each stage. The list is copy-on-write, so one thread may add callbacks
 * while another iterates the list during a connection event. A callback added twice is told twice.
 */
package amazon.speech.simclient.common;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds a client to its service and tells the registered callbacks how the connection goes.
 */
public abstract class ServiceConnectionManager {
    /**
     * Told about the connection's changes.
     */
    public interface Callback {
        void onBind(boolean success);

        void onServiceConnected();

        void onServiceDisconnected();

        void onUnbind();
    }

    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    protected List<Callback> getCallbacks() {
        return mCallbacks;
    }

    /**
     * Binds to the service of the intent. The given connection hears of the service before the
     * callbacks do, so a callback can use the service at once.
     */
    public abstract void bind(Context context, Intent intent, ServiceConnection connection);
}
