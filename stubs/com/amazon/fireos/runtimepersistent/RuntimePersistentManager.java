/*
 * Stand-in for the device's runtime-persistent manager (system service "runtimepersistentservice"):
 * it keeps the last state published for each feature.
 */
package com.amazon.fireos.runtimepersistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuntimePersistentManager {
    private final Map<String, Boolean> mFeatures = new ConcurrentHashMap<>();

    public void publishFeature(String featureName, boolean state) {
        mFeatures.put(featureName, state);
    }

    /**
     * @return the state last published for the feature, or null when none was
     */
    public Boolean getPublishedFeature(String featureName) {
        return mFeatures.get(featureName);
    }
}
