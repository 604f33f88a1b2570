package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.ResponseCode;
import amazon.speech.davs.genericdavsclient.VendableArtifact;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;
import amazon.speech.util.SystemPropertiesHelper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.metrics.MetricsUtil;

import java.util.Locale;
import java.util.Set;

/**
 * This class serves as a wrapper over the MetricsUtil class to establish a common structure for all metrics collected by the java portion of DAVS.
 * All metrics collected by this class will have the same source and common dimensions.
 */
public class MetricsManager {

    /**
     * The source both the timer and counter metrics.
     */
    public static final String METRIC_SOURCE = "davsclient";

    /**
     * The building block for naming metrics. All metrics collected for the java portion of DAVS will start with this string.
     */
    public static final String BASE = "davsclient_";

    /**
     * Read once when the class loads. A missing property becomes "unknown", so METRIC_PROGRAM_NAME
     * is "Unknown_Speech"; a product "abc" gives "Abc_Speech".
     */
    private static final String RO_BUILD_PRODUCT = new SystemPropertiesHelper().getProperty("ro.build.product");

    /**
     * The build product of the device, used to build the program name for the metrics.
     */
    // VisibleForTesting
    static final String METRIC_PRODUCT = RO_BUILD_PRODUCT == null ? "unknown" : RO_BUILD_PRODUCT;

