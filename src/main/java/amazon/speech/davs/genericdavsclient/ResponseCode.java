package amazon.speech.davs.genericdavsclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Response codes for Artifact Operations that come from the DVS callbacks or from other DAVS threads.
 */
public enum ResponseCode {
    /** Success, content Downloaded should be data.*/
    SUCCESS(200),

    /** Data entered was incorrect, check logs for details.*/
    ILLEGAL_ARGUMENT(400),

    /** Error in connection to the DAVS server.*/
    CONNECTION_FAILED(-50),

    /** Connection timed out.*/
    CONNECTION_TIMED_OUT(-51),

    /** Error in the checksum upon download.*/
    CHECKSUM_MISMATCH(-52),

    /** The system is not authorized for the artifact requested for.*/
    UNAUTHORIZED(401),

    /** No Artifact Found for the given DAVS config.*/
    NO_ARTIFACT_FOUND(404),

    /** Content is up to date. Check the device's local copy.*/
    UP_TO_DATE(304),

    /** No space available to download the artifact, may want to examine the artifact size
     * or the device's storage capacity.*/
    NO_SPACE_AVAILABLE(-53),

    /** Unexpected error has occured, check the logs for details*/
    OTHER(-999);

    /**
     * Enum constants are initialized before this static field, so values() already returns every
     * constant here.
     */
    private static final Map<Integer, ResponseCode> ALL_RESPONSES = generateResponseMap();
    private final int code;

    private static Map<Integer, ResponseCode> generateResponseMap() {
        Map<Integer, ResponseCode> responseMap = new HashMap<>();
        for (ResponseCode response : ResponseCode.values()) {
            // Codes must be unique. A duplicate would replace the earlier constant in lookups.
            responseMap.put(response.code(), response);
        }
        return responseMap;
    }

    /**
     * Constructor mapping predefined return code to 'code' below.
     * @param responseCode Value of the Response code.
     */
    ResponseCode(int responseCode) {
        code = responseCode;
    }

    /**
     * Retrieve the integer representation of this ResponseCode.
     *
     * @return number associated with this code
     */
    public int code() {
        return code;
    }

    /**
     * Retrieve the ResponseCode corresponding to Predefined return code.
     * @param errorCode : Value of the input code.
     * @return Response Code.
     */
    public static ResponseCode valueOf(int errorCode) {

        // Any unlisted code, for example 500, maps to OTHER, the same result as -999.
        ResponseCode responseCode = ALL_RESPONSES.get(errorCode);
        if (responseCode == null) {
            responseCode = ResponseCode.OTHER;
        }
        return responseCode;
    }

    /**
     * Allows for concise checking of success and failure cases.
     * @return true if the response code indicates an error condition.
     */
    public boolean isErrorResponse() {
        // UP_TO_DATE and NO_ARTIFACT_FOUND count as non-errors alongside SUCCESS. Everything else,
        // OTHER included, is an error.
        return !SUCCESS.equals(this) && !UP_TO_DATE.equals(this) && !NO_ARTIFACT_FOUND.equals(this);
    }
}
