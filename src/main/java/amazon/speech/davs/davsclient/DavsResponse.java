/*
 * Enumerates the outcomes of a DAVS exchange, each paired with an integer code: positive codes are
 * HTTP statuses and negative ones mark local failures. valueOf(int) maps a code back to its
 * constant, and isErrorResponse separates failures from benign outcomes.
 */
package amazon.speech.davs.davsclient;

import java.util.HashMap;
import java.util.Map;

public enum DavsResponse {
    SUCCESS(200),
    ILLEGAL_ARGUMENT(400),
    CONNECTION_FAILED(-50),
    CONNECTION_TIMED_OUT(-51),
    CHECKSUM_MISMATCH(-52),
    UNAUTHORIZED(401),
    NO_ARTIFACT_FOUND(404),
    UP_TO_DATE(304),
    NO_SPACE_AVAILABLE(-53),
    OTHER(-999);

    /**
     * Filled after all constants exist, so values() is complete. Codes must stay unique, or a
     * later constant would replace an earlier one in the map.
     */
    private final static Map<Integer, DavsResponse> ALL_RESPONSES = generateResponseMap();

    private static Map<Integer, DavsResponse> generateResponseMap() {
        final Map<Integer, DavsResponse> responseMap = new HashMap<>();
        for (final DavsResponse response : values()) {
            responseMap.put(response.code(), response);
        }
        return responseMap;
    }

    private final int code;

    DavsResponse(final int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Any unknown code falls back to OTHER: valueOf(500) returns OTHER, while valueOf(304) returns
     * UP_TO_DATE.
     */
    public static DavsResponse valueOf(final int errorCode) {
        DavsResponse response = ALL_RESPONSES.get(errorCode);
        if (response == null) {
            response = DavsResponse.OTHER;
        }
        return response;
    }

    /**
     * NO_ARTIFACT_FOUND counts as non-error alongside SUCCESS and UP_TO_DATE; the other seven
     * constants, OTHER included, are errors.
     */
    public boolean isErrorResponse() {
        return !(SUCCESS.equals(this))
                && !(UP_TO_DATE.equals(this))
                && !(NO_ARTIFACT_FOUND.equals(this));
    }
}
