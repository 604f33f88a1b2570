/*
 * Creates ServerCall instances with fixed 30-second read and connect timeouts. One
 * DavAuthenticationDelegate, built from the context, is shared by every call, and each call gets a
 * fresh OkHttpClientWrapper.
 */
package amazon.speech.davs.davsclient;

import android.content.Context;

public class ServerCallFactory {
    private static final int CONNECTION_TIMEOUT_SEC = 30;
    private static final int READ_TIMEOUT_SEC = 30;

    private final DavAuthenticationDelegate mAuthDelegate;

    public ServerCallFactory(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // getAuthenticationDelegate runs from the constructor, so a subclass override executes
        // before that subclass's own fields are initialised.
        mAuthDelegate = getAuthenticationDelegate(context);
    }

    public ServerCall getAuthenticatedServerCall(String url) {
        return getServerCall(url, true);
    }

    public ServerCall getUnauthenticatedServerCall(String url) {
        return getServerCall(url, false);
    }

    private ServerCall getServerCall(String url, boolean authorize) {
        if (url == null) {
            throw new IllegalArgumentException("Url cannot be null");
        }

        // A new wrapper per call keeps the timeouts ServerCall writes into it from affecting other
        // calls.
        OkHttpClientWrapper client = new OkHttpClientWrapper();
        ServerCall serverCall = new ServerCall(client, mAuthDelegate, url, READ_TIMEOUT_SEC, CONNECTION_TIMEOUT_SEC, authorize);

        return serverCall;
    }

    DavAuthenticationDelegate getAuthenticationDelegate(Context context) {
        return new DavAuthenticationDelegate(context);
    }
}
