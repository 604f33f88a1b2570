/*
 * Gathers connect and read timeouts on one OkHttp builder through chainable setters, then builds a
 * fresh client on every execute call. A timeout set after an execute therefore applies only to
 * later calls.
 */
package amazon.speech.davs.genericdavsserver;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Wraps the okhttp client.
 */
public class OkHttpClientWrapper {
    private final OkHttpClient.Builder mClientBuilder;

    public OkHttpClientWrapper() {
        mClientBuilder = new OkHttpClient.Builder();
    }

    public OkHttpClientWrapper setConnectTimeout(final int timeout, final TimeUnit unit) {
        mClientBuilder.connectTimeout(timeout, unit);
        return this;
    }

    public OkHttpClientWrapper setReadTimeout(final int timeout, final TimeUnit unit) {
        mClientBuilder.readTimeout(timeout, unit);
        return this;
    }

    public Response execute(final Request request) throws IOException {
        // Runs synchronously on the calling thread and throws IOException when the request cannot
        // complete.
        return mClientBuilder.build().newCall(request).execute();
    }
}
