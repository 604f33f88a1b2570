/*
 * Stand-in for the device's shared asset storage: each app's secured folder is
 * /data/securedStorageLocation/<package>, the folder BootCompleteReceiver empties.
 */
package com.amazon.android.os;

import android.content.Context;

import java.io.File;

public class SharedAssetStorage {
    private static final String SECURED_STORAGE_LOCATION = "/data/securedStorageLocation/";

    public static File getSecuredStorageDirectory(Context context) {
        File dir = new File(SECURED_STORAGE_LOCATION + context.getPackageName());
        dir.mkdirs();
        return dir;
    }

    /**
     * Lets other apps read what the app keeps in its secured folder.
     */
    public static void forceFixPermissions(Context context) {
        fixPermissions(getSecuredStorageDirectory(context));
    }

    private static void fixPermissions(File file) {
        file.setReadable(true, false);
        file.setExecutable(file.isDirectory(), false);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                fixPermissions(child);
            }
        }
    }
}
