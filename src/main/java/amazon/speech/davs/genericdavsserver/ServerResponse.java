/*
 * Wraps either an OkHttp response or a bare error code and exposes a response code for both. The
 * HTTP status is translated once, at construction, and the raw response is kept so its body can be
 * read later. Body and length accessors throw IllegalArgumentException when the instance was built
 * from an error code. getUnderlyingHttpStatus instead falls back to the code's own value.
 */
package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ResponseCode;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Response;

/**
 * Interprets a server response
 */
public class ServerResponse {
    private final Response mResponse;
    private final ResponseCode mResponseCode;

    public ServerResponse(final Response response) {
        if (response == null) {
            throw new IllegalArgumentException("response cannot be null");
        }
        mResponse = response;
        // The translation happens here, so for example a 304 status is stored as UP_TO_DATE and a
        // 500 as OTHER.
        mResponseCode = retrieveDavsResponse(mResponse.code());
    }

    public ServerResponse(final ResponseCode errorResponse) {
        if (errorResponse == null) {
            throw new IllegalArgumentException("errorResponse cannot be null");
        }
        mResponse = null;
        mResponseCode = errorResponse;
    }

    // VisibleForTesting
    ResponseCode retrieveDavsResponse(final int statusCode) {
        final ResponseCode responseCode;

        // Only 200 counts as success, so another 2xx status such as 206 falls through to OTHER.
        switch (statusCode) {
            case HttpsURLConnection.HTTP_OK:
                responseCode = ResponseCode.SUCCESS;
                break;
            case HttpsURLConnection.HTTP_UNAUTHORIZED:
            case HttpsURLConnection.HTTP_FORBIDDEN:
                // Both 401 and 403 are interpreted as Unauthorized
                responseCode = ResponseCode.UNAUTHORIZED;
                break;
            case HttpsURLConnection.HTTP_NOT_FOUND:
                responseCode = ResponseCode.NO_ARTIFACT_FOUND;
                break;
            case HttpsURLConnection.HTTP_NOT_MODIFIED:
                responseCode = ResponseCode.UP_TO_DATE;
                break;
            case HttpsURLConnection.HTTP_BAD_REQUEST:
                responseCode = ResponseCode.ILLEGAL_ARGUMENT;
                break;
            default:
                responseCode = ResponseCode.OTHER;
        }
        return responseCode;
    }

    public ResponseCode getResponseCode() {
        return mResponseCode;
    }

    public int getUnderlyingHttpStatus() {
        // For an instance built from an error code, such as a timeout, this returns that code's
        // value rather than a real HTTP status.
        return (mResponse != null) ? mResponse.code() : mResponseCode.code();
    }

    public boolean isSuccessful() {
        return mResponseCode == ResponseCode.SUCCESS;
    }

    /**
     * Retrieves the body as a string
     *
     * @return The body as a string
     * @throws IOException if the body cannot be read
     */
    public String getBodyString() throws IOException {
        if (mResponse == null) {
            throw new IllegalArgumentException("Could not get body string from null response");
        }
        // Reads the entire body into memory and decodes it with the platform default charset. An
        // OkHttp body can be consumed only once, so this method and getBodyStream cannot both be
        // used.
        return new String(mResponse.body().bytes());
    }

    /**
     * Retrieves the body as a stream
     *
     * @return A stream representing the body
     */
    public InputStream getBodyStream() {
        if (mResponse == null) {
            throw new IllegalArgumentException("Could not get body stream from null response");
        }
        // The stream reads directly from the open response, so the caller consumes and closes it.
        return mResponse.body().byteStream();
    }

    public long getContentLength() {
        if (mResponse == null) {
            throw new IllegalArgumentException("Null response");
        }
        // OkHttp returns -1 here when the server did not state a length.
        return mResponse.body().contentLength();
    }
}
