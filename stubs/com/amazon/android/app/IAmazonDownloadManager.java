/*
 * Stand-in for the device's Amazon download manager interface (system service "amazon_download"),
 * with the members this project calls. StandInAmazonDownloadManager implements it.
 */
package com.amazon.android.app;

import android.net.Uri;

public interface IAmazonDownloadManager {
    ARequest createRequest(Uri uri);

    /**
     * @return the id under which the download's completion is reported
     */
    long enqueue(ARequest request);

    /**
     * One download: where from, where to, and how.
     */
    class ARequest {
        private final Uri mUri;
        private Uri mDestinationUri;
        private long mRequestFlags;
        private int mType;

        public ARequest(Uri uri) {
            mUri = uri;
        }

        public ARequest setRequestFlags(long flags) {
            mRequestFlags = flags;
            return this;
        }

        public ARequest setDestinationUri(Uri destinationUri) {
            mDestinationUri = destinationUri;
            return this;
        }

        public ARequest setType(int type) {
            mType = type;
            return this;
        }

        public Uri getUri() {
            return mUri;
        }

        public Uri getDestinationUri() {
            return mDestinationUri;
        }
    }

    /**
     * How a download ended.
     */
    interface IDownloadStatus {
        long getHttpResponseCode();

        /**
         * @return one of android.app.DownloadManager's STATUS_ values
         */
        int getTranslatedStatus();

        int getReason();
    }

    /**
     * An update to a request, offered to the download manager on demand.
     */
    interface IOnDemandRequestUpdate {
    }
}
