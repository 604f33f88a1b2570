/*
 * Binds a context to the static SharedAssetStorage calls, exposing the secured storage directory
 * and a permission reset as instance methods. The context is stored without a null check and
 * passed on unchanged.
 */
package amazon.speech.davs.genericdavsserver;

import android.content.Context;

import com.amazon.android.os.SharedAssetStorage;

import java.io.File;

/**
 * Wraps the SharedAssetStorage API
 */
public class SharedAssetStorageWrapper {

    private final Context mContext;

    public SharedAssetStorageWrapper(final Context context) {
        mContext = context;
    }

    public File getSecuredStorageDirectory() {
        return SharedAssetStorage.getSecuredStorageDirectory(mContext);
    }

    public void forceFixFilePermissions() {
        SharedAssetStorage.forceFixPermissions(mContext);
    }
}
