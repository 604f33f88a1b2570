/*
 * Stand-in for the device's metrics service: it is not rebuilt. Each counter and timer is written
 * to the Android log under the tag "MetricsUtil".
 */
package com.amazon.metrics;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricsUtil {
    private static final String TAG = "MetricsUtil";
    private static final MetricsUtil INSTANCE = new MetricsUtil();

    public static MetricsUtil getInstance() {
        return INSTANCE;
    }

    public void recordOccurrence(Context context, String source, String programName, String eventName,
                                 MetadataHelper metadata) {
        Log.i(TAG, programName + "/" + source + " " + eventName + " " + metadata);
    }

    public void addTimer(Context context, String source, String programName, String eventName, long value,
                         int count, MetadataHelper metadata) {
        Log.i(TAG, programName + "/" + source + " " + eventName + "=" + value + "x" + count + " " + metadata);
    }

    /**
     * The dimensions of one metric.
     */
    public static class MetadataHelper {
        private final Map<String, String> mMetadata = new LinkedHashMap<>();

        public void addMetadata(String key, String value) {
            mMetadata.put(key, value);
        }

        @Override
        public String toString() {
            return mMetadata.toString();
        }
    }
}
