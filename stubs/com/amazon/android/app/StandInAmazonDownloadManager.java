/*
 * Stand-in for the device's Amazon download manager: it is not rebuilt. It fetches each enqueued
 * request's URI to its destination on a background thread and reports the end to the app's
 * callback service, as the device's download manager does.
 */
package com.amazon.android.app;

import android.app.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StandInAmazonDownloadManager implements IAmazonDownloadManager {
    private final IAmzCallbackService mCallbackService;
    private final OkHttpClient mClient = new OkHttpClient();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public StandInAmazonDownloadManager(IAmzCallbackService callbackService) {
        mCallbackService = callbackService;
    }

    @Override
    public ARequest createRequest(android.net.Uri uri) {
        return new ARequest(uri);
    }

    @Override
    public long enqueue(final ARequest request) {
        final long id = NEXT_ID.getAndIncrement();
        mExecutor.execute(() -> download(id, request));
        return id;
    }

    /**
     * Whatever the server sends is written to the destination, also for a failed status, and
     * the destination is reported either way.
     */
    private void download(long id, ARequest request) {
        File destination = new File(request.getDestinationUri().getPath());
        int httpCode = 0;
        long bytes = 0;
        try (Response response = mClient.newCall(
                new Request.Builder().url(request.getUri().toString()).build()).execute();
             InputStream body = response.body().byteStream()) {
            httpCode = response.code();
            bytes = Files.copy(body, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            android.util.Log.e("StandInADM", "download " + id + " failed", e);
        }
        final int code = httpCode;
        IDownloadStatus status = new IDownloadStatus() {
            @Override
            public long getHttpResponseCode() {
                return code;
            }

            @Override
            public int getTranslatedStatus() {
                return code == 200 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED;
            }

            @Override
            public int getReason() {
                return code == 0 ? DownloadManager.ERROR_HTTP_DATA_ERROR : code;
            }
        };
        mCallbackService.onDownloadComplete(id, null, status, destination.toURI().toString(), bytes);
    }
}
