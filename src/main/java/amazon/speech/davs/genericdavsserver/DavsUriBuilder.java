package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.Util;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class accepts an {@link ArtifactRequest} and creates a valid DAVS URL that can then be sent
 * to DAVS.
 */
public class DavsUriBuilder {

    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS,
            DavsUriBuilder.class);

    public static final String BASE_DAVS_V1_URI = "https://api.amazonalexa.com/v1/deviceArtifacts/";
    public static final String ARTIFACT_FILTER = "artifactFilter";
    public static final String FILTERS = "filters";
    public static final String ARTIFACT_KEY = "artifactKey";
    public static final String ARTIFACT_TYPE = "artifactType";

    public static final String BASE_DAVS_V2_URI = "https://api.amazonalexa.com/v2/deviceArtifacts/";


    /**
     * Build a DAVS URL using the supported DAVS protocol version that
     * {@code request} requested.
     *
     * @param   request the request for which to build a DAVS url
     * @return  the davs url associated with {@code request}
     */
    public String buildDavsUri(final ArtifactRequest request) throws JSONException {
        Util.nullCheck(request, "request");
        // Only V2 is supported. Every other version throws IllegalArgumentException.
        switch (request.getDavsVersion()) {
            case V2:
                return buildV2Uri(request.getArtifactType(), request.getArtifactKey(),
                        request.getArtifactDictionary());
            default:
                throw new IllegalArgumentException(
                        "Cannot build URI for unsupported DAVS version: " +
                                request.getDavsVersion());
        }
    }

    /**
     * Creates a URL to request an artifact from V2 of DAVS.
     * Returns the API V2 URL with the filters attached.
     *
     * @param   artifactType the type of artifact to request, specified in ArtifactType.
     * @param   artifactKey the device family specific identifier for the artifact
     *                      that's needed.
     * @param     additionalData the additional data needed to determine if the artifact
     *                           is necessary.
     * @return  A URL string with all of the filters to download a particular file from DAVS.
     */
    String buildV2Uri(final String artifactType,
                           final String artifactKey,
                           final Bundle additionalData) throws JSONException {
        Util.nullCheck(artifactType, "artifactType");
        Util.nullCheck(artifactKey, "artifactKey");
        // A null additionalData is reported under the name "artifactFilter".
        Util.nullCheck(additionalData, "artifactFilter");
        Uri.Builder uriBuilder = Uri.parse(BASE_DAVS_V2_URI).buildUpon();
        final String base64JsonFilter = getBase64EncodedMap(artifactType, artifactKey, additionalData);
        uriBuilder.appendQueryParameter(ARTIFACT_FILTER, base64JsonFilter);

        return uriBuilder.build().toString();
    }

    /**
     * This method serializes all of the filter information for DAVS V2.
     *
     * @param   artifactType the artifact type
     * @param   artifactKey the artifact key
     * @param   additionalData the additional data sent over in the request
     * @return  the base 64 encoded filter information in Json format.
     *
     */
    String getBase64EncodedMap(String artifactType,
                                    String artifactKey,
                                    Bundle additionalData) throws JSONException {
        Util.nullCheck(artifactType, "artifactType");
        Util.nullCheck(artifactKey, "artifactKey");
        Util.nullCheck(additionalData, "artifactFilter");

        // The resulting shape is {"artifactKey":k,"artifactType":t,"filters":{name:[values]}}. For
        // example, a Bundle entry locale="en-US" becomes "filters":{"locale":["en-US"]}.
        JSONObject json = new JSONObject();
        json.put(ARTIFACT_KEY, artifactKey);
        json.put(ARTIFACT_TYPE, artifactType);
        JSONObject filterJSON = new JSONObject();
        Set<String> keys = additionalData.keySet();
        for (String key : keys) {
            Object value = additionalData.get(key);
            // A single String becomes a one-element array, so every filter value has the same
            // array form.
            if (value instanceof String) {
                JSONArray array = new JSONArray();
                array.put(value);
                filterJSON.put(key, array);
            } else if (value instanceof List<?>) {
                JSONArray array = new JSONArray();
                for (Object o: (List<?>) value) {
                    if (o instanceof String) {
                        array.put(o);
                    }
                }
                filterJSON.put(key, array);
            }
        }
        json.put(FILTERS, filterJSON);
        String jsonFilterStr = json.toString();
        // Logs the full filter, including all keys and values, at info level.
        Log.i(TAG, "getBase64EncodedMap: " + jsonFilterStr);
        // URL_SAFE uses '-' and '_' in place of '+' and '/'. NO_PADDING drops the trailing '=' and
        // NO_WRAP adds no newlines, so the text fits a query parameter unchanged.
        return Base64.encodeToString(jsonFilterStr.getBytes(), Base64.URL_SAFE |
                Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
