/*
 * Captures the context's ContentResolver once, at construction, and reads Settings.Secure through
 * it. getUriFor needs no resolver, so a caller can observe a setting's URI and re-read the value
 * with getInt when it changes.
 */
package amazon.speech.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

/**
 * Reads the device's secure settings.
 */
public class SecureSettingsHelper {
    private final ContentResolver mContentResolver;

    public SecureSettingsHelper(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * @return the URI to observe for changes of the named setting
     */
    public Uri getUriFor(String name) {
        return Settings.Secure.getUriFor(name);
    }

    /**
     * @return the setting's value, or defaultValue when it is missing or not a number
     */
    public int getInt(String name, int defaultValue) {
        return Settings.Secure.getInt(mContentResolver, name, defaultValue);
    }
}
