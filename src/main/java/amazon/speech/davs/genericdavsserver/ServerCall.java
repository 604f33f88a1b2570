/*
 * Performs one HTTP GET to a fixed URL and turns the outcome into a ServerResponse. The
 * constructor rejects null collaborators and non-positive timeouts, then pushes the timeouts into
 * the client wrapper. When authorization was requested, execute asks the delegate for a token and
 * sends it as an access-token header. A missing token yields UNAUTHORIZED without any network
 * traffic. Transport failures are returned as response codes rather than thrown.
 */
package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.ResponseCode;
import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A server call. When authorization is requested, an access token header is added to the server call.
 */
public class ServerCall {
    private static final String X_AMZ_ACCESS_TOKEN = "x-amz-access-token";
    private final OkHttpClientWrapper mClient;
    private final DavAuthenticationDelegate mAuthDelegate;
    private final String mUrl;
    private final boolean mAuthorize;
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, ServerCall.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    public ServerCall(final OkHttpClientWrapper client, DavAuthenticationDelegate authDelegate, final String url, int readTimeout, int connectionTimeOut,
            boolean authorize) {
        if (client == null) {
            throw new IllegalArgumentException("client cannot be null");
        }
        if (authDelegate == null) {
            throw new IllegalArgumentException("authDelegate cannot be null");
        }
        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        }
        if (connectionTimeOut <= 0) {
            throw new IllegalArgumentException("connectionTimeout must be positive");
        }
        if (readTimeout <= 0) {
            throw new IllegalArgumentException("readTimeout must be positive");
        }
        mClient = client;
        mAuthDelegate = authDelegate;
        mUrl = url;
        mAuthorize = authorize;
        // Both timeouts are taken as seconds, so a value of 1800 becomes a 30-minute limit on the
        // wrapped client.
        mClient.setConnectTimeout(connectionTimeOut, TimeUnit.SECONDS)
                .setReadTimeout(readTimeout, TimeUnit.SECONDS);
    }

    public ServerResponse execute() {
        if (DEBUG) {
            Log.d(TAG, "Executing server call to: " + mUrl);
        }
        Request.Builder builder = new Request.Builder()
                .url(mUrl)
                .get();

        if (mAuthorize) {
            // The token is fetched on every execute, so each call uses whatever the delegate
            // currently returns.
            final String token = getAuthToken();
            if (token == null) {
                Log.e(TAG, "Could not execute server call, no authorization present");
                return new ServerResponse(ResponseCode.UNAUTHORIZED);
            }
            builder.header(X_AMZ_ACCESS_TOKEN, token);
        }
        final Request request = builder.build();

        ServerResponse response;
        try {
            final Response res = mClient.execute(request);
            response = new ServerResponse(res);
        } catch (SocketTimeoutException ex) {
            Log.e(TAG, "ServerCall failed - time out", ex);
            response = new ServerResponse(ResponseCode.CONNECTION_TIMED_OUT);
        } catch (IOException ex) {
            // Any other I/O failure, such as a refused connection or an unknown host, is reported
            // as CONNECTION_FAILED.
            Log.e(TAG, "ServerCall failed", ex);
            response = new ServerResponse(ResponseCode.CONNECTION_FAILED);
        }

        return response;
    }

    // VisibleForTesting
    String getAuthToken() {
        return mAuthDelegate.fetchToken();
    }
}
