/*
 * Turns fingerprint update events into MetricsUtil occurrences and timers, all under the ww_basic
 * source and a program name derived from the device's ro.build.product property. Each public
 * recorder builds metadata from the artifact's non-empty checksum, wakeword and locale. It then
 * hands that metadata to a private helper, which drops the metric with an error log when no
 * context is held. The update runnable calls the request, time and result recorders in that order
 * for each download.
 */
package amazon.speech.davs.artifactupdater;

import amazon.speech.davs.davsclient.DavsResponse;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;
import amazon.speech.util.SystemPropertiesHelper;

import android.content.Context;

import com.amazon.metrics.MetricsUtil;

import java.util.Locale;

/** Monitor class to record metrics. Sends metrics to {@link MetricsUtil} */
public class MetricsManager {

    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, MetricsManager.class);

    /* Metrics related constants */
    public static final String METRIC_EVENT_NAME_TEMPLATE = "fingerprint_update_";
    /**
     * Event names share the fingerprint_update_ prefix, and the result recorder appends the
     * lowercased response name to that same prefix.
     */
    public static final String METRIC_FINGERPRINT_UPDATE_REQUEST = METRIC_EVENT_NAME_TEMPLATE + "request";
    public static final String METRICS_FINGERPRINT_UPDATE_ERROR = METRIC_EVENT_NAME_TEMPLATE + "error";
    public static final String METRIC_FINGERPRINT_UPDATE_TIME = METRIC_EVENT_NAME_TEMPLATE + "time";
    public static final String METRIC_DAVS_RESPONSE = "davs_response";

    public static final String METRIC_FINGERPRINT_WAKEWORD = "fingerprint_wakeword";
    public static final String METRIC_FINGERPRINT_CHECKSUM = "fingerprint_checksum";
    public static final String METRIC_FINGERPRINT_LOCALE = "fingerprint_locale";

    public static final String METRIC_SOURCE = "ww_basic";

    /**
     * Read once when the class loads; a missing property falls back to unknown.
     */
    private static final String RO_BUILD_PRODUCT = new SystemPropertiesHelper().getProperty("ro.build.product");
    static final String METRIC_PRODUCT = RO_BUILD_PRODUCT == null ? "unknown" : RO_BUILD_PRODUCT;
    /**
     * Uppercases the first letter, lowercases the rest, then appends _Speech. A product of aBC
     * gives Abc_Speech, and the fallback gives Unknown_Speech.
     */
    public static final String METRIC_PROGRAM_NAME = METRIC_PRODUCT.substring(0, 1).toUpperCase(Locale.ENGLISH) +
            METRIC_PRODUCT.substring(1).toLowerCase(Locale.ENGLISH) + "_Speech";

    final Context mContext;
    MetricsUtil mMetricsUtil;

    MetricsManager(Context context) {

        mContext = context;
        // Fetched once per manager from the MetricsUtil singleton.
        mMetricsUtil = MetricsUtil.getInstance();
    }


    private void recordOccurrence(String event, MetricsUtil.MetadataHelper metadata) {
        // The context is null only if the constructor received null. In that case metrics are
        // dropped and logged instead of failing the caller.
        if (null == mContext) {
            Log.e(TAG, "Can not record metrics because context is null");
        } else {
            mMetricsUtil.recordOccurrence(mContext, METRIC_SOURCE, METRIC_PROGRAM_NAME, event, metadata);
        }
    }

    private void recordTime(String event, long time, MetricsUtil.MetadataHelper metadata) {
        if (null == mContext) {
            Log.e(TAG, "Can not record metrics because context is null");
        } else {
            mMetricsUtil.addTimer(mContext, METRIC_SOURCE, METRIC_PROGRAM_NAME, event, time, 1, metadata);
        }
    }

    private MetricsUtil.MetadataHelper generateFingerprintMetadata(FingerprintDatabaseArtifact artifact) {
        // A null artifact yields null metadata, which the occurrence and timer paths pass to
        // MetricsUtil as is.
        if (null == artifact)
            return null;
        String checksum = artifact.getChecksum();
        String wakeword = artifact.getWakewordName();
        String locale = artifact.getWakewordLocale();

        MetricsUtil.MetadataHelper metadata = new MetricsUtil.MetadataHelper();

        // Null or empty fields are left out rather than recorded as blank values.
        if (null != checksum && !checksum.isEmpty())
            metadata.addMetadata(METRIC_FINGERPRINT_CHECKSUM, checksum);

        if (null != wakeword && !wakeword.isEmpty())
            metadata.addMetadata(METRIC_FINGERPRINT_WAKEWORD, wakeword);

        if (null != locale && !locale.isEmpty())
            metadata.addMetadata(METRIC_FINGERPRINT_LOCALE, locale);

        return metadata;
    }

    /**
     * Records Fingerprint Update Request Metric
     *
     * @param artifact Request for which metric is recording
     */
    public void recordFingerprintArtifactUpdateRequest(FingerprintDatabaseArtifact artifact) {
        MetricsUtil.MetadataHelper metadata = generateFingerprintMetadata(artifact);
        recordOccurrence(METRIC_FINGERPRINT_UPDATE_REQUEST, metadata);
    }

    /**
     * Records Artifact Update Result Metric
     *
     * @param response the response of the result
     * @param fingerprintDatabaseArtifact
     */
    public void recordArtifactUpdateResult(DavsResponse response,
            FingerprintDatabaseArtifact fingerprintDatabaseArtifact) {
        if (null != response) {
            String davsResult = response.toString();
            // For example, a response whose toString is SUCCESS is recorded as
            // fingerprint_update_success.
            String eventTypeDavsResult = METRIC_EVENT_NAME_TEMPLATE + davsResult.toLowerCase(Locale.ENGLISH);

            MetricsUtil.MetadataHelper metadata = generateFingerprintMetadata(fingerprintDatabaseArtifact);
            // The raw response name is attached as well, and the same metadata object is reused
            // for the error event below.
            metadata.addMetadata(METRIC_DAVS_RESPONSE, response.toString());

            recordOccurrence(eventTypeDavsResult, metadata);

            // Error responses are counted twice: once under their own event name and once under
            // the shared error event, so all errors also add up in one metric.
            if (response.isErrorResponse())
                recordOccurrence(METRICS_FINGERPRINT_UPDATE_ERROR, metadata);
        }
    }

    /**
     * Records the time in milliseconds it takes to execute download request
     *
     * @param responseTimeMillis Round trip time of a download from request till downloaded artifact
     *     is ready for client
     */
    public void recordFingerprintRequestTime(long responseTimeMillis,
            FingerprintDatabaseArtifact fingerprintDatabaseArtifact) {
        // Negative spans are dropped; a zero span is still recorded.
        if (responseTimeMillis >= 0) {
            MetricsUtil.MetadataHelper metadata = generateFingerprintMetadata(fingerprintDatabaseArtifact);
            recordTime(METRIC_FINGERPRINT_UPDATE_TIME, responseTimeMillis, metadata);
        }
    }
}
