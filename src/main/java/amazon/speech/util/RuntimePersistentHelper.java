/*
 * Mirrors the alexa_enabled secure setting into a feature flag published to a system service
 * reached through reflection. The constructor resolves the service and its publishFeature(String,
 * boolean) method. After registerContentObserver, each change of the setting calls
 * updatePersistence, which reads the setting and publishes it. updatePersistence can also be
 * called directly to publish the current value.
 */
package amazon.speech.util;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import java.lang.reflect.Method;

public class RuntimePersistentHelper {
    private static final String TAG =
            DebugUtil.getTag(DebugUtil.Module.SIM, RuntimePersistentHelper.class);
    private static final String RUNTIME_PERSISTENT_SERVICE = "runtimepersistentservice";
    private static final String RUNTIME_PERSISTENT_MANAGER =
            "com.amazon.fireos.runtimepersistent.RuntimePersistentManager";
    private static final String PUBLISH_FEATURE = "publishFeature";
    private static final String ALEXA_ENABLED = "alexa_enabled";

    private Object mRuntimePersistentManager;
    private Method mMethodPublishFeature;
    private SecureSettingsHelper mSecureSettings;
    private String mFeatureName;

    /**
     * new Handler() binds to the constructing thread's Looper, so that thread needs one, and
     * onChange runs on it.
     */
    private ContentObserver mAlexaEnabledObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updatePersistence();
        }
    };

    public RuntimePersistentHelper(Context context, String featureName) {
        // Null if no such service exists; publishing then becomes a no-op.
        mRuntimePersistentManager = context.getSystemService(
                RUNTIME_PERSISTENT_SERVICE);
        mSecureSettings = new SecureSettingsHelper(context);
        mFeatureName = featureName;
        try {
            Class<?> runtimePersistentClass = Class.forName(RUNTIME_PERSISTENT_MANAGER);

            mMethodPublishFeature = runtimePersistentClass.getMethod(PUBLISH_FEATURE,
                    String.class, boolean.class);
        } catch (ReflectiveOperationException e) {
            android.util.Log.e(TAG, "Failed to get publishFeature method: ", e);
        }
    }

    public void registerContentObserver(Context context) {
        context.getContentResolver().registerContentObserver(
                mSecureSettings.getUriFor(ALEXA_ENABLED),
                false, mAlexaEnabledObserver);
    }

    public void unregisterContentObserver(Context context) {
        context.getContentResolver().unregisterContentObserver(mAlexaEnabledObserver);
    }

    public void updatePersistence() {
        if (mSecureSettings != null) {
            // A missing setting counts as enabled: the default 1 publishes true, while a stored 0
            // publishes false.
            publishFeature(mSecureSettings.getInt(ALEXA_ENABLED, 1) == 1);
        }
    }

    private void publishFeature(boolean state) {
        android.util.Log.d(TAG, "Publishing SIM persistence as: " + state);
        if (mRuntimePersistentManager == null || mMethodPublishFeature == null) {
            return;
        }

        try {
            mMethodPublishFeature.invoke(mRuntimePersistentManager, mFeatureName, state);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to publish feature to RuntimePersistentManager");
        }
    }
}
