/*
 * Performs one HTTP GET to a fixed URL and converts the outcome into a ServerResponse. When
 * authorize is true, it first fetches an access token from DavAuthenticationDelegate and sends it
 * as a header, returning UNAUTHORIZED if no token comes back. Network failures become
 * CONNECTION_TIMED_OUT or CONNECTION_FAILED rather than exceptions.
 */
package amazon.speech.davs.davsclient;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

public class ServerCall {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, ServerCall.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    private static final String X_AMZ_ACCESS_TOKEN = "x-amz-access-token";

    private final OkHttpClientWrapper mClient;
    private final DavAuthenticationDelegate mAuthDelegate;
    private final String mUrl;
    private final boolean mAuthorize;

    /**
     * Rejects null collaborators and non-positive timeouts, then writes both timeouts into the
     * client wrapper. ServerCallFactory gives each call a new wrapper, so these settings stay with
     * this call.
     */
    public ServerCall(OkHttpClientWrapper client, DavAuthenticationDelegate authDelegate, String url, int readTimeoutSec, int connectionTimeoutSec, boolean authorize) {
        if (client == null) {
            throw new IllegalArgumentException("client cannot be null");
        } else if (authDelegate == null) {
            throw new IllegalArgumentException("authDelegate cannot be null");
        } else if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        } else if (connectionTimeoutSec <= 0) {
            throw new IllegalArgumentException("connectionTimeout must be positive");
        } else if (readTimeoutSec <= 0) {
            throw new IllegalArgumentException("readTimeout must be positive");
        }

        mClient = client;
        mAuthDelegate = authDelegate;
        mUrl = url;
        mAuthorize = authorize;

        mClient.setConnectTimeout(connectionTimeoutSec, TimeUnit.SECONDS)
                .setReadTimeout(readTimeoutSec, TimeUnit.SECONDS);
    }

    public ServerResponse execute() {
        if (DEBUG) {
            Log.d(TAG, "Executing server call to: " + mUrl);
        }

        ServerResponse response;

        Request.Builder requestBuilder = new Request.Builder()
                .url(mUrl)
                .get();

        // fetchToken is called again on every execute, and a null token returns before any network
        // request is made.
        if (mAuthorize) {
            String authToken = getAuthToken();
            if (authToken == null) {
                Log.e(TAG, "Could not execute server call, no authorization present");
                return new ServerResponse(DavsResponse.UNAUTHORIZED);
            }

            requestBuilder.header(X_AMZ_ACCESS_TOKEN, authToken);
        }

        Request request = requestBuilder.build();

        try {
            Response davsServerResponse = mClient.execute(request);
            response = new ServerResponse(davsServerResponse);
        } catch (SocketTimeoutException ex) {
            Log.e(TAG, "ServerCall failed - time out", ex);
            response = new ServerResponse(DavsResponse.CONNECTION_TIMED_OUT);
        } catch (IOException ex) {
            Log.e(TAG, "ServerCall failed", ex);
            response = new ServerResponse(DavsResponse.CONNECTION_FAILED);
        }

        return response;
    }

    String getAuthToken() {
        return mAuthDelegate.fetchToken();
    }
}
