/*
 * Wraps either a received OkHttp Response or only an error value. The DavsResponse is fixed at
 * construction, from the HTTP status or the given value. Body accessors go through checkedResponse
 * and fail for the error-only form. The OkHttp body is one-shot, so only one of getBodyString and
 * getBodyStream can be used.
 */
package amazon.speech.davs.davsclient;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Interprets a DAVS server response as a {@link DavsResponse}.
 */
public class ServerResponse {
    /**
     * null in the error-only form, which checkedResponse tests.
     */
    private final Response mResponse;
    private final DavsResponse mDavsResponse;

    /**
     * The HTTP status is mapped by DavsResponse.valueOf; a status it does not list gives OTHER.
     */
    public ServerResponse(Response response) {
        if (response == null) {
            throw new IllegalArgumentException("response cannot be null");
        }
        mResponse = response;
        // code() is the HTTP status line's code.
        mDavsResponse = DavsResponse.valueOf(response.code());
    }

    /**
     * Used when no HTTP response exists. The body accessors then throw IllegalArgumentException.
     */
    public ServerResponse(DavsResponse errorResponse) {
        if (errorResponse == null) {
            throw new IllegalArgumentException("errorResponse cannot be null");
        }
        mResponse = null;
        mDavsResponse = errorResponse;
    }

    public DavsResponse getDavsResponse() {
        return mDavsResponse;
    }

    public boolean isSuccessful() {
        return mDavsResponse == DavsResponse.SUCCESS;
    }

    /**
     * Reads the whole body; it can be read once, as a string or as a stream.
     */
    public String getBodyString() throws IOException {
        // string() reads the whole body into memory and closes it, so a second read of either kind
        // fails.
        return checkedResponse().body().string();
    }

    public InputStream getBodyStream() {
        // The caller reads and closes this stream; it is the body's single read.
        return checkedResponse().body().byteStream();
    }

    /**
     * @return the body's length, or -1 when the response does not give it
     */
    public long getContentLength() {
        return checkedResponse().body().contentLength();
    }

    private Response checkedResponse() {
        if (mResponse == null) {
            // Thrown as IllegalArgumentException, although the cause is the object's state and not
            // an argument.
            throw new IllegalArgumentException("no body in a response that was not received");
        }
        return mResponse;
    }
}
