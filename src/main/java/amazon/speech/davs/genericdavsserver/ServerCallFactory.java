/*
 * Builds ServerCall objects for a URL, with or without an access token. All of them share one
 * authentication delegate created from the context when the factory is constructed. Each call gets
 * its own client wrapper with the fixed timeouts below.
 */
package amazon.speech.davs.genericdavsserver;

import android.content.Context;

/**
 * Creates server calls with desired parameters
 */
public class ServerCallFactory {
    /**
     * 1800 seconds is 30 minutes; ServerCall applies these values with TimeUnit.SECONDS.
     */
    private static final int CONNECTION_TIMEOUT_SEC = 1800;
    private static final int READ_TIMEOUT_SEC = 1800;
    private final DavAuthenticationDelegate mAuthDelegate;

    public ServerCallFactory(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        mAuthDelegate = getAuthenticationDelegate(context);
    }

    public ServerCall getAuthenticatedServerCall(final String url) {
        return getServerCall(url, true);
    }

    public ServerCall getUnauthenticatedServerCall(final String url) {
        return getServerCall(url, false);
    }

    private ServerCall getServerCall(final String url, final boolean authorize) {
        if (url == null) {
            throw new IllegalArgumentException("Url cannot be null");
        }

        // A new wrapper per call keeps one ServerCall's timeout settings from leaking into
        // another.
        final OkHttpClientWrapper client = new OkHttpClientWrapper();

        // The argument order is read timeout, then connect timeout, which matches the ServerCall
        // constructor.
        return new ServerCall(client, mAuthDelegate, url, READ_TIMEOUT_SEC, CONNECTION_TIMEOUT_SEC, authorize);
    }

    // VisibleForTesting
    DavAuthenticationDelegate getAuthenticationDelegate(Context context) {
        return new DavAuthenticationDelegate(context);
    }
}
