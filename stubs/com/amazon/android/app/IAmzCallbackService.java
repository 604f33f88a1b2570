/*
 * Stand-in for the device's download-completion callback service base class. The stand-in download
 * manager calls onDownloadComplete on the app's service object directly, so no binder is offered.
 */
package com.amazon.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class IAmzCallbackService extends Service {
    public abstract void onDownloadComplete(long reqId, String appSpecificId,
                                            IAmazonDownloadManager.IDownloadStatus status,
                                            String path, long totalBytes);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
