/*
 * Instance wrapper over the static SystemProperties.get, so callers depend on an object rather
 * than on the static API.
 */
package amazon.speech.util;

import android.os.SystemProperties;

/**
 * Reads the device's system properties.
 */
public class SystemPropertiesHelper {
    /**
     * @return the property's value, or "" when it is not set
     */
    public String getProperty(String key) {
        return SystemProperties.get(key);
    }
}
