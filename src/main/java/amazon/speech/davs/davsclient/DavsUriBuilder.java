/*
 * Builds the request URI for the fingerprint database endpoint. The constructor picks a regional
 * base URI from the account's PFM via EndpointUtil, and the add methods append query parameters in
 * call order. toString renders the current state. Four parameters may be added at most once,
 * guarded by flags, while engine compatibility ids may repeat.
 */
package amazon.speech.davs.davsclient;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DavsUriBuilder {
    /**
     * Each regional host is substituted into this template once, in the static block, giving one
     * full base URI per region key.
     */
    private static final String URI_TEMPLATE = "https://%s/v1/deviceArtifacts/fingerprintDb";
    private static final String BASE_URI_US = "api.amazonalexa.com";
    private static final String BASE_URI_EU = "api.eu.amazonalexa.com";
    private static final String BASE_URI_FE = "api.fe.amazonalexa.com";
    private static final Map<String, String> ENDPOINT_MAP = new HashMap<>();

    public static final String PARAM_CURRENT_FINGERPRINT_DB_CHECKSUM = "currentFingerprintDbChecksum";
    public static final String PARAM_WAKEWORD_LOCALE = "wakewordLocale";
    public static final String PARAM_WAKEWORD_NAME = "wakewordName";
    public static final String PARAM_MAX_FINGERPRINT_COUNT = "maxFingerprintCount";
    public static final String PARAM_ENGINE_COMPATIBILITY_IDS = "engineCompatibilityIdList";

    static {
        ENDPOINT_MAP.put(EndpointUtil.US_REGION, String.format(URI_TEMPLATE, BASE_URI_US));
        ENDPOINT_MAP.put(EndpointUtil.EU_REGION, String.format(URI_TEMPLATE, BASE_URI_EU));
        ENDPOINT_MAP.put(EndpointUtil.FE_REGION, String.format(URI_TEMPLATE, BASE_URI_FE));
    }

    private final Uri.Builder mDavsUriBuilder;
    /**
     * Each flag is set after its parameter is appended; a second call to that add method throws
     * IllegalStateException instead of appending a duplicate key.
     */
    private boolean mHasChecksumParam;
    private boolean mHasWakewordLocaleParam;
    private boolean mHasWakewordNameParam;
    private boolean mHasMaxFingerprintCountParam;

    public DavsUriBuilder(Context context) {
        this(context, new EndpointUtil());
    }

    /**
     * Package-private so an EndpointUtil can be supplied directly; the public constructor passes a
     * new one.
     */
    DavsUriBuilder(Context context, EndpointUtil endpointUtil ) {
        Util.nullCheck(context, "context");
        Util.nullCheck(endpointUtil, "endpointUtil");

        AmazonAccountUtils amazonAccountUtils = new AmazonAccountUtils(context);
        // EndpointUtil falls back to the US region for an unknown or null PFM, so the null check
        // below fails only if a returned region has no entry in ENDPOINT_MAP.
        String region = endpointUtil.getEndpointRegion(amazonAccountUtils.getPfm());
        String baseUri = ENDPOINT_MAP.get(region);

        if (baseUri == null){
            throw new IllegalStateException("baseUri cannot be null.");
        }

        mDavsUriBuilder = Uri.parse(baseUri).buildUpon();
    }

    public void addChecksumParam(String checksum) {
        Util.nullCheck(checksum, "checksum");
        if(mHasChecksumParam) {
            throw new IllegalStateException("Checksum param already added, cannot add again.");
        }
        mDavsUriBuilder.appendQueryParameter(
                PARAM_CURRENT_FINGERPRINT_DB_CHECKSUM, checksum);
        mHasChecksumParam = true;
    }

    /**
     * Has no guard flag, so each call appends another value under the same key: ids 3 then 7 give
     * engineCompatibilityIdList=3&engineCompatibilityIdList=7.
     */
    public void addEngineCompatabilityIdsParam(final int id){
        mDavsUriBuilder.appendQueryParameter(
                PARAM_ENGINE_COMPATIBILITY_IDS, Integer.toString(id));
    }

    public void addWakewordLocaleParam(String locale) {
        Util.nullCheck(locale, "locale");
        if(mHasWakewordLocaleParam) {
            throw new IllegalStateException(
                    "Wakeword locale param already added, cannot add again.");
        }
        mDavsUriBuilder.appendQueryParameter(
                PARAM_WAKEWORD_LOCALE, locale);
        mHasWakewordLocaleParam = true;
    }

    public void addWakewordNameParam(String name) {
        Util.nullCheck(name, "name");
        if(mHasWakewordNameParam) {
            throw new IllegalStateException(
                    "Wakeword name param already added, cannot add again.");
        }
        mDavsUriBuilder.appendQueryParameter(PARAM_WAKEWORD_NAME, name);
        mHasWakewordNameParam = true;
    }

    /**
     * Only a repeat call is rejected; zero or negative counts are appended as given.
     */
    public void addMaxFingerprintCountParam(int maxCount) {
        if(mHasMaxFingerprintCountParam) {
            throw new IllegalStateException(
                    "Max fingerprint count param already added, cannot add again.");
        }
        mDavsUriBuilder.appendQueryParameter(
                PARAM_MAX_FINGERPRINT_COUNT, Integer.toString(maxCount));
        mHasMaxFingerprintCountParam = true;
    }

    @Override
    public String toString() {
        // Builds a fresh Uri on every call, so add calls made after one toString still appear in
        // the next.
        Uri result = mDavsUriBuilder.build();
        return result.toString();
    }
}
