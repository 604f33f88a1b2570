/*
 * Wraps an OkHttp client builder so that timeouts can be set through chained calls and a request
 * can be executed synchronously.
 */
package amazon.speech.davs.davsclient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientWrapper {
    private final OkHttpClient.Builder mClientBuilder;

    public OkHttpClientWrapper() {
        mClientBuilder = new OkHttpClient.Builder();
    }

    public OkHttpClientWrapper setConnectTimeout(int timeout, TimeUnit unit) {
        mClientBuilder.connectTimeout(timeout, unit);
        return this;
    }

    public OkHttpClientWrapper setReadTimeout(int timeout, TimeUnit unit) {
        mClientBuilder.readTimeout(timeout, unit);
        return this;
    }

    public Response execute(Request request) throws IOException {
        // A new OkHttpClient is built from the builder on every execute, so timeouts set any time
        // before a call apply to it. The returned Response body is left open for the caller to
        // close.
        OkHttpClient client = mClientBuilder.build();
        return client.newCall(request).execute();
    }
}