    /**
     * The program name which is used to identify which group creates the timers and counters.
     */
    public static final String METRIC_PROGRAM_NAME = METRIC_PRODUCT.substring(0, 1).toUpperCase(Locale.ENGLISH) + METRIC_PRODUCT.substring(
            1).toLowerCase(Locale.ENGLISH) + "_Speech";

    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, MetricsManager.class);

    /**
     * The base for all dimensions which come from the artifact request.
     */
    public static final String REQUEST_BASE = "artifact_request_";

    /**
     * The dimension for the artifact key in the request.
     */
    public static final String METRIC_ARTIFACT_KEY = REQUEST_BASE + "artifact_key";

    /**
     * The dimension for artifact the type in a request.
     */
    public static final String METRIC_ARTIFACT_TYPE = REQUEST_BASE + "artifact_type";

    /**
     * The dimension containing the filters passed in through DAVS. This is the base which will be appended with the filter key
     * that is being recorded.
     */
    public static final String FILTER_TEMPLATE = REQUEST_BASE + "filters_";

    /**
     * The dimension for the DAVS version in the request.
     */
    public static final String METRIC_DAVS_VERSION = REQUEST_BASE + "davs_version";

    /**
     * The base for all vended artifact dimensions.
     */
    public static final String VENDABLE_ARTIFACT_BASE = "vended_artifact_";

    /**
     * Dimension holding the vended artifact's identifier.
     */
    public static final String VENDABLE_ARTIFACT_IDENTIFIER = VENDABLE_ARTIFACT_BASE + "id";

    /**
     * Dimension holding the vended artifact's TTL, stored as its decimal string.
     */
    public static final String VENDABLE_ARTIFACT_TTL = VENDABLE_ARTIFACT_BASE + "ttl";

    /**
     * These are the names of the timers and counters used in this class.
     */
    public static final String CHECK_ARTIFACT_EVENT_NAME_TEMPLATE = BASE + "check_artifact_";

    /**
     * Completed with the lowercased response code, for example SUCCESS gives
     * "davsclient_download_artifact_success".
     */
    public static final String DOWNLOAD_ARTIFACT_EVENT_NAME_TEMPLATE = BASE + "download_artifact_";

    public static final String CHECK_RETURNED_NO_ARTIFACT = BASE + "no_artifact_returned";

    public static final String CHECK_ARTIFACT_ERROR = BASE + "check_artifact_error";

    public static final String CONNECTED_PROCCESS_DIED = BASE + "connected_process_died";

    public static final String LOW_MEMORY_ON_DEVICE = BASE + "low_device_memory";

    public static final String LOW_MEMORY_AFTER_GC = BASE + "low_device_memory_after_gc";

    public static final String SCHEDULED_DELAY = BASE + "davs_check_scheduled_delay_msec";

    public static final String DOWNLOAD_LATENCY = BASE + "download_duration_msec";

    public static final String ARTIFACT_REGISTERED = BASE + "artifact_registered";

    public static final String ARTIFACT_DEREGISTERED = BASE + "artifact_deregistered";

    public static final String ARTIFACT_DOWNLOADED_ONCE = BASE + "artifact_download_once";

    /**
     * Dimensions Specific to the MetricManager and the events recorded in this file
     */

    public static final String ERROR_CODE = "error_code";

    /**
     * Dimensions below have no BASE prefix, unlike the event names above.
     */
    public static final String NUM_RETRY = "number_of_retries";

    public static final String DEAD_PROCESS = "dead_process";

    public static final String CONNECTED_PROCESSES = "connected_processes";

    public static final String AVAILABLE_MEMORY = "available_memory";

    public static final String HEAP_SIZE = "heap_size";

    public static final String TOTAL_ARTIFACTS_SERVICED = "total_artifacts_serviced";

    public static final String CURRENT_ACTIVE_THREADS = "active_threads";

    public static final String METRIC_CHECK_REQUEST = BASE + "check_request";

    public static final String METRIC_DOWNLOAD_REQUEST = BASE + "download_request";

    public static final String METRIC_CHECK_RESPONSE = "check_response";

    public static final String METRIC_DOWNLOAD_RESPONSE = "download_response";

    public static final String METRIC_CHECK_ERROR_CODE = "check_error_code";

    public static final String METRIC_DOWNLOAD_ERROR_CODE = "download_error_code";

    public static final String METRIC_CHECK_ERROR = BASE + "check_error";

    public static final String METRIC_DOWNLOAD_ERROR = BASE + "download_error";

    public static final String METRIC_CHECK_TIME = BASE + "check_time";

    public static final String METRIC_DOWNLOAD_TIME = BASE + "download_time";

    /**
     * The MetricsUtil instance used to record metrics
     */
    // VisibleForTesting
    MetricsUtil mMetricsUtil;

    // VisibleForTesting
    final Context mContext;

    /**
     * MetricsUtil is fetched once here. A null context is accepted: every record call then logs an
     * error and drops the metric without throwing.
     */
    MetricsManager(Context context) {
        mContext = context;
        mMetricsUtil = MetricsUtil.getInstance();
    }

    /**
     * Per-type variant: the source is BASE plus the type, so type "x" is recorded under
     * "davsclient_x" rather than the shared "davsclient".
     */
    private void recordOccurrenceWithArtifact(final String eventName, final String artifactType, final MetricsUtil.MetadataHelper helper) {
        if (mContext == null) {
            Log.e(TAG, "Can not record metrics because context is null");
        } else {
            mMetricsUtil.recordOccurrence(mContext, BASE + artifactType, METRIC_PROGRAM_NAME, eventName, helper);
        }
    }

    /**
     * Per-type timer. Each call adds exactly one sample of the given value.
     */
    private void recordTimeWithArtifact(final String eventName, final String artifactType, final long value,
            final MetricsUtil.MetadataHelper helper) {
        if (mContext == null) {
            Log.e(TAG, "Can not record metrics because context is null");
        } else {
            mMetricsUtil.addTimer(mContext, BASE + artifactType, METRIC_PROGRAM_NAME, eventName, value, 1, helper);
        }
    }

    /**
     * Shared-source counter, recorded under METRIC_SOURCE for every artifact type.
     */
    private void recordOccurrence(final String eventName, final MetricsUtil.MetadataHelper helper) {
        if (mContext == null) {
            Log.e(TAG, "Can not record metrics because context is null");
        } else {
            mMetricsUtil.recordOccurrence(mContext, METRIC_SOURCE, METRIC_PROGRAM_NAME, eventName, helper);
        }
    }

    private void recordTime(final String eventName, final long value, final MetricsUtil.MetadataHelper helper) {
        if (mContext == null) {
            Log.e(TAG, "Can not record metrics because context is null");
        } else {
            mMetricsUtil.addTimer(mContext, METRIC_SOURCE, METRIC_PROGRAM_NAME, eventName, value, 1, helper);
        }
    }

    /**
     * Returns null for a null request. Otherwise it builds a new object on every call, so callers
     * may add entries to it freely. Empty key, type and version values are left out.
     */
    private MetricsUtil.MetadataHelper generateArtifactRequestMetadata(final ArtifactRequest request) {
        final MetricsUtil.MetadataHelper metadata;

        if (request == null) {
            metadata = null;
        } else {

            /*
             * Only pull out the metadata we need: the artifact key, type and davs version, plus any string filters
             * from the artifact dictionary.
             */
            final String davsVersion = request.getDavsVersion().name();
            final String artifactKey = request.getArtifactKey();
            final String artifactType = request.getArtifactType();
            final Bundle artifactDictionary = request.getArtifactDictionary();

            metadata = new MetricsUtil.MetadataHelper();

            if (!TextUtils.isEmpty(davsVersion)) {
                metadata.addMetadata(METRIC_DAVS_VERSION, davsVersion);
            }

            if (!TextUtils.isEmpty(artifactKey)) {
                metadata.addMetadata(METRIC_ARTIFACT_KEY, artifactKey);
            }

            if (!TextUtils.isEmpty(artifactType)) {
                metadata.addMetadata(METRIC_ARTIFACT_TYPE, artifactType);
            }

            // Only String entries become dimensions, named FILTER_TEMPLATE plus the key. For
            // example "locale" gives "artifact_request_filters_locale". Other value types are
            // skipped silently.
            if (artifactDictionary != null) {
                final Set<String> keys = artifactDictionary.keySet();

                for (String key : keys) {
                    final Object value = artifactDictionary.get(key);

                    if (value instanceof String) {
                        metadata.addMetadata(FILTER_TEMPLATE + key, (String)value);
                    }
                }

            }
        }

        return metadata;
    }

    /**
     * Request dimensions plus the vended identifier and TTL. A null artifact returns null.
     */
    private MetricsUtil.MetadataHelper generateVendableArtifactMetadata(final VendableArtifact vendableArtifact) {
        final MetricsUtil.MetadataHelper metadata;

        if (vendableArtifact == null) {
            metadata = null;
        } else {
            final ArtifactRequest request = vendableArtifact.getArtifactRequest();

            /*
             * In order to generate the vendable artifact metadata, we need to get the metadata for the original artifact request this vendable artifact was generated
             * from and then append the vended artifact identifier and ttl.
             */
            metadata = generateArtifactRequestMetadata(request);

            metadata.addMetadata(VENDABLE_ARTIFACT_IDENTIFIER, vendableArtifact.getIdentifier());
            metadata.addMetadata(VENDABLE_ARTIFACT_TTL, String.valueOf(vendableArtifact.getArtifactTtl()));
        }

        return metadata;
    }

    /**
     * Records that a request for an artifact has been made.
     *
     * @param request The request that was made. This ArticaftRequest should have data associated with it that allows metrics to be sliced by request data.
     */
    public void recordCheckRequest(final ArtifactRequest request) {
        // A null request records nothing.
        if (request != null) {
            final MetricsUtil.MetadataHelper metadata = generateArtifactRequestMetadata(request);

            // Every event is recorded twice with the same metadata: once under the shared source
            // and once under the per-type source.
            recordOccurrence(METRIC_CHECK_REQUEST, metadata);
            recordOccurrenceWithArtifact(METRIC_CHECK_REQUEST, request.getArtifactType(), metadata);
        }
    }

    /**
     * Records that a request to download an artifact has been made.
     *
     * @param vendableArtifact The vendable artifact associated with the download request. This VendableArtifact should contain information about the original ArtifactRequest this request is derived from.
     */
    public void recordDownloadRequest(final VendableArtifact vendableArtifact) {
        // A null artifact records nothing.
        if (vendableArtifact != null) {
            final MetricsUtil.MetadataHelper metadata = generateVendableArtifactMetadata(vendableArtifact);

            recordOccurrence(METRIC_DOWNLOAD_REQUEST, metadata);
            recordOccurrenceWithArtifact(METRIC_DOWNLOAD_REQUEST, vendableArtifact.getArtifactRequest().getArtifactType(), metadata);
        }
    }

    /**
     * Record the results of the DAVS check. It will record a timer for how long it takes and counts for different responses.
     *
     * @param request The request that was made to check for an update to the artifact
     * @param responseCode The return code from a client call to see if a new update is available.
     * @param innerError An int which gives additional context for the response, for example an Http Response code.
     * @param time Amount of time in milliseconds that it took to check for an update.
     */
    public void recordCheckResult(final ArtifactRequest request, final ResponseCode responseCode, final int innerError, final long time) {

        // Make sure there is no error with the request and the responseCode

        if ((responseCode != null) && (request != null) && (time >= 0)) {
            // Example: SUCCESS gives the event "davsclient_check_artifact_success".
            final String checkResult = responseCode.name();
            final String eventNameBase = CHECK_ARTIFACT_EVENT_NAME_TEMPLATE + (checkResult.toLowerCase(Locale.ENGLISH));

            // The response and inner error are added on top of the request dimensions. This is
            // safe because the metadata object is new for this call.
            final MetricsUtil.MetadataHelper metadata = generateArtifactRequestMetadata(request);

            metadata.addMetadata(METRIC_CHECK_RESPONSE, responseCode.toString());
            metadata.addMetadata(METRIC_CHECK_ERROR_CODE, Integer.toString(innerError));

            // Record the event for this response
            recordOccurrence(eventNameBase, metadata);

            recordOccurrenceWithArtifact(eventNameBase, request.getArtifactType(), metadata);

            // Add a timer to represent how long it took to check for the artifact
            recordTime(METRIC_CHECK_TIME, time, metadata);

            recordTimeWithArtifact(METRIC_CHECK_TIME, request.getArtifactType(), time, metadata);

            // The error counter is extra; the per-response event above is recorded for errors as
            // well.
            if (responseCode.isErrorResponse()) {
                recordOccurrence(METRIC_CHECK_ERROR, metadata);
                recordOccurrenceWithArtifact(METRIC_CHECK_ERROR, request.getArtifactType(), metadata);
            }
        }
    }

    /**
     * Record the result and how long it takes to download an artifact. This will create both timers and counts about the download action.
     *
     * @param vendableArtifact The download request being used
     * @param responseCode The response code associated with this download action.
     * @param innerError An int which gives additional context for the response, for example an Http Response code.
     * @param time The time in milliseconds for how long the download action took.
     */
    public void recordDownloadResult(final VendableArtifact vendableArtifact, final ResponseCode responseCode, final int innerError, final long time) {

        // Make sure there is no error with the responseCode and download request

        if ((vendableArtifact != null) && (responseCode != null)) {

            final String checkResult = responseCode.toString();
            // Locale.ENGLISH keeps the event name the same whatever the device locale is.
            final String eventNameBase = DOWNLOAD_ARTIFACT_EVENT_NAME_TEMPLATE + (checkResult.toLowerCase(Locale.ENGLISH));

            // Unlike recordCheckResult, time is not range-checked here, and any value reaches the
            // timers.
            final MetricsUtil.MetadataHelper metadata = generateVendableArtifactMetadata(vendableArtifact);

            metadata.addMetadata(METRIC_DOWNLOAD_RESPONSE, responseCode.toString());
            metadata.addMetadata(METRIC_DOWNLOAD_ERROR_CODE, Integer.toString(innerError));

            // Record the event for this response
            recordOccurrence(eventNameBase, metadata);

            recordOccurrenceWithArtifact(eventNameBase, vendableArtifact.getArtifactRequest().getArtifactType(), metadata);

            // Add a timer to represent how long it took to download the artifact
            recordTime(DOWNLOAD_LATENCY, time, metadata);

            recordTimeWithArtifact(DOWNLOAD_LATENCY, vendableArtifact.getArtifactRequest().getArtifactType(), time, metadata);

            if (responseCode.isErrorResponse()) {
                recordOccurrence(METRIC_DOWNLOAD_ERROR, metadata);
                recordOccurrenceWithArtifact(METRIC_DOWNLOAD_ERROR, vendableArtifact.getArtifactRequest().getArtifactType(), metadata);
            }
        }
    }

    /**
     * This will record how long the scheduled action took to get through the queue and execute.
     *
     * @param artifactType The artifact type that is being scheduled for a DAVS check.
     * @param time The scheduled delay in ms. This should be the the diff between the expected execution time and the actual time of execution.
     */
    public void recordDavsScheduledDelay(final String artifactType, final long time) {
        // No dimensions are attached; only the delay is recorded. A null artifactType still
        // produces a source, "davsclient_null".
        final MetricsUtil.MetadataHelper metadata = new MetricsUtil.MetadataHelper();

        recordTime(SCHEDULED_DELAY, time, metadata);
        recordTimeWithArtifact(SCHEDULED_DELAY, artifactType, time, metadata);
    }

    /**
     * Returns null for a null helper. Each value is sampled when this is called.
     */
    private MetricsUtil.MetadataHelper generateArtifactChangeMetadata(final ArtifactMetricsHelper metricsHelper) {

        final MetricsUtil.MetadataHelper metadata;

        if (metricsHelper == null) {
            metadata = null;
        } else {
            metadata = new MetricsUtil.MetadataHelper();

            metadata.addMetadata(HEAP_SIZE, metricsHelper.getHeapInfo());
            metadata.addMetadata(CURRENT_ACTIVE_THREADS, String.valueOf(metricsHelper.getActiveThreads()));
            metadata.addMetadata(TOTAL_ARTIFACTS_SERVICED, String.valueOf(metricsHelper.getTotalArtifactsServiced()));
        }

        return metadata;
    }

    /**
     * Records a counter when an artifact has been registered, downloaded once or deregistered. The following dimensions
     * are attached:
     * <ul>
     * <li>The heap info at the time of the action</li>
     * <li>The number of active threads at the time of the action</li>
     * <li>The total number of artifacts serviced</li>
     * </ul>
     *
     * @param artifactMetricHelper The current state of the client
     */
    public void recordChangeInArtifacts(final ArtifactMetricsHelper artifactMetricHelper) {
        // A null helper records nothing.
        if (artifactMetricHelper != null) {

            final MetricsUtil.MetadataHelper metadata = generateArtifactChangeMetadata(artifactMetricHelper);

            // Record the counter matching the kind of change
            switch (artifactMetricHelper.getDavsArtifactAction()) {
            case ARTIFACT_REGISTER:
                recordOccurrence(ARTIFACT_REGISTERED, metadata);
                break;
            case DOWNLOAD_ONCE:
                recordOccurrence(ARTIFACT_DOWNLOADED_ONCE, metadata);
                break;
            case ARTIFACT_DEREGISTER:
                recordOccurrence(ARTIFACT_DEREGISTERED, metadata);
                break;
            // Any other action is only logged; no counter is recorded.
            default:
                Log.e(TAG, "Unknown artifact change");
            }
        }
    }

    /**
     * This method will record the returned value from a DAVS check as well as the number of attempts required to get that result.
     *
     * @param resultStatus The responseCode that was received from the DAVS update check.
     * @param numberOfRetries The number of retries used to get the result.
     */
    public void recordDavsCheckError(final ResponseCode resultStatus, final int numberOfRetries) {
        /*
         * Record the result status and the number of retries. Non-error results count as no artifact returned,
         * error results count as a check error.
         */
        final MetricsUtil.MetadataHelper metadata = new MetricsUtil.MetadataHelper();

        // resultStatus must not be null, because name() is called on it.
        metadata.addMetadata(ERROR_CODE, resultStatus.name());
        metadata.addMetadata(NUM_RETRY, String.valueOf(numberOfRetries));

        // Exactly one of the two counters is recorded per call.
        if (!resultStatus.isErrorResponse()) {
            recordOccurrence(CHECK_RETURNED_NO_ARTIFACT, metadata);
        } else {
            recordOccurrence(CHECK_ARTIFACT_ERROR, metadata);
        }
    }

    /**
     * Records that a process which was connected to the service has died.
     *
     * @param process The process that has died
     * @param numProcesses The number of processes which are still associated with the service that have not died.
     */
    public void recordClientProcessDeath(final String process, final int numProcesses) {
        /*
         * The dimensions added represent the dead process name as well as the number of connected processes. The
         * counter represents only the number of processes that have died and does not represent deregistered or
         * registered artifacts.
         */
        final MetricsUtil.MetadataHelper metadata = new MetricsUtil.MetadataHelper();

        // The process name is used as given. The count is the number still connected after the
        // death.
        metadata.addMetadata(DEAD_PROCESS, process);
        metadata.addMetadata(CONNECTED_PROCESSES, String.valueOf(numProcesses));

        recordOccurrence(CONNECTED_PROCCESS_DIED, metadata);
    }

    /**
     * Records that the device is running low on memory.
     *
     * @param availableMemory The available memory on the device
     */
    public void recordLowMemory(final long availableMemory) {
        // One counter per call. The available memory is carried as a string dimension.
        final MetricsUtil.MetadataHelper metadata = new MetricsUtil.MetadataHelper();

        /*
         * This dimension is the amount of available memory at the time the method was called.
         */
        metadata.addMetadata(AVAILABLE_MEMORY, String.valueOf(availableMemory));

        /*
         * Record a counter which represents that the low memory method has been called one more time.
         */
        recordOccurrence(LOW_MEMORY_ON_DEVICE, metadata);
    }

    /**
     * Records that memory was still low after a request came to the service and resources were cleaned up
     * (Garbage Collection).
     * @param availableMemory the available memory on the device when the request was received
     */
    public void recordLowMemoryAfterClientCall(final long availableMemory) {
        // Same shape as recordLowMemory, but under its own counter so the two cases can be told
        // apart.
        final MetricsUtil.MetadataHelper metadata = new MetricsUtil.MetadataHelper();

        /*
         * This dimension is the amount of available memory at the time the method was called.
         */
        metadata.addMetadata(AVAILABLE_MEMORY, String.valueOf(availableMemory));

        /*
         * Record a counter which represents that the low memory method has been called one more time.
         */
        recordOccurrence(LOW_MEMORY_AFTER_GC, metadata);
    }
}
